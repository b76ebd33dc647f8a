/*
 * Places a content view inflated from a layout over a root frame and keeps it pinned to an anchor
 * view in the activity. onCreateView inflates the content and adds it with one shared LayoutParams
 * object, and onStart looks up the anchor, listens for its layout changes and positions the
 * content once right away. On each anchor layout change, the anchor's screen position is read and
 * the chosen reference point on the anchor is turned into margins by layoutHorizontally and
 * layoutVertically. The params are reapplied only when something changed. After onStop detaches
 * the listener, position updates stop.
 */
package com.duanqu.qupai.widget.overlay;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.common.FontInflater;
import com.duanqu.qupai.common.Preconditions;
import com.duanqu.qupai.common.ViewUtil;
import com.duanqu.qupai.widget.FrameLayout;

/**
 * Shows a view that is anchored to another.
 */
public class AnchoredOverlay extends Overlay implements View.OnLayoutChangeListener {

    /**
     * Layout resource inflated as the content view in onCreateView, so it must be set before that
     * runs.
     */
    private int _Layout = 0;
    /**
     * View id looked up in the activity in onStart; the lookup result is passed to
     * Preconditions.assertNotNull.
     */
    private int _Anchor = 0; // unspecified
    private int _OffsetX = 0;
    private int _OffsetY = 0;

    /**
     * String resource id; any value above zero wins over _TextContent when the content view is
     * created.
     */
    private int _Text = 0;  // none
    private String _TextContent = null;

