/*
 * Places a popup around an anchor view, with an arrow pointing at the anchor and an enter/exit
 * animation chosen from where the popup lands. setContent wraps the caller's view in the inflated
 * popup layout and keeps the two arrow views. calculateOffset computes the position and final
 * direction, then updates the arrows and animation style from them and returns the window
 * coordinates. direction is recomputed from initialDirection on each call, flipping between above
 * and below, or falling back to the center, when the popup would leave the screen.
 */
package me.jaldavan.widget.popup;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.layout.ShapedLayout;

/**
 * 基础弹出框
 */

public class QMUIPopup extends BasePopup {
    
    // 0:在上面显示 1:在下面显示 2:居中
    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {
    
    }
    
    /**
     * 箭头相关的view view
     */
    protected ImageView arrowUpView;
    protected ImageView arrowDownView;
    /**
     * The popup's top-left corner in window coordinates, -1 until calculatePosition has run.
     */
    protected int popupX = -1;
    protected int popupY = -1;
    // 1:左 2:右 3:居中 4:自动
    protected int animationMode = 4;
    /**
     * The anchor's horizontal center in window coordinates, shared by the arrow and animation
     * code.
     */
    protected int anchorCenterX;
    /**
     * 外侧布局相关的属性
     */
    private int edgeMargin = 0; // 边缘间距
    /**
     * screenPadding is the vertical counterpart of edgeMargin: the gap kept at the top and bottom
     * before the popup flips or is centered.
     */
    private int screenPadding = 0;
    /**
     * 偏移量(内部控制)
     */
    private int offsetX = 0;
    private int offsetUp = 0;
    private int offsetDown = 0;
    /**
     * 方向相关(默认展开和收缩属于向上还是向下)
     */
    @Direction
    private int initialDirection;
    /**
     * The direction used for the last placement. calculatePosition resets it from initialDirection
     * and may change it to 0, 1 or 2.
     */
    @Direction
    protected int direction;
    
    public QMUIPopup(Context context, @Direction int direction) {
        super(context);
        this.initialDirection = direction;
        this.direction = initialDirection;
    }
    
    /**
     * Also used as the corner radius of wrapped content.
     */
    protected int getDefaultMargin(Context context) {
        return DensityUtils.dpToPx(context, 5f);
    }
    
    /**
     * 更新箭头位置
     */
    private void updateArrowPosition() {
        View anchorView = null;
        // A popup above the anchor (0) shows the down arrow, and one below it (1) shows the up
        // arrow. A centered popup (2) hides both, and INVISIBLE keeps their layout space.
        if (direction == 0) {
            setArrowVisible(arrowDownView, true);
            setArrowVisible(arrowUpView, false);
            anchorView = arrowDownView;
        } else if (direction == 1) {
            setArrowVisible(arrowUpView, true);
            setArrowVisible(arrowDownView, false);
            anchorView = arrowUpView;
        } else if (direction == 2) {
            setArrowVisible(arrowDownView, false);
            setArrowVisible(arrowUpView, false);
        }
        if (anchorView != null) {
            // The up arrow's measured width is used for either arrow. The margin centers the arrow
            // on the anchor relative to the popup's left edge: anchorCenterX 100, popupX 0 and a
            // 20px arrow give leftMargin 90.
            int arrowHalfWidth = arrowUpView.getMeasuredWidth() / 2;
            ViewGroup.MarginLayoutParams layoutParams
                    = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();
            int margin = anchorCenterX - popupX - arrowHalfWidth;
            layoutParams.leftMargin = margin;
        }
    }
    
