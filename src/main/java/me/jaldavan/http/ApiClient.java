/*
 * Builds two lazily created, shared OkHttp clients that differ in read and write timeouts: 180
 * seconds for long transfers and 20 seconds for ordinary API calls. Both get the same base
 * settings from configureClient, including an optional HTTP proxy from ProxyConfig and HTTP/1.1
 * only. Only the short-timeout client gets interceptors. It gets intercept, which times and logs
 * each call when AppFlags.isFlagOne is set, plus a LoggingInterceptor if that flag was set when
 * the client was built.
 */
package me.jaldavan.http;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.jaldavan.App;
import me.jaldavan.app.AppFlags;
import me.jaldavan.util.Logger;

public class ApiClient extends OkHttpClient {
    private static ApiClient mLongTimeoutClient = null;
    private static ApiClient mShortTimeoutClient = null;

    private ApiClient() {
    }

    /**
     * Checks the flag on every request, so logging follows the flag's current value rather than
     * its value at build time.
     */
    private static Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        if (AppFlags.isFlagOne()) {
            return logRequest(chain, request);
        }


        Response response = chain.proceed(request);
        response.headers();
        return response;
    }

    private static Response logRequest(Interceptor.Chain chain, Request request) throws IOException {
        long startTime = System.nanoTime();

        Logger.tag("http").d("-");
        Logger.tag("http").i("======================Api请求(%s)（%s）======================", startTime, request.url().getPath());
        Response response = chain.proceed(request);

        long endTime = System.nanoTime();
        // The start time tags both lines so that a request and its response can be matched.
        // Elapsed nanoseconds divided by 1e6 give milliseconds; for example, 2,500,000 ns logs as
        // 2.5ms.
        Logger.tag("http").i("================Api响应(%s)(耗时:%.1fms)(%s)=============", startTime, (endTime - startTime) / 1e6d, request.url().getPath());

        return response;
    }

    /**
     * 用于下载等耗时比较长的请求
     * 超时时间: 180s
     */
    public static synchronized ApiClient getLongTimeoutClient() {
        // Because the method is synchronized on the class, concurrent first callers share one
        // instance.
        if (mLongTimeoutClient == null) {
            mLongTimeoutClient = new ApiClient();
            configureClient(mLongTimeoutClient);

            mLongTimeoutClient.setWriteTimeout(180, TimeUnit.SECONDS);
            mLongTimeoutClient.setReadTimeout(180, TimeUnit.SECONDS);
        }
        return mLongTimeoutClient;
    }

    private static void configureClient(OkHttpClient client) {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setRetryOnConnectionFailure(true);
        client.setFollowRedirects(true);
        client.setFollowSslRedirects(true);

        try {
            // Any exception while reading the proxy settings is printed, and the client keeps its
            // default proxy setting.
            ProxyConfig config = ProxyConfig.load(App.appContext);

            if (config != null && config.isEnabled()) {

                // createUnresolved does no DNS lookup here; the proxy host name is kept as given.
                InetSocketAddress address = InetSocketAddress.createUnresolved(config.host, config.port);

                Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                client.setProxy(proxy);
            } else {
                client.setProxy(Proxy.NO_PROXY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        client.setProtocols(protocols);

        // Keeps at most 5 idle connections, each for up to 60 seconds (the second argument is in
        // milliseconds).
        client.setConnectionPool(new ConnectionPool(5, 60 * 1000));
    }

    public static synchronized ApiClient getShortTimeoutClient() {
        if (mShortTimeoutClient == null) {
            mShortTimeoutClient = new ApiClient();

            configureClient(mShortTimeoutClient);

            mShortTimeoutClient.setReadTimeout(20, TimeUnit.SECONDS);
            mShortTimeoutClient.setWriteTimeout(20, TimeUnit.SECONDS);

            mShortTimeoutClient.interceptors().add(chain -> {
                return intercept(chain);
            });

            if (AppFlags.isFlagOne()) {
                mShortTimeoutClient.interceptors().add(new LoggingInterceptor());
            }
        }
        return mShortTimeoutClient;
    }
}
