/*
 * A vertical LinearLayout that, once inflated from XML, builds a pager of emoji pages and a row of
 * indicator dots. The rows and columns per page come from styled attributes, 3 by 9 by default,
 * and are passed to EmojiPanelAdapter. Adapter clicks insert the emoji text into the EditText
 * bound by setTargetEditText, replacing any selection, and the delete item sends a DEL key-down to
 * it. Without a bound EditText, both do nothing. Page selection moves the focused dot.
 */
package me.jaldavan.view.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.jaldavan.R;
import me.jaldavan.adapter.EmojiPanelAdapter;

public class EmojiPanel extends LinearLayout implements ViewPager.OnPageChangeListener, EmojiPanelAdapter.OnItemClickListener {

    private LinearLayout mIndicator;

    private EmojiPanelAdapter mExpressionPanelAdapter;

    private ViewPager mViewPager;

    private EmojiManager mEmojiManager;
    private EditText mTarget;

    //    (3 * 9)
    private int row = 3;
    private int columns = 9;

    public EmojiPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public EmojiPanel(Context context) {
        this(context, null);
    }

    public EmojiPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs in the constructor, before onFinishInflate, so row and columns are set before the
     * adapter is built; recycle releases the TypedArray.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EmojiPanel, defStyleAttr, 0);
        row = typedArray.getInt(R.styleable.EmojiPanel_row, 3);
        columns = typedArray.getInt(R.styleable.EmojiPanel_columns, 9);
        typedArray.recycle();
    }

    /**
     * 绑定输入框
     *
     * @param target
     * @return
     */
    public EmojiPanel setTargetEditText(@NonNull EditText target) {
        mTarget = target;
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With the application context, the shared singleton holds no reference to this view's
        // Activity.
        mEmojiManager = EmojiManager.getInstance(getContext().getApplicationContext());
        LayoutInflater.from(getContext()).inflate(R.layout.view_expression_pannel, this, true);
        mIndicator = (LinearLayout) findViewById(R.id.ll_expression_indicator);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mExpressionPanelAdapter = new EmojiPanelAdapter(getContext(),mViewPager, row, columns);
        mViewPager.setAdapter(mExpressionPanelAdapter);
        mExpressionPanelAdapter.notifyDataSetChanged();
        mViewPager.addOnPageChangeListener(this);
        // Keeps up to three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        mExpressionPanelAdapter.setOnItemClickListener(this);
        // Built after the adapter is attached so getCount gives the page count.
        initPointLinear();
    }


    public int getRow() {
        return row;
    }

    public int getColumns() {
        return columns;
    }

    @Override
    public void onSelect(Emoji emoji) {
        if (mTarget != null) {
            String emojiString = mEmojiManager.getEmojiForCode(emoji.getCode());
            int start = mTarget.getSelectionStart();
            int end = mTarget.getSelectionEnd();
            // A backwards selection has start after end, so min and max order them; with only a
            // caret both are equal and the emoji is inserted there.
            mTarget.getText().replace(Math.min(start, end), Math.max(start, end), emojiString);
        }
    }

    @Override
    public void onDelete() {
        if (mTarget != null) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            // Only a key-down is sent, so deletion happens through the EditText's own key
            // handling, as with a hardware Backspace.
            mTarget.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        changePointView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void initPointLinear() {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, not dp.
        mParams.setMargins(8, 3, 8, 3);

        mIndicator.removeAllViews();

        int len = mExpressionPanelAdapter.getCount();

        // One dot per page, with the first focused to match currentPosition starting at 0.
        for (int i = 0; i < len; i++) {
            ImageView mImageView = new ImageView(getContext());
            if (i == 0) {
                mImageView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                mImageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            mIndicator.addView(mImageView, mParams);
        }
    }

    /**
     * Index of the focused dot, kept in step with the pager by changePointView.
     */
    int currentPosition;

    public void changePointView(int cur) {
        // An index with no dot leaves both the dots and currentPosition unchanged.
        View view = mIndicator.getChildAt(currentPosition);
        View curView = mIndicator.getChildAt(cur);
        if (view != null && curView != null) {
            ImageView pointView = (ImageView) view;
            ImageView curPointView = (ImageView) curView;
            pointView.setBackgroundResource(R.drawable.page_indicator_unfocused);
            curPointView.setBackgroundResource(R.drawable.page_indicator_focused);
            currentPosition = cur;
        }
    }

    /**
     * font-size
     */
    int faceSize = -1;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

}
