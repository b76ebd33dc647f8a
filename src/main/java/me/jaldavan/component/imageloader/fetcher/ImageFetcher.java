/*
 * Fetches an image URL with one OkHttp client that the constructor sets up once. Each request
 * carries a user agent built from the app, and a successful body is handed back as a stream with
 * its length.
 */
package me.jaldavan.component.imageloader.fetcher;

import android.content.Context;

import com.allaren.image.download.Downloader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Downloads images for the image engine over OkHttp, with the app's user agent.
 */
public class ImageFetcher extends Downloader {

    private final OkHttpClient client = new OkHttpClient();
    private final String userAgent;

    public ImageFetcher(Context context) {
        // Connection setup may take 15 seconds and each read 20 seconds before the call fails with
        // an IOException.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setFollowRedirects(true);
        // The agent is the package name, a space, then the http.agent system property, with
        // nothing after the space when the property is unset.
        userAgent = context.getPackageName() + " " + System.getProperty("http.agent", "");
    }

    @Override
    public Response open(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("User-Agent", userAgent).build();
        com.squareup.okhttp.Response response = client.newCall(request).execute();
        // Any status outside 200 to 299 closes the body to release the connection, then fails as
        // an IOException naming the code and URL.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        // The body is left open because its stream is handed on; contentLength is -1 when the
        // server sends no length.
        return new Response(response.body().byteStream(), response.body().contentLength());
    }
}
