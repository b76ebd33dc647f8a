/*
 * Declares the callbacks a sliding panel reports: the start and end of each show or hide, and the
 * 0-to-1 progress while it animates. It also declares an empty, source-only PanelState annotation.
 */
package me.jaldavan.widget.panel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IPanel {
    @Retention(RetentionPolicy.SOURCE)
    public @interface PanelState {
    }
    
    /**
     * 展开或者收缩的回调
     */
    public static interface PanelStateListener {
        /**
         * 开始显示或者隐藏时的回调
         *
         * @param show 显示时为true,隐藏时为false
         */
        void onShow(boolean show);
        
        /**
         * 显示或者隐藏结束时的回调
         *
         * @param shown 结束时是否处于显示状态
         */
        void onHide(boolean shown);
    }
    
    /**
     * 滑动的更新
     */
    public static interface PanelSlideListener {
        
        /**
         * 动画过程中的更新,0是隐藏,1为展开
         */
        void onUpdate(float value);
        
    }
}
