/*
 * Puts a 10-unit length-limit filter on an EditText, feeds it text through setText and append, and
 * checks the text the filter keeps and the length it reports.
 */
package me.jaldavan.widget.filter;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The nickname rule of registration and profile editing: at most 10, where a Chinese character or an
 * emoji counts 1 and a Latin letter 0.5.
 */
@RunWith(RobolectricTestRunner.class)
public class LengthLimitFilterTest {

    /**
     * The field's only filter is the limit; the listener writes each length into reported[0],
     * because a lambda cannot assign a local.
     */
    private EditText nickEdit(float[] reported) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setFilters(new InputFilter[]{new LengthLimitFilter(10)
                .setOnChangeListener(length -> reported[0] = length)});
        return edit;
    }

    @Test
    public void cutsWideTextAtTheLimitAndCountsLatinAsHalf() {
        float[] reported = new float[1];
        EditText edit = nickEdit(reported);
        // Twelve characters at 1 unit each: the first ten fill the limit, the last two are
        // dropped, and 10 is reported.
        edit.setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", edit.getText().toString());
        assertEquals(10f, reported[0], 0f);

        edit = nickEdit(reported);
        // 26 letters at 0.5 would make 13, but 20 letters make exactly 10, so the text is cut
        // after "t".
        edit.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmnopqrst", edit.getText().toString());
    }

    @Test
    public void anEmojiClusterCountsOneAndIsNeverSplit() {
        float[] reported = new float[1];
        EditText edit = nickEdit(reported);
        // The first two surrogate pairs form one cluster that counts as the tenth unit; the last
        // pair would be an eleventh and is dropped whole.
        edit.setText("一二三四五六七八九\uD83D\uDC4D\uD83C\uDFFB\uD83D\uDE00");
        assertEquals("一二三四五六七八九\uD83D\uDC4D\uD83C\uDFFB", edit.getText().toString());
    }

    @Test
    public void aFullFieldRejectsMoreInput() {
        float[] reported = new float[1];
        EditText edit = nickEdit(reported);
        edit.setText("一二三四五六七八九十");
        edit.getText().append("好");
        assertEquals("一二三四五六七八九十", edit.getText().toString());
    }
}
