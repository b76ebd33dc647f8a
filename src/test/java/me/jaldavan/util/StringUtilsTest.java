package me.jaldavan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The address the app asks an image at, in a size: "=WxH" before the extension, then the quality.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void sizedImageUrlKeepsTheQueryItHas() {
        assertEquals("http://img.example/a=200x200.jpg?quality=91",
                StringUtils.getDownloadImageUrl("http://img.example/a.jpg", 200));
        assertEquals("http://img.example/a=200x200.jpg?quality=91&v=1.2",
                StringUtils.getDownloadImageUrl("http://img.example/a.jpg?v=1.2", 200));
    }
}
