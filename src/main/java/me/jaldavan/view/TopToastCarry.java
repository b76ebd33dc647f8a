/*
 * Variant of the top banner whose window accepts touches and passes a stored data object, together
 * with the tapped view, to a click callback.
 */
package me.jaldavan.view;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;

/**
 * 顶部弹框
 */
public class TopToastCarry extends TopToast{
    protected static int DEFAULT_DURATION = 2000;

    private Object mData;
    private OnClickListener mOnClickListener;


    private TopToastCarry() {
        // Replaces the flags set by the parent constructor, dropping NOT_TOUCHABLE and
        // NOT_FOCUSABLE so the layout can receive clicks.
        wmParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }


    public TopToastCarry setOnClickListener(OnClickListener onClickListener){
        this.mOnClickListener = onClickListener;
        if (mOnClickListener != null){
            // The wrapper reads mOnClickListener and mData at click time, so setData called later
            // still reaches the callback; passing null installs no wrapper.
            toastLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null){
                        mOnClickListener.onClick(mData, v);
                    }
                }
            });
        }
        return this;
    }

    public TopToastCarry setData(Object data){
        this.mData = data;
        return this;
    }


    public static TopToastCarry make(final String text, int duration, @NonNull OnClickListener onClickListener, @NonNull Object data) {
        TopToastCarry topToast = new TopToastCarry();
        topToast.toastText.setTextForEmoji(text);
        topToast.duration = duration;
        topToast.mData = data;
        topToast.setOnClickListener(onClickListener);
        return topToast;
    }

    public static TopToastCarry make(final String text) {
        // Uses this class's 2000 ms default, which hides the parent's 1200.
        return make(text, DEFAULT_DURATION, null, null);
    }


    public interface OnClickListener<D>{
        void onClick(D data, View view);
    }

}
