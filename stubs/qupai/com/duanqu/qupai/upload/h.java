package com.duanqu.qupai.upload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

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

    private final String _Quid;
    private final URL _Url;
    private final Map<String, String> _Parameters = new LinkedHashMap<String, String>();
    private String _UserAgent;
    private int _MaxRetries;

    /**
     * Throws when url is not a valid URL.
     */
    public h(String quid, String url) throws MalformedURLException {
        _Quid = quid;
        _Url = new URL(url);
    }

    public h addParameter(String name, String value) {
        _Parameters.put(name, value);
        return this;
    }

    public h setCustomUserAgent(String userAgent) {
        _UserAgent = userAgent;
        return this;
    }

    public h setMaxRetries(int retries) {
        _MaxRetries = retries;
        return this;
    }

    public void startAuth() {
        a.getInstance().onAuthRefused(ERROR_AUTH_REFUSED, "licence refused: " + _Url.getHost() + " is not contacted");
    }
}
