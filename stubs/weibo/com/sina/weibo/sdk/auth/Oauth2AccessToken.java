package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Stands in for the Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk.auth), which no registry
 * serves: a sign-in token, read from the values a sign-in returns ("uid", "access_token",
 * "refresh_token", "expires_in" in seconds from now).
 */
public class Oauth2AccessToken {

    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.setUid(bundle.getString("uid", ""));
        t.setToken(bundle.getString("access_token", ""));
        t.setRefreshToken(bundle.getString("refresh_token", ""));
        String expiresIn = bundle.getString("expires_in");
        if (expiresIn != null && expiresIn.length() > 0 && !"0".equals(expiresIn)) {
            try {
                t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
            } catch (NumberFormatException ignored) {
                // Left at 0: no known expiry.
            }
        }
        return t;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
