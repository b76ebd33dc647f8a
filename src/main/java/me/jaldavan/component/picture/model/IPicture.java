package me.jaldavan.component.picture.model;

/**
 * 图片网格里的一项：一张图片或视频，或一个按天分组的标题
 */
public interface IPicture {

    /**
     * 所在那一天的开始时间（毫秒）
     */
    long getLastUpdateAtDay();
}
