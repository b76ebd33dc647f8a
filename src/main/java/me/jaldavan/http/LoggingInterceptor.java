/*
 * Logs each HTTP call at debug level under the "http" tag, once before the request goes on and
 * once after its response returns.
 */
package me.jaldavan.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import me.jaldavan.util.Logger;

/**
 * 调试时记录每个请求的方法、地址和响应状态
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.tag("http").d("%s %s", request.method(), request.urlString());
        // If proceed throws, the second line is never logged and the exception propagates to the
        // caller.
        Response response = chain.proceed(request);
        Logger.tag("http").d("%d %s", response.code(), request.urlString());
        return response;
    }
}
