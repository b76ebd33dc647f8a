package com.tencent.tauth;

/**
 * Stands in for the QQ SDK's IUiListener (com.tencent.tauth), which no registry serves: hears how
 * a share ended.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
