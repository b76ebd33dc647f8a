package com.allaren.image.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an image url for download, here with HttpURLConnection; an app may supply its own client.
 */
public class Downloader {

    /**
     * An open body and its length, -1 when unknown.
     */
    public static class Response {
        public final InputStream body;
        public final long contentLength;

        public Response(InputStream body, long contentLength) {
            this.body = body;
            this.contentLength = contentLength;
        }
    }

    public Response open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(true);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return new Response(connection.getInputStream(), connection.getContentLength());
    }
}
