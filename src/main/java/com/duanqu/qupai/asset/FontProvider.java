/*
 * Declares font lookups keyed by a long id: an existence check, stored value and type, typefaces,
 * removal and saving.
 */
package com.duanqu.qupai.asset;

import android.graphics.Typeface;

public interface FontProvider {
    boolean isFontExit(long id);

    long getFontIdValue(long id);

    int getFontType(long id);

    Typeface getTypeface(long id);

    Typeface getTypefaceByFont(long id);

    void removeFontById(Long id);

    void saveFontString(Long fontId, Long fontValueId, Integer type);
}
