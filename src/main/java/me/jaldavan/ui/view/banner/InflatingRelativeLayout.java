/*
 * Base class for views that inflate their own layout into themselves while being constructed. It
 * keeps the click handler registered on the view apart from an external listener, which is stored
 * for subclasses to consult.
 */
package me.jaldavan.ui.view.banner;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout继承基类
 */
public abstract class InflatingRelativeLayout extends RelativeLayout {

    protected View.OnClickListener clickListener;

    /**
     * getLayoutId runs here, before subclass fields are initialized, so it must not depend on
     * instance state; returning 0 skips inflation.
     */
    public InflatingRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int layoutId = getLayoutId();
        if (layoutId != 0) {
            inflate(context, layoutId, this);
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Does not register the listener on the view; subclasses read clickListener from inside their
     * own handler.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemClickListener(@Nullable View.OnClickListener listener) {
        super.setOnClickListener(listener);
    }

}
