package me.jaldavan.util;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Density and size conversions on a 360dp-wide xxhdpi screen (3 px a dp, 1080 px wide): dp and
 * sp to pixels, and the display sizes of chat and post images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DensityUtilsTest {

    @Test
    public void dpAndSp() {
        assertEquals(30, DensityUtils.dp2px(10f));
        assertEquals(2, DensityUtils.dp2px(0.5f));
        assertEquals(45, DensityUtils.dp(15));
        assertEquals(42, DensityUtils.sp2px(14f));
        assertEquals(14, DensityUtils.pxToSp(42f));
        assertEquals(3f, DensityUtils.getDisplayDensity(null), 0f);
    }

    @Test
    public void imageDisplaySizes() {
        // Chat images fit into 150dp x 240dp (450 x 720 px), keep their aspect and never grow.
        assertRect(450, 600, DensityUtils.getDisplayRect(900, 1200));
        assertRect(450, 225, DensityUtils.getDisplayRect(1800, 900));
        assertRect(100, 50, DensityUtils.getDisplayRect(100, 50));
        assertRect(450, 720, DensityUtils.getDisplayRect(0, 0));
        // A single post image fits into a square of two thirds of the screen width (720 px).
        assertRect(720, 360, DensityUtils.calculateFitRect(2000, 1000));
        assertRect(360, 720, DensityUtils.calculateFitRect(1000, 2000));
    }

    private static void assertRect(int width, int height, Rect rect) {
        assertEquals(width + "x" + height, rect.width() + "x" + rect.height());
    }
}
