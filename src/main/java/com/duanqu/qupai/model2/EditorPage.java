/*
 * Enumerates editor pages, mapping unknown or null JSON strings to FILTER_EFFECT and converting to
 * and from ordinal indexes.
 */
package com.duanqu.qupai.model2;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EditorPage {

    FILTER_EFFECT,

    DIY_ANIMATION,

    CAPTION,

    MV,

    AUDIO_MIX, ;

    @JsonCreator
    public static EditorPage create(String v) {
        try {
            return EditorPage.valueOf(v);
        } catch (Throwable e) {
            return FILTER_EFFECT;
        }
    }

    /**
     * The index must lie in 0..4, or the values() lookup throws.
     */
    public static EditorPage get(int i) {
        return EditorPage.values()[i];
    }

    public int index() {
        return ordinal();
    }
}
