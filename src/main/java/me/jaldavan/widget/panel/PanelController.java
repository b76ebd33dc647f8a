/*
 * Slides and fades a target view in and out with a Rebound spring whose value runs from 0 (hidden)
 * to 1 (shown). show and hide either set the spring's end value, or, when not animated, jump to
 * the end value and apply the rest state at once. The shared listener turns each spring update
 * into a translation and alpha. At rest it records the state, sets visibility and notifies the
 * state listener. The constructor hides the view immediately, before any listener can be attached.
 */
package me.jaldavan.widget.panel;

import android.support.annotation.NonNull;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

/**
 * 控制view的展开和收缩的类
 */

public class PanelController implements IPanel {
    
    /**
     * spring 状态变更的监听器
     */
    private SpringListener springListener = new SimpleSpringListener() {
        
        /**
         * 显示或者隐藏过程中状态更新变化的回调
         * @param spring focus spring
         */
        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            //slideListener
            if (slideListener != null) {
                slideListener.onUpdate(value);
            }
            // process is the hidden fraction: value 1 gives translation startY, and value 0 gives
            // startY + distance.
            float process = 1.0f - value;
            
            float deltaY = process * distance;
            //Y值的转换
            targetBar.setTranslationY(startY + deltaY);
            //根据Process值去实时改变一下目标view的透明度
            float alpha = 1.0f;
            // Alpha stays 1 for the first 40% of hiding, then falls linearly: process 0.5 gives
            // 1.0, 0.75 gives 0.5 and 1.0 gives 0. Overshoot past either end, with process below 0
            // or above 1, leaves alpha at 1.
            if (process >= 0.4 && process <= 1.0) {
                //Process 从0.4->1 alpha从1.2->0(alpha*2)
                alpha = 2 * (1 - process);
            }
            targetBar.setAlpha(alpha);
        }
        
        /**
         * Sprint动画完成的回调
         * @param spring focus spring
         */
        @Override
        public void onSpringAtRest(Spring spring) {
            //获取Spring的值,是一个双精度浮点数
            double value = spring.getCurrentValue();
            //当显示和隐藏动画的时候,目标的View也同时做了
            //1:隐藏和显示
            //2:给一个半透明的动画
            if (value == 1) { //动画结束时处于显示状态
                // State changes only on the exact end values 1 and 0, which the non-animated paths
                // set directly.
                state = 2;
                targetBar.setVisibility(View.VISIBLE);
                if (stateListener != null) {
                    stateListener.onHide(true);
                }
            } else if (value == 0) { //动画结束时处于不显示的状态
                state = 1;
                targetBar.setVisibility(View.GONE);
                if (stateListener != null) {
                    stateListener.onHide(false);
                }
            }
        }
        
        @Override
        public void onSpringActivate(Spring spring) {
            super.onSpringActivate(spring);
        }
    };
    /**
     * 滑动的监听
     */
    private IPanel.PanelSlideListener slideListener;
    /**
     * 展开或者收缩的监听
     */
    private IPanel.PanelStateListener stateListener;
    //spring 相关的成员
    private Spring spring;
    private SpringSystem springSystem = SpringSystem.create();
    // -1:未知 1:隐藏 2:显示 3:显示动画中 4:隐藏动画中
    private int state = -1;
    
    // 目标的View
    private View targetBar;
    // 强制整个控件拖动的距离
    private int distance;
    private int startY;
    
    public PanelController(@NonNull View targetView, int startY, int distance) {
        
        this.distance = distance;
        this.startY = startY;
        
        this.targetBar = targetView;
        // The spring must exist before hide(false) runs. At that point state is -1, so the guard
        // passes and the view ends GONE with state 1, while no state listener can have been set
        // yet.
        initSpring();
        
        //关于首次创建的时候,初始状态应该保持状态不是展开的状态
        hide(false);
    }
    
    public void initSpring() {
        spring = springSystem.createSpring();
        spring.addListener(springListener);
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50.0, 11.0));
    }
    
    public void setSpringConfig(double tension, double friction) {
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
    }
    
    /**
     * 设置展开或者收缩的状态的监听器
     */
    public void setStateListener(IPanel.PanelStateListener stateListener) {
        this.stateListener = stateListener;
    }
    
    /**
     * 设置过程更新的监听器
     */
    public void setUpdateListener(IPanel.PanelSlideListener slideListener) {
        this.slideListener = slideListener;
    }
    
    
    public void show(boolean anim) {
        if (state == 3 || state == 2) {
            return;
        }
        if (targetBar == null) {
            return;
        }
        // onShow(true) fires before any movement, including on the instant path, where
        // onHide(true) follows at once.
        if (stateListener != null) {
            stateListener.onShow(true);
        }
        if (!anim) {//立即显示
            //直接将当前的Spring 转换成展开状态
            spring.setCurrentValue(1.0);
            // Applies the final visibility, state and onHide callback immediately instead of
            // waiting for the spring system.
            springListener.onSpringAtRest(spring);
            return;
        }
        // Made visible but transparent so the fade-in can be seen. Calling show while a hide
        // animates (state 4) reverses the spring toward 1.
        targetBar.setAlpha(0);
        targetBar.setVisibility(View.VISIBLE);
        
        //表示的是显示过程中
        state = 3;
        spring.setEndValue(1.0);
    }
    
    public int getState() {
        return state;
    }
    
    
    public void hide(boolean anim) {
        if (state == 1 || state == 4) {
            return;
        }
        if (targetBar == null) {
            return;
        }
        if (stateListener != null) {
            stateListener.onShow(false);
        }
        if (!anim) {//直接隐藏
            spring.setCurrentValue(0.0);
            springListener.onSpringAtRest(spring);
            return;
        }
        // The view stays visible at full alpha until updates fade it; it only becomes GONE at rest
        // at 0.
        targetBar.setAlpha(1);
        targetBar.setVisibility(View.VISIBLE);
        state = 4;
        spring.setEndValue(0.0);
    }
    
    
    public void destroy() {
        // The listener is detached before the spring is destroyed, so no further callbacks reach
        // the target view.
        if (spring != null) {
            spring.removeListener(springListener);
            spring.destroy();
        }
    }
}
