package com.duanqu.qupai.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for the Qupai SDK's inflater that sets the SDK's own font on inflated text. The
 * SDK ships no font here, so views keep the theme's font.
 */
public final class FontInflater {

    private FontInflater() {
    }

    public static View applyFontByInflate(Context context, int layout, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(layout, root, attachToRoot);
    }
}
