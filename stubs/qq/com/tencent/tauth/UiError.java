package com.tencent.tauth;

/**
 * Stands in for the QQ SDK's UiError (com.tencent.tauth), which no registry serves: why a share
 * failed.
 */
public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
