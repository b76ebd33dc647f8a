package com.duanqu.qupai.upload;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the Qupai SDK's client-info report to its log server. The server can't be had,
 * so this stand-in sends nothing and only logs that the report was dropped.
 */
public class b {

    private static final String TAG = "ClientInfo";

    private final String _Imei;
    private final URL _Url;
    private final Map<String, String> _Headers = new LinkedHashMap<String, String>();
    private String _Json;
    private String _UserAgent;
    private int _MaxRetries;

    /**
     * Throws when url is not a valid URL.
     */
    public b(String imei, String url) throws MalformedURLException {
        _Imei = imei;
        _Url = new URL(url);
    }

    public b addHeader(String name, String value) {
        _Headers.put(name, value);
        return this;
    }

    public b setJson(String json) {
        _Json = json;
        return this;
    }

    public b setCustomUserAgent(String userAgent) {
        _UserAgent = userAgent;
        return this;
    }

    public b setMaxRetries(int retries) {
        _MaxRetries = retries;
        return this;
    }

    public void startTrack() {
        Log.i(TAG, "client info not sent to " + _Url + ": " + _Json);
    }
}
