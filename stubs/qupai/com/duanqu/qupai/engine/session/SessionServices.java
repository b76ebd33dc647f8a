package com.duanqu.qupai.engine.session;

import android.content.Context;

/**
 * Stands in for the Qupai SDK's session registry: holds the fetcher that hands out the current
 * video session client.
 */
public final class SessionServices {

    /**
     * Gives the service for a context.
     */
    public interface ServiceFetcher<T> {
        T fetchService(Context context);
    }

    private static ServiceFetcher<SessionClient> sVideoSessionClientFetcher;

    private SessionServices() {
    }

    /**
     * Replaces any fetcher set before.
     */
    public static synchronized void setVideoSessionClientFetcher(ServiceFetcher<SessionClient> fetcher) {
        sVideoSessionClientFetcher = fetcher;
    }
}
