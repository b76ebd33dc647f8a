package me.jaldavan;

/**
 * Attribute tables of the app's own views. Each array is the one aapt generates for the
 * declare-styleable of the same name and is read by index, in the order that styleable lists.
 */
public class AppAttrs {

    public static final class Styleable {
        public static final int[] CenterFlowInfoEditItem = R.styleable.CenterFlowInfoEditItem;
        public static final int[] CenterListInfoItem = R.styleable.CenterListInfoItem;
        public static final int[] CenterTextInfoEditItem = R.styleable.CenterTextInfoEditItem;
        public static final int[] CenterTitleItem = R.styleable.CenterTitleItem;
        public static final int[] CommonStatusView = R.styleable.CommonStatusView;
        public static final int[] DrawableTextView = R.styleable.DrawableTextView;
        public static final int[] EmojiTextView = R.styleable.EmojiTextView;
        public static final int[] EmoticonPanel = R.styleable.EmoticonPanel;
        /**
         * Named AppFlowLayout because the design library already declares a FlowLayout styleable.
         */
        public static final int[] FlowLayout = R.styleable.AppFlowLayout;
        public static final int[] GiftPanel = R.styleable.GiftPanel;
        public static final int[] RectangleFrameLayout = R.styleable.RectangleFrameLayout;
        public static final int[] RectangleRelativeLayout = R.styleable.RectangleRelativeLayout;
        public static final int[] ScrollNumberView = R.styleable.ScrollNumberView;
        public static final int[] ShapedImageView = R.styleable.ShapedImageView;
        public static final int[] SmoothCheckBox = R.styleable.SmoothCheckBox;
        public static final int[] SwipeRefreshLayout = R.styleable.SwipeRefreshLayout;
        public static final int[] myCheckTextView = R.styleable.myCheckTextView;
    }
}
