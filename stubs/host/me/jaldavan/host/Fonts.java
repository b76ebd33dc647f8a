package me.jaldavan.host;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * The phone's fonts, where the app asks for the bounds of a text (Robolectric's paint gives an
 * empty box, so a view sized by its text, the wheel picker, would have no height): a text is as
 * tall as the text size and as wide as the paint measures it.
 */
@Implements(Paint.class)
public class Fonts extends ShadowPaint {

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, -Math.round(getTextSize()), Math.round(measureText(text, start, end)), 0);
    }

    @Implementation
    protected void getTextBounds(char[] text, int index, int count, Rect bounds) {
        getTextBounds(new String(text, index, count), 0, count, bounds);
    }

    @Implementation
    protected void getTextBounds(CharSequence text, int start, int end, Rect bounds) {
        getTextBounds(text.toString(), start, end, bounds);
    }
}
