/*
 * A ViewGroup that places children left to right and wraps to a new row when the next child would
 * pass the right padding. onMeasure measures children and adds up row heights with
 * verticalSpacing, stopping at maxItems or when a row beyond maxLines would start; onLayout
 * repeats the same walk to position them. For item clicks, setOnItemClickLister installs one
 * shared listener that dispatchChildClick maps back to a child index, and onLayout attaches it to
 * children added later. The spacing and maxLines setters do not request a new layout.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.AppAttrs.Styleable;

/**
 * 自动折行跳行布局
 */

public class FlowLayout extends ViewGroup {

    /**
     * Null until an item listener is set; its presence makes onLayout attach it to every child.
     */
    private OnClickListener childClickListener;
    private OnItemClickListener onItemClickListener;
    //行数
    private int maxLines;
    //子View数量
    private int maxItems;
    //水平方向的间距
    private float horizontalSpacing;
    //垂直方向的间距
    private float verticalSpacing;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initChildClickListener() {
        childClickListener = v -> dispatchChildClick(v);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, Styleable.FlowLayout, defStyleAttr, 0);
        // Indices into the Styleable.FlowLayout array; Integer.MAX_VALUE defaults mean no line or
        // item limit, and spacings are pixel dimensions defaulting to 0.
        maxLines = a.getInt(2, Integer.MAX_VALUE);
        maxItems = a.getInt(1, Integer.MAX_VALUE);
        verticalSpacing = a.getDimension(3, 0);
        horizontalSpacing = a.getDimension(0, 0);
        a.recycle();
    }

    /**
     * Finds the clicked child's index by linear search; the index counts GONE and hidden children
     * too, so it matches getChildAt.
     */
    private void dispatchChildClick(View v) {
        if (onItemClickListener != null) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child == v) {
                    onItemClickListener.onItemClick(i, child);
                    break;
                }
            }
        }
    }

    /**
     * Returns this for chaining; the new limit applies on the next measure.
     */
    public FlowLayout setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        final int count = getChildCount();
        int childTop = paddingTop;
        int childLeft = paddingLeft;
        int lineMaxHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (childClickListener != null) {
                child.setOnClickListener(childClickListener);
            }
            // Children past maxItems get empty bounds, so they are not shown, yet still receive
            // the click listener above.
            if (i >= maxItems) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // The max is taken after the wrap test, so a tall wrapping child only raises the
                // height of its own row, as in onMeasure.
                // A child wider than the whole row still moves to a new line and is laid out
                // overflowing.
                if (childLeft + childWidth + paddingRight > maxWidth) {
                    childLeft = paddingLeft;
                    // New row top is previous top plus spacing plus the tallest child of the
                    // previous row. Example: top 10, spacing 8, tallest 40 gives 58.
                    childTop = (int) (childTop + (verticalSpacing + lineMaxHeight));
                    lineMaxHeight = childHeight;
                }
                lineMaxHeight = Math.max(childHeight, lineMaxHeight);
                // onLayout does not apply maxLines, so children past that limit are
                // still placed below the measured height and clipped.
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                // The float spacing is added and then truncated to an int, as in onMeasure, so
                // both walks agree.
                childLeft = (int) (childLeft + (childWidth + horizontalSpacing));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize(0, spec) yields the spec size for EXACTLY or AT_MOST and 0 for UNSPECIFIED,
        // in which case every child takes the wrap branch.
        int maxWidth = resolveSize(0, widthMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        final int count = getChildCount();
        int childTop = paddingTop;
        int childLeft = paddingLeft;
        int lineMaxHeight = 0;
        // Counts rows starting at 1; a wrap that would exceed maxLines stops measuring, so that
        // child and all after it add no height.
        int row = 1;
        for (int i = 0; i < count; i++) {
            // With i >= maxItems, at most maxItems children are measured.
            if (i >= maxItems) {
                break;
            }
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams childLayoutParams = child.getLayoutParams();
            // Children are measured against the parent spec minus padding, honouring their own
            // width and height params.
            int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight, childLayoutParams.width);
            int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, childLayoutParams.height);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            int measuredWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Example: maxWidth 300, right padding 10, childLeft 200, child width 100 gives 310,
            // which exceeds 300 and wraps.
            if (childLeft + measuredWidth + paddingRight > maxWidth) {
                row++;
                if (row > maxLines) {
                    break;
                }
                childLeft = paddingLeft;
                childTop = (int) (childTop + (verticalSpacing + lineMaxHeight));
                lineMaxHeight = childHeight;
            }
            lineMaxHeight = Math.max(childHeight, lineMaxHeight);
            childLeft = (int) (childLeft + (measuredWidth + horizontalSpacing));
        }
        // Height is the last row's top plus its tallest child plus bottom padding, then fitted to
        // the height spec by resolveSize.
        int measuredHeight = childTop + lineMaxHeight + paddingBottom;
        measuredHeight = resolveSize(measuredHeight, heightMeasureSpec);
        setMeasuredDimension(maxWidth, measuredHeight);
    }

    public void setHorizontalSpacing(float horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * The shared listener is created and attached only once; later calls just swap
     * onItemClickListener.
     */
    public void setOnItemClickLister(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        if (childClickListener == null) {
            initChildClickListener();
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.setOnClickListener(childClickListener);
            }
        }
    }

    public void setVerticalSpacing(float verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    /**
     * Receives the child index as counted in getChildAt, together with the clicked view.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }
}
