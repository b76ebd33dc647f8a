/*
 * Groups a list of emoticons of one type and derives the panel grid from that type. It also holds
 * display settings that are filled in through setters. The constructor sets only the type and the
 * list, so categoryIconPath stays null and both scales stay 0 until their setters are called.
 */
package me.jaldavan.widget.emoticon.model;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class EmoticonCategoryBean<T extends EmoticonBean> {

    private int type;
    private String categoryIconPath;
    private float displayScale; //表情分类图标显示大小
    private float panelScale; //表情面板大小
    private List<T> emoticonBeen;

    public EmoticonCategoryBean(@EmoticonBean.TYPE int type, List<T> emoticonBeen) {
        this.type = type;
        this.emoticonBeen = emoticonBeen;
    }

    /**
     * Only EMOJI gets 3.3 rows; any other type value, including LARGE_EMOTICON or an unchecked int
     * passed to setType, falls through to 2.3. The value is a float, not a whole row count.
     */
    public float getRow() {
        if (type == EmoticonBean.EMOJI) {
            return 3.3f;
        }
        return 2.3F;
    }

    /**
     * Same split as getRow: EMOJI gives a 7-column grid, and every other type gives 4.
     */
    public int getColumn() {
        if (type == EmoticonBean.EMOJI) {
            return 7;
        }
        return 4;
    }

    public String getCategoryIconPath() {
        return categoryIconPath;
    }

    public float getDisplayScale() {
        return displayScale;
    }

    public List<T> getEmoticonBeen() {
        return emoticonBeen;
    }

    public float getPanelScale() {
        return panelScale;
    }

    public int getType() {
        return type;
    }

    public void setCategoryIconPath(String categoryIconPath) {
        this.categoryIconPath = categoryIconPath;
    }

    public void setDisplayScale(float displayScale) {
        this.displayScale = displayScale;
    }

    public void setEmoticonBeen(List<T> emoticonBeen) {
        this.emoticonBeen = emoticonBeen;
    }

    public void setPanelScale(float panelScale) {
        this.panelScale = panelScale;
    }

    public void setType(int type) {
        this.type = type;
    }
}
