package com.duanqu.qupai.upload;

/**
 * Stands in for the Qupai SDK's licence result listener.
 */
public interface j {

    void onAuthError(int errorCode, String message);

    void onAuthComplte(int type, String msg);
}
