/*
 * Common base for emoticon entries: each subclass reports one of two int type constants and a
 * resource string that callers use to display it.
 */
package me.jaldavan.widget.emoticon.model;

import android.support.annotation.IntDef;
import android.support.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public abstract class EmoticonBean {

    public static final int EMOJI = 0;
    public static final int LARGE_EMOTICON = 1;

    /**
     * Restricts getType results to EMOJI or LARGE_EMOTICON for lint checks only; source retention
     * leaves nothing at runtime.
     */
    @IntDef({EMOJI, LARGE_EMOTICON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    @TYPE
    public abstract int getType();

    public abstract String getResource();
}
