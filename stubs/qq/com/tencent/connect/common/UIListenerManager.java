package com.tencent.connect.common;

import android.content.Intent;

import com.tencent.tauth.IUiListener;

/**
 * Stands in for the QQ SDK's UIListenerManager (com.tencent.connect.common), which no registry
 * serves. QQ never answers here, so no activity result carries a QQ answer.
 */
public class UIListenerManager {

    private static final UIListenerManager INSTANCE = new UIListenerManager();

    public static UIListenerManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether the result was a QQ answer, which then went to the listener
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