    /**
     * 动画 是往上还是往下
     */
    private void applyAnimationStyle(int screenWidth, int anchorCenterX) {
        int arrowHalfWidth = 0;
        if (arrowUpView != null) {
            arrowHalfWidth = arrowUpView.getMeasuredWidth() / 2;
        }
        anchorCenterX -= arrowHalfWidth;
        // A centered placement (2) is not on top, so it uses the PopDown styles.
        boolean onTop = (direction == 0);
        switch (animationMode) {
            case 1: // 左
                if (onTop) {
                    popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopUpMenu_Left);
                } else {
                    popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopDownMenu_Left);
                }
                break;
            case 3: // 居中
                if (onTop) {
                    popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopUpMenu_Center);
                } else {
                    popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopDownMenu_Center);
                }
                break;
            case 2: // 右
                if (onTop) {
                    popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopUpMenu_Right);
                } else {
                    popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopDownMenu_Right);
                }
                break;
            case 4: // 自动
                //根据Popup当前的位置和整个父布局的宽度,决定popup的动画显示和隐藏形式
                //左中右
                int part = screenWidth / 4;
                if (anchorCenterX <= part) {
                    if (onTop) {
                        popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopUpMenu_Left);
                    } else {
                        popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopDownMenu_Left);
                    }
                } else if (anchorCenterX > part && anchorCenterX < part * 3) {
                    if (onTop) {
                        popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopUpMenu_Center);
                    } else {
                        popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopDownMenu_Center);
                    }
                } else {
                    if (onTop) {
                        popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopUpMenu_Right);
                    } else {
                        popupWindow.setAnimationStyle(R.style.QMUI_Animation_PopDownMenu_Right);
                    }
                }
                break;
            default:
                break;
        }
    }
    
    private void setArrowVisible(View boxView, boolean visible) {
        if (boxView != null) {
            boxView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    private void calculatePosition(View anchorView) {
        //计算宽度 在父View所在的这个window中anchvorView
        if (anchorView != null) {
            int[] hostLocations = new int[2];
            // Window coordinates, so popupX and popupY live in the same space as the anchor.
            anchorView.getLocationInWindow(hostLocations);
            //host:左边的坐标
            int leftX = hostLocations[0];
            //host:上面的坐标
            int topY = hostLocations[1];
            anchorCenterX = leftX + anchorView.getWidth() / 2; //目标View中心点的坐标!
            
            final int rightScreenBorder = screenSize.x - edgeMargin;//屏幕右侧边界
            // Anchors in the left half are clamped only against the left margin, and those in the
            // right half only against the right one. With a 1080px screen, a 400px popup and
            // edgeMargin 0, a center of 100 gives popupX 0 and a center of 1000 gives 680.
            if (anchorCenterX < screenSize.x / 2) { //靠近屏幕左边 (坐半屏)
                if (anchorCenterX - popupWidth / 2 <= edgeMargin) {
                    //超出最小边距
                    popupX = edgeMargin;
                } else {
                    //没有超过最小边距
                    popupX = anchorCenterX - popupWidth / 2;
                }
            } else { //靠近屏幕右边(右半屛)
                if (anchorCenterX + popupWidth / 2 >= rightScreenBorder) {
                    popupX = rightScreenBorder - popupWidth;
                } else {
                    popupX = anchorCenterX - popupWidth / 2;
                }
            }
            // 根据 direction 决定popup 在上面还是在下面显示
            this.direction = this.initialDirection;
            switch (initialDirection) {
                case 0:
                    popupY = topY - popupHeight;
                    if (popupY < screenPadding) {//超出最上边
                        //在下面显示
                        popupY = topY + anchorView.getHeight();
                        direction = 1;
                    }
                    break;
                case 1:
                    popupY = topY + anchorView.getHeight();
                    if (popupY > screenSize.y - screenPadding - popupHeight) {//超出最下边
                        //在上面显示
                        popupY = topY - popupHeight;
                        direction = 0;
                    }
                    break;
                case 2:
                    popupY = topY;
                    break;
            }
            // Any placement still past the bottom limit is replaced by vertical centering.
            if (popupY > screenSize.y - popupHeight - screenPadding) {
                //超出底部时居中显示
                popupY = (screenSize.y - popupHeight) / 2;
                direction = 2;
            }
            // A horizontal fit ends the method. Otherwise execution falls through to vertical
            // centering, as it does in the no-anchor case.
            if (popupX <= screenSize.x - popupWidth - edgeMargin) {
                return;
            }
        } else {
            //没有host布局 居中
            popupX = (screenSize.x - popupWidth) / 2;
        }
        popupY = (screenSize.y - popupHeight) / 2;
        direction = 2;
    }
    
    private void onBoxClick(View v) {
        dismiss();
    }
    
    @Override
    protected Point calculateOffset(View contentView, View dropDownView) {
        // Must run first, because the arrow and animation steps below read the popupX,
        // anchorCenterX and direction it sets.
        calculatePosition(dropDownView);
        if (contentView != null && contentView.getParent() != null) {
            contentView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        //更新箭头的显示和位置
        updateArrowPosition();
        //设置 anim mode
        applyAnimationStyle(screenSize.x, anchorCenterX);
        //PopupWindow2 x,y坐标的偏移
        int offsetY = 0;
        //根据箭头的方向决定偏移的y值
        if (direction == 0) {
            // A popup above the anchor takes offsetDown and one below takes offsetUp; a centered
            // popup gets no vertical offset.
            offsetY = offsetDown;
        } else if (direction == 1) {
            offsetY = offsetUp;
        }
        return new Point(popupX + offsetX, popupY + offsetY);
    }
    
    public void setAnimationMode(int mode) {
        this.animationMode = mode;
    }
    
    @Override
    public void setContent(View content) {
        //有背景时用ShapedLayout包裹内容,裁剪出圆角
        if (content.getBackground() != null) {
            // Content with its own background is rounded at the default radius, either by setting
            // the radius on an existing ShapedLayout or by wrapping the content in a new one.
            if (content instanceof ShapedLayout) {
                ((ShapedLayout) content).setRadius(getDefaultMargin(context));
            } else {
                ShapedLayout shapeLayout = new ShapedLayout(context);
                shapeLayout.addView(content);
                shapeLayout.setRadius(getDefaultMargin(context));
                content = shapeLayout;
            }
        }
        // The layout from getLayoutResId must be a FrameLayout holding arrow_down, arrow_up and a
        // FrameLayout with id box.
        FrameLayout popupRoot
                = (FrameLayout) LayoutInflater.from(context).inflate(getLayoutResId(), null, false);
        //---箭头
        arrowDownView = popupRoot.findViewById(R.id.arrow_down);
        arrowUpView = popupRoot.findViewById(R.id.arrow_up);
        FrameLayout bodyView = popupRoot.findViewById(R.id.box);
        
        // Taps on the box that no child consumes dismiss the popup.
        bodyView.setOnClickListener(this::onBoxClick);
        bodyView.addView(content); // 将Content 填充到popupRoot 的box下
        
        // BasePopup receives the whole root, arrows included, rather than the caller's view.
        super.setContent(popupRoot);
    }
    
    @Override
    protected boolean isFocusable() {
        return true;
    }
    
    @Override
    protected void onDismissed() {
        
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
    }
    
    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.qmui_popup_layout;
    }
    
}
