/*
 * A grid header holding a day-start time in milliseconds, fixed at construction, by which items
 * are grouped.
 */
package me.jaldavan.component.picture.model;

/**
 * 图片网格里按天分组的标题项
 */
public class PictureClassify implements IPicture {

    private final long lastUpdateAtDay;

    public PictureClassify(long lastUpdateAtDay) {
        this.lastUpdateAtDay = lastUpdateAtDay;
    }

    @Override
    public long getLastUpdateAtDay() {
        return lastUpdateAtDay;
    }
}
