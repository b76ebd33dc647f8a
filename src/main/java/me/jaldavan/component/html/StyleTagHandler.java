/*
 * Applies styling from custom style tags while Html.fromHtml builds a spannable. The parser calls
 * handleTag for each such tag, which reads the tag's attributes by reflection into a shared map.
 * It records the output length at the opening tag as the span start and at the closing tag as the
 * span end. Then applyStyles turns the color, size and expand attributes into spans over that
 * range, and the map is cleared for the next tag.
 */
package me.jaldavan.component.html;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class StyleTagHandler implements Html.TagHandler {
    /**
     * Attribute name to value for the style tag being handled; it is filled at both opening and
     * closing and cleared only after styles are applied.
     */
    private final HashMap<String, String> tagStyles = new HashMap<>();
    /**
     * Output offsets of the text between the opening and closing tag; applyStyles needs both, so
     * it only makes sense after a closing tag.
     */
    private int spanStart = 0;
    private int spanEnd = 0;

    @SuppressWarnings("unchecked")
    private static void readAttributes(HashMap<String, String> styleAttrs, XMLReader xmlReader) {
        try {
            // Reaches the parser's current element and its attribute list through private field
            // names; a missing field or wrong type ends in the IllegalStateException below.
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(xmlReader);
            if (element == null) {
                return;
            }
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object attrs = attsField.get(element);
            if (attrs == null) {
                return;
            }
            Field dataField = attrs.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            String[] data = (String[]) dataField.get(attrs);
            Field lengthField = attrs.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            int len = (Integer) lengthField.get(attrs);

            // 每个属性占5项：名称在第1项，值在第4项
            for (int i = 0; i < len; i++) {
                // The first attribute's name and value sit at data[1] and data[4], the second's at
                // data[6] and data[9]; a repeated name keeps the last value.
                styleAttrs.put(data[i * 5 + 1], data[i * 5 + 4]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("xml调用出错了");
        }
    }

    public void applyStyles(Editable editable, HashMap<String, String> style) {
        // Color
        String colorString = style.get("color");
        if (!TextUtils.isEmpty(colorString)) {
            // A hex value such as 0xFF0000 becomes #FF0000 so that Color.parseColor accepts it; an
            // unparsable color is logged and adds no span.
            if (colorString.startsWith("0x") || colorString.startsWith("0X")) {
                colorString = "#" + colorString.substring(2);
            }
            int color;
            try {
                color = Color.parseColor(colorString);
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                editable.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Size
        String sizeString = style.get("size");
        if (!TextUtils.isEmpty(sizeString)) {
            float size;
            try {
                // The value multiplies the surrounding text size, so 1.5 gives one and a half
                // times; non-numeric text adds no size span.
                size = Float.valueOf(sizeString);
                RelativeSizeSpan span = new RelativeSizeSpan(size);
                editable.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Expand
        CharacterStyle what;
        String expandString = style.get("expand");
        if (!TextUtils.isEmpty(expandString)) {
            // Effects are separated by |, so bold|underline adds two spans over the same range;
            // shadow and unknown names add nothing.
            final String[] expands = expandString.split("\\|");
            for (String s : expands) {
                if ("bold".equalsIgnoreCase(s)) {
                    what = new StyleSpan(Typeface.BOLD);
                } else if ("throughline".equalsIgnoreCase(s)) {
                    what = new StrikethroughSpan();
                } else if ("italics".equalsIgnoreCase(s)) {
                    what = new StyleSpan(Typeface.ITALIC);
                } else if ("underline".equalsIgnoreCase(s)) {
                    what = new UnderlineSpan();
                } else if ("shadow".equalsIgnoreCase(s)) {
                    continue;
                } else {
                    continue;
                }
                editable.setSpan(what, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("style")) {
            try {
                // A reflection failure is caught here, so the offsets are still tracked and the
                // tag just gets no attribute styles.
                readAttributes(tagStyles, xmlReader);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (opening) {
                spanStart = output.length();
            } else {
                spanEnd = output.length();
                applyStyles(output, tagStyles);
                tagStyles.clear();
            }
        }
    }
}
