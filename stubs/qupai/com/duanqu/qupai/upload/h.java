package com.duanqu.qupai.upload;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stands in for the Qupai SDK's licence request to its auth server. The server can't be had,
 * so this stand-in contacts nothing and always refuses: startAuth reports the refusal through
 * the licence listener held by a.
 */
public class h {

    /**
     * Error code of the refusal.
     */
    public static final int ERROR_AUTH_REFUSED = 2001;

    private final URL _Url;

    /**
     * Throws when url is not a valid URL.
     */
    public h(String quid, String url) throws MalformedURLException {
        _Url = new URL(url);
    }

    /**
     * Parameters, user agent and retries only shape a request that is never sent.
     */
    public h addParameter(String name, String value) {
        return this;
    }

    public h setCustomUserAgent(String userAgent) {
        return this;
    }

    public h setMaxRetries(int retries) {
        return this;
    }

    public void startAuth() {
        a.getInstance().onAuthRefused(ERROR_AUTH_REFUSED, "licence refused: " + _Url.getHost() + " is not contacted");
    }
}
