/*
 * Base class for LinearLayout views that inflate their own layout into themselves while being
 * constructed. It separates the click handler registered on the view from an external listener,
 * which is kept for subclasses to call.
 */
package me.jaldavan.ui.view.base;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout继承基类
 */
public abstract class InflatingLinearLayout extends LinearLayout {

    protected View.OnClickListener clickListener;

    public InflatingLinearLayout(@NonNull Context context) {
        this(context, null);
    }

    public InflatingLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Calls getLayoutId before any subclass field initializer has run, so the id must not depend
     * on instance state; returning 0 skips inflation.
     */
    public InflatingLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int layoutId = getLayoutId();
        if (layoutId != 0) {
            inflate(context, layoutId, this);
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Stores the listener without registering it, so taps still reach the handler set through
     * setOnItemClickListener.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * The only path that registers a listener on the view itself.
     */
    public void setOnItemClickListener(@Nullable View.OnClickListener listener) {
        super.setOnClickListener(listener);
    }

}