    /**
     * 锚定锚点坐标的哪一部分
     */
    private int _AnchorReference = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    /**
     * One params object is shared: it is passed to addView, edited in place by the layout methods,
     * and reapplied to the content view when changed. Its gravity decides which margin each axis
     * uses.
     */
    private final FrameLayout.LayoutParams _LayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
    );

    private View _ContentView;
    private View _AnchorView;

    private boolean _AutoVisibility = true;

    public AnchoredOverlay() {

    }

    public View getContentView(){
        return _ContentView;
    }

    /**
     * 调整水平锚定的属性
     * @param anchor 锚点位置的x坐标
     * @param width 当前窗口的宽度(px)
     * @return 是否改变参数
     */
    private boolean layoutHorizontally(int anchor, int width) {
        boolean modified = false;
        FrameLayout.LayoutParams p = _LayoutParams;
        int w = _AnchorView.getWidth();
        // First move the anchor coordinate from the anchor's left edge to the reference point.
        // Example: anchor at x=100 and 40 px wide with CENTER_HORIZONTAL gives 120.
        // FILL_HORIZONTAL keeps the left edge and instead sizes the content to the anchor's width.
        switch(_AnchorReference & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                break;
            case Gravity.RIGHT:
                anchor += w;
                break;
            case Gravity.CENTER_HORIZONTAL:
                anchor += w / 2;
                break;
            case Gravity.FILL_HORIZONTAL:
                if (p.width != w) {
                    p.width = w;
                    modified = true;
                }
                break;
            default:
                // A reference value with no case here returns whatever Preconditions.fail() gives.
                return Preconditions.fail();
        }
        // Then turn the point into a margin on the side named by the params' gravity. With LEFT
        // and _OffsetX 10, the example gives leftMargin 130. With RIGHT on a 1080 px wide screen,
        // it gives rightMargin 1080 - 120 + 10 = 970. Only LEFT and RIGHT are handled.
        switch(p.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                w = anchor + _OffsetX;
                if (p.leftMargin != w) {
                    p.leftMargin = w;
                    modified = true;
                }
                break;
            case Gravity.RIGHT:
                w = width - anchor + _OffsetX;
                if (p.rightMargin != w) {
                    p.rightMargin = w;
                    modified = true;
                }
                break;
            default:
                return Preconditions.fail();
        }
        return modified;
    }

    /**
     * Vertical counterpart of layoutHorizontally: TOP, BOTTOM or CENTER_VERTICAL picks the point,
     * and FILL_VERTICAL sizes the content to the anchor's height. TOP gravity gives topMargin = y
     * + _OffsetY and BOTTOM gives bottomMargin = height - y + _OffsetY. Example: anchor top 300,
     * 50 px high, BOTTOM reference, TOP gravity and offset 8 give topMargin 358.
     */
    private boolean layoutVertically(int anchor, int height) {
        boolean modified = false;
        FrameLayout.LayoutParams p = _LayoutParams;
        int h = _AnchorView.getHeight();
        switch(_AnchorReference & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                break;
            case Gravity.BOTTOM:
                anchor += _AnchorView.getHeight();
                break;
            case Gravity.CENTER_VERTICAL:
                anchor += _AnchorView.getHeight() / 2;
                break;
            case Gravity.FILL_VERTICAL:
                if (p.height != h) {
                    p.height = h;
                    modified = true;
                }
                break;
            default:
                return Preconditions.fail();
        }
        switch(p.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                h = anchor + _OffsetY;
                if (p.topMargin != h) {
                    p.topMargin = h;
                    modified = true;
                }
                break;
            case Gravity.BOTTOM:
                h = height - anchor + _OffsetY;
                if (p.bottomMargin != h) {
                    p.bottomMargin = h;
                    modified = true;
                }
                break;
            default:
                return Preconditions.fail();
        }
        return modified;
    }

    private void onLayoutChange() {
        // Also covers calls after onStop, which clears the anchor.
        if (_AnchorView == null) return; // not started
        // The anchor's screen position is set into ViewUtil and read back with getX and getY, so
        // these calls stay together and in this order.
        ViewUtil.setLocationOnScreen(_AnchorView);
        int x = ViewUtil.getX();
        int y = ViewUtil.getY();

        // Screen size in pixels is needed for right and bottom margins, which count from the far
        // screen edge.
        DisplayMetrics m = _ContentView.getResources().getDisplayMetrics();
        boolean modified = layoutHorizontally(x, m.widthPixels);
        // layoutVertically sits before the || so it still runs when the horizontal pass already
        // changed something.
        modified = layoutVertically(y, m.heightPixels) || modified;
        if (modified) {
            _ContentView.setLayoutParams(_LayoutParams);
        }
        if (_AutoVisibility) {
            int vis = _AnchorView.getVisibility();
            _ContentView.setVisibility(vis);
        }
    }

    @Override
    protected void onCreateView(OverlayManager manager, FrameLayout root) {
        _ContentView = FontInflater.applyFontByInflate(manager.getActivity(), _Layout, null, false);
        root.addView(_ContentView, _LayoutParams);

        // A text resource takes priority over a string; because of the cast, either one needs the
        // inflated root to be a TextView.
        if(_Text > 0){
            ((TextView) _ContentView).setText(_Text);
        }else if(_TextContent != null){
            ((TextView) _ContentView).setText(_TextContent);
        }

    }

    @Override
    protected void onDestroyView(OverlayManager manager, FrameLayout root) {
        root.removeView(_ContentView);
        _ContentView = null;
    }

    @Override
    protected void onClick(){

    }

    @Override
    protected void onStart(OverlayManager manager) {
        _AnchorView = manager.getActivity().findViewById(_Anchor);
        Preconditions.assertNotNull(_AnchorView);
        _AnchorView.addOnLayoutChangeListener(this);
        // Positions the content now instead of waiting for the anchor's next layout pass.
        onLayoutChange();
    }

    @Override
    protected void onStop(OverlayManager manager) {
        _AnchorView.removeOnLayoutChangeListener(this);
        _AnchorView = null;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        onLayoutChange();
    }

    public void setAnchor(int id) {
        _Anchor = id;
    }

    public void setAnchorReference(int reference) {
        _AnchorReference = reference;
    }

    public void setAutoVisibility(boolean value) {
        _AutoVisibility = value;
    }

    public void setLayout(int id) {
        _Layout = id;
    }

    /**
     * Must combine LEFT or RIGHT with TOP or BOTTOM, or the layout methods reach
     * Preconditions.fail().
     */
    public void setLayoutGravity(int gravity) {
        _LayoutParams.gravity = gravity;
    }

    public void setLayoutReference(int v) {
        _LayoutParams.reference = v;
    }

    public void setLayoutSize(int w, int h) {
        _LayoutParams.width = w;
        _LayoutParams.height = h;
    }

    public void setOffsetX(int offsetX){
        _OffsetX = offsetX;
    }

    public void setOffsetY(int offsetY){
        _OffsetY = offsetY;
    }

    public void setText(int text){
        _Text = text;
    }

    public void setText(String text){
        _TextContent = text;
    }
    
}
