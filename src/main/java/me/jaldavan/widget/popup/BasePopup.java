package me.jaldavan.widget.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Wrapper of a {@link PopupWindow} shown next to an anchor view. Subclasses supply the content
 * ({@link #setContent(View)}) and the window position ({@link #calculateOffset(View, View)}),
 * which they work out from the measured {@link #popupWidth} / {@link #popupHeight} and the
 * {@link #screenSize}.
 */
public abstract class BasePopup {

    protected final Context context;
    protected final PopupWindow popupWindow;
    protected int popupWidth;
    protected int popupHeight;
    protected final Point screenSize = new Point();
    private View contentView;
    private PopupWindow.OnDismissListener dismissListener;

    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this::onWindowDismissed);
    }

    private void onWindowDismissed() {
        onDismissed();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void setContent(View content) {
        contentView = content;
        popupWindow.setContentView(content);
    }

    /**
     * Window position (x, y) of the popup's top-left corner for the given anchor.
     */
    protected abstract Point calculateOffset(View contentView, View anchor);

    protected boolean isFocusable() {
        return false;
    }

    /**
     * Called when the popup has closed, before the dismiss listener.
     */
    protected void onDismissed() {
    }

    public BasePopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    private void measure() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(screenSize);
        }
        if (contentView == null) {
            popupWidth = 0;
            popupHeight = 0;
            return;
        }
        contentView.measure(View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.AT_MOST));
        popupWidth = contentView.getMeasuredWidth();
        popupHeight = contentView.getMeasuredHeight();
    }

    /**
     * Shows the popup next to anchor (centred on the screen when anchor has no window position).
     */
    public void showAt(View anchor) {
        measure();
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(isFocusable());
        Point offset = calculateOffset(contentView, anchor);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, offset.x, offset.y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
