/*
 * UI modes read from JSON; an unrecognized or null name falls back to RECORDER instead of failing.
 */
package com.duanqu.qupai.model2;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum UIMode {
    RECORDER,

    EDITOR,

    Live,

    Photo;

    @JsonCreator
    public static UIMode create(String v) {
        try {
            return UIMode.valueOf(v);
        } catch (Throwable e) {
            return RECORDER;
        }
    }
}
