package com.duanqu.qupai.upload;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stands in for the Qupai SDK's client-info report to its log server. The server can't be had,
 * so this stand-in sends nothing and only logs that the report was dropped.
 */
public class b {

    private static final String TAG = "ClientInfo";

    private final URL _Url;
    private String _Json;

    /**
     * Throws when url is not a valid URL.
     */
    public b(String imei, String url) throws MalformedURLException {
        _Url = new URL(url);
    }

    /**
     * Headers, user agent and retries only shape a request that is never sent.
     */
    public b addHeader(String name, String value) {
        return this;
    }

    public b setJson(String json) {
        _Json = json;
        return this;
    }

    public b setCustomUserAgent(String userAgent) {
        return this;
    }

    public b setMaxRetries(int retries) {
        return this;
    }

    public void startTrack() {
        Log.i(TAG, "client info not sent to " + _Url + ": " + _Json);
    }
}
