/*
 * Records where each visible emoticon cell of a grid RecyclerView sits on screen, so a press can
 * be tracked across cells. The RecyclerView constructor snapshots the parent's screen bounds and
 * one EmoticonLocal per visible child, and marks which entry is pressed. updateLocal then
 * hit-tests touch points against those snapshots and moves the pressed state. inParent tells
 * whether a point is still over the grid. Fields go through a Parcel in one fixed order.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.widget.emoticon.model.EmoticonBean;
import me.jaldavan.widget.emoticon.model.EmoticonCategoryBean;

/**
 * 一般用来保存表情键盘中关于表情的位置信息
 */
public class EmoticonPreview implements Parcelable {

    /**
     * 保存表情的位置信息类
     */
    public static class EmoticonLocal {

        /**
         * 本地最基本的属性
         */
        private View targetView;

        EmoticonBean emoticonBean;

        private int width;
        private int height;
        private int x;
        private int y;

        /**
         * Size and on-screen position are captured once, so later scrolling or relayout of the
         * view is not reflected in these fields.
         */
        public EmoticonLocal(View v, EmoticonBean emoticonBean) {

            this.targetView = v;
            this.emoticonBean = emoticonBean;

            width = v.getWidth();
            height = v.getHeight();
            this.emoticonBean = emoticonBean;
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            x = location[0];
            y = location[1];
        }

        public EmoticonBean getEmoticonBean() {
            return emoticonBean;
        }

        public int getHeight() {
            return height;
        }

        public View getTargetView() {
            return targetView;
        }

        public int getWidth() {
            return width;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        @Override
        public String toString() {
            return "EmoticonLocal{" +
                    "emoticonBean=" + emoticonBean +
                    ", width=" + width +
                    ", height=" + height +
                    ", x=" + x +
                    ", y=" + y +
                    "}\n";
        }
    }

    private List<EmoticonLocal> mLocalList;
    /**
     * Index into mLocalList, not an adapter position; updateLocal moves it as the touch point
     * moves.
     */
    private int currentIndex;
    private int parentX;
    private int parentY;
    private int parentWidth;
    private int parentHeight;

    protected EmoticonPreview(Parcel in) {

        mLocalList = new ArrayList<>();
        in.readList(mLocalList, EmoticonLocal.class.getClassLoader());

        currentIndex = in.readInt();
        parentX = in.readInt();
        parentY = in.readInt();
        parentWidth = in.readInt();
        parentHeight = in.readInt();
    }

    public static final Creator<EmoticonPreview> CREATOR = new Creator<EmoticonPreview>() {
        @Override
        public EmoticonPreview createFromParcel(Parcel in) {
            return new EmoticonPreview(in);
        }

        @Override
        public EmoticonPreview[] newArray(int size) {
            return new EmoticonPreview[size];
        }
    };

    public EmoticonPreview(RecyclerView view, int index, EmoticonCategoryBean<EmoticonBean> bean) {
        mLocalList = new ArrayList<>();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        parentX = location[0];
        parentY = location[1];
        parentWidth = view.getWidth();
        parentHeight = view.getHeight();

        // The cast requires the grid to use a GridLayoutManager; any other layout manager throws
        // ClassCastException here.
        GridLayoutManager layoutManager = (GridLayoutManager) view.getLayoutManager();

        //1. 获取当前可见范围
        int targetFirstPosition = layoutManager.findFirstVisibleItemPosition();

        final int childCount = view.getChildCount();

        // Fallback for when the pressed adapter position is not among the children. For example,
        // index 12 with first visible position 8 gives 4. The loop overwrites this when the child
        // is found.
        currentIndex = index - targetFirstPosition;

        for (int i = 0; i < childCount; i++) {
            View v = view.getChildAt(i);
            v.getLocationOnScreen(location);
            // Each child is paired with the emoticon at its own adapter position; children
            // without a position are skipped.
            int position = view.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) continue;
            // Read before add, so size() is exactly the index the new entry gets. Skipped children
            // make this differ from i.
            if (position == index) currentIndex = mLocalList.size();
            mLocalList.add(new EmoticonLocal(v, bean.getEmoticonBeen().get(position)));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mLocalList);
        dest.writeInt(currentIndex);
        dest.writeInt(parentX);
        dest.writeInt(parentY);
        dest.writeInt(parentWidth);
        dest.writeInt(parentHeight);

    }

    /**
     * Returns null when currentIndex points past the list, for example when the fallback exceeded
     * the count of recorded children.
     */
    public EmoticonLocal getCurrentEmoticonLocal() {
        if (currentIndex < mLocalList.size())
            return mLocalList.get(currentIndex);
        return null;
    }

    public int getParentWidth() {
        return parentWidth;
    }

    public int getParentHeight() {
        return parentHeight;
    }

    public int getParentX() {
        return parentX;
    }

    public int getParentY() {
        return parentY;
    }

    /**
     * The comparisons are strict, so the border counts as outside. With parentX 100 and width 200,
     * x must satisfy 100 < x < 300.
     */
    public boolean inParent(float x, float y) {
        return x > parentX && x < parentX + parentWidth && y > parentY && y < parentY + parentHeight;
    }

    @Override
    public String toString() {
        return "EmoticonPreview{" +
                "mLocalList=" + mLocalList +
                ", currentIndex=" + currentIndex +
                ", parentX=" + parentX +
                ", parentY=" + parentY +
                ", parentWidth=" + parentWidth +
                ", parentHeight=" + parentHeight +
                '}';
    }

    /**
     * Makes the first recorded cell whose bounds strictly contain the point current. If no cell
     * contains the point, currentIndex and pressed states stay unchanged.
     */
    public void updateLocal(float x, float y) {
        final int oldPosition = currentIndex;

        for (int i = 0; i < mLocalList.size(); i++) {
            EmoticonLocal local = mLocalList.get(i);
            int startX = local.getX();
            int startY = local.getY();

            int endX = startX + local.getWidth();
            int endY = startY + local.getHeight();

            if (x > startX && x < endX && y > startY && y < endY) {
                currentIndex = i;

                // Pressed state changes only when the point enters a different cell, so movement
                // within one cell triggers no setPressed calls.
                if (currentIndex != oldPosition) {
                    mLocalList.get(oldPosition).getTargetView().setPressed(false);
                    local.getTargetView().setPressed(true);
                }

                break;
            }
        }
    }
}
