/*
 * A RelativeLayout that switches its area among content, loading, empty, error and network-error
 * states. Each state view other than content is inflated only the first time its show method runs,
 * filled with title, subtitle and image by fillStateView, wired to the retry listener and added as
 * a full-size child; later calls only change visibility through updateVisibility. Content comes
 * from the contentLayout attribute or else from a child with id content_view, and onFinishInflate
 * shows it once the XML children exist. The retry listener must be set before a state view is
 * first shown, because it is bound only at inflation.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;

import me.jaldavan.R;
import me.jaldavan.AppAttrs.Styleable;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.widget.font.TextView;

public class CommonStatusView extends RelativeLayout {

    // 内容显示状态
    private static final int STATUS_CONTENT = 0;
    // 加载状态
    private static final int STATUS_LOADING = 1;
    // 数据空白区
    private static final int STATUS_EMPTY = 2;
    // 错误状态
    private static final int STATUS_ERROR = 3;
    // 网络错误状态
    private static final int STATUS_NETWORK = 4;

    /**
     * An image id of -1 means no image: fillStateView hides the image view when it receives -1.
     */
    @DrawableRes
    private int emptyImageRes = -1;
    private int errorImageRes = -1;
    private int networkErrorImageRes = -1;
    /**
     * Layout ids read in the constructor; empty, error and network error share common_state_view
     * by default.
     */
    private int emptyLayoutRes;
    private int errorLayoutRes;
    private int loadingLayoutRes;
    private int networkErrorLayoutRes;
    private int contentLayoutRes;
    private View contentView;
    private View emptyView;
    private View errorView;
    private View networkErrorView;
    private View loadingView;
    /**
     * Last requested state, one of the STATUS_ codes, set before any inflation so getViewStatus
     * reflects the request even when showContent returns early.
     */
    private int viewStatus;
    private LayoutInflater inflater;
    /**
     * Empty title and subtitle start null, so their text views are hidden unless setEmptyContent
     * supplies text.
     */
    private String emptyTitle;
    private String emptySubtitle;
    /**
     * Default texts used when the matching view is first inflated, unless a setter has replaced
     * them.
     */
    private String errorTitle = "服务器出错";
    private String errorSubtitle = "请稍后重试";
    private String networkErrorTitle = "网络错误";
    private String networkErrorSubtitle = "请检查网络后重试";
    private String loadingText = "加载中...";
    /**
     * When true the content view stays visible beneath any state view instead of being hidden.
     */
    private boolean alwaysShowContent = true;
    private OnClickListener retryListener;
    /**
     * One MATCH_PARENT params object shared by every child this view adds, so each state fills the
     * container.
     */
    private final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public CommonStatusView(Context context) {
        this(context, null);
    }

    public CommonStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        // 获取属性集合
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.CommonStatusView, defStyleAttr, 0);
        // Attribute indices into the Styleable.CommonStatusView array; each state layout falls
        // back to a built-in layout when not set.
        emptyLayoutRes = typedArray.getResourceId(2, R.layout.common_state_view);
        errorLayoutRes = typedArray.getResourceId(3, R.layout.common_state_view);
        loadingLayoutRes = typedArray.getResourceId(4, R.layout.common_loading_state_view);
        networkErrorLayoutRes = typedArray.getResourceId(5, R.layout.common_state_view);
        // -1 means no content layout was given, and showContent then looks up a child with id
        // content_view.
        contentLayoutRes = typedArray.getResourceId(1, -1);
        alwaysShowContent = typedArray.getBoolean(0, true);
        typedArray.recycle();
    }

    /**
     * Shows only the inflated state view that matches status, using INVISIBLE rather than GONE for
     * the others. The container itself is made visible whenever any state view exists, and the
     * last branch may hide it again.
     */
    private void updateVisibility(int status) {
        if (loadingView != null) {
            loadingView.setVisibility(status == STATUS_LOADING ? View.VISIBLE : View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(status == STATUS_EMPTY ? View.VISIBLE : View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }

        if (errorView != null) {
            errorView.setVisibility(status == STATUS_ERROR ? View.VISIBLE : View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }

        if (networkErrorView != null) {
            networkErrorView.setVisibility(status == STATUS_NETWORK ? View.VISIBLE : View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }

        // A Space, or no content view at all, counts as no content; showing content then hides the
        // whole container with GONE, overriding the VISIBLE set above. Example: status 0 with a
        // Space as content_view leaves every state view invisible and the container gone.
        if (contentView != null && !(contentView instanceof Space)) {
            contentView.setVisibility(status == STATUS_CONTENT || alwaysShowContent ? View.VISIBLE : View.INVISIBLE);
        } else if (status == STATUS_CONTENT) {
            setVisibility(GONE);
        }
    }

    /**
     * Only a descendant with id retry_view gets the listener; layouts without that id ignore the
     * retry listener.
     */
    private void bindRetryListener(View view) {
        if (view == null) {
            return;
        }

        View retryView = view.findViewById(R.id.retry_view);
        if (retryView != null) {
            retryView.setOnClickListener(retryListener);
        }
    }

    /**
     * A null view is a no-op, so the setters can run before the view is inflated. Empty text hides
     * the text view and an image id of -1 hides the image, so one layout serves states with and
     * without subtitle or picture.
     */
    private void fillStateView(View inflate, String title, String subtitle, @DrawableRes int drawableResId) {
        if (inflate == null) {
            return;
        }
        TextView titleView = inflate.findViewById(R.id.tv_state_title);
        if (titleView != null) {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(GONE);
            } else {
                titleView.setText(title);
                titleView.setVisibility(VISIBLE);
            }
        }

        TextView subtitleView = inflate.findViewById(R.id.tv_state_subtitle);
        if (subtitleView != null) {
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(GONE);
            } else {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(VISIBLE);
            }
        }

        ImageView imageView = inflate.findViewById(R.id.iv_state_drawable);
        if (imageView != null) {
            if (drawableResId == -1) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setImageResource(drawableResId);
                imageView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 显示空数据视图
     */
    public final void showEmpty() {
        viewStatus = STATUS_EMPTY;
        if (emptyView == null) {
            emptyView = inflater.inflate(emptyLayoutRes, null);
            fillStateView(emptyView, emptyTitle, emptySubtitle, emptyImageRes);
            bindRetryListener(emptyView);
            // Without a retry listener the view goes to index 0, first in drawing order under the
            // existing children; with one it is appended last so it draws on top and receives
            // touches first.
            addView(emptyView, retryListener == null ? 0 : -1, layoutParams);
        }
        updateVisibility(viewStatus);
    }

    /**
     * Checks run in order: any item count shows content regardless of network, then no connection
     * shows the network error, then hasError picks error over empty. Example: count 0, connected,
     * hasError false leads to showEmpty.
     */
    public void updateState(int count, boolean hasError) {
        if (count > 0) {
            showContent();
        } else if (!NetworkUtils.isNetworkConnected(getContext())) {
            showNetworkError();
        } else if (!hasError){
            showEmpty();
        } else {
            showError();
        }
    }

    /**
     * Stores the values for a later first inflation and refreshes the empty view at once if it
     * already exists.
     */
    public void setEmptyContent(String message, String subtitle, @DrawableRes int imageResId) {
        emptyTitle = message;
        emptySubtitle = subtitle;
        emptyImageRes = imageResId;
        fillStateView(emptyView, message, subtitle, imageResId);
    }

    /**
     * 显示错误视图
     */
    public final void showError() {
        viewStatus = STATUS_ERROR;
        if (errorView == null) {
            errorView = inflater.inflate(errorLayoutRes, null);
            fillStateView(errorView, errorTitle, errorSubtitle, errorImageRes);
            bindRetryListener(errorView);
            addView(errorView, retryListener == null ? 0 : -1, layoutParams);
        }
        updateVisibility(viewStatus);
    }

    /**
     * Same pattern as setEmptyContent: values kept for inflation, existing error view refilled.
     */
    public void setErrorContent(String message, String subtitle, @DrawableRes int imageResId) {
        errorTitle = message;
        errorSubtitle = subtitle;
        errorImageRes = imageResId;
        fillStateView(errorView, errorTitle, errorSubtitle, imageResId);
    }

    /**
     * 显示加载视图
     */
    public final void showLoading() {
        viewStatus = STATUS_LOADING;
        if (loadingView == null) {
            loadingView = inflater.inflate(loadingLayoutRes, null);
            // The loading view gets only the loading text, no subtitle or image, no retry binding,
            // and always goes to index 0.
            fillStateView(loadingView, loadingText, null, -1);
            addView(loadingView, 0, layoutParams);
        }
        updateVisibility(viewStatus);
    }

    /**
     * Stores the network-error texts and image and refills the view if it is already inflated.
     */
    public void setNetworkErrorContent(String title, String subtitle, @DrawableRes int imageResId) {
        networkErrorTitle = title;
        networkErrorSubtitle = subtitle;
        networkErrorImageRes = imageResId;
        fillStateView(networkErrorView, networkErrorTitle, networkErrorSubtitle, imageResId);
    }

    /**
     * 显示网络错误视图
     */
    public void showNetworkError() {
        viewStatus = STATUS_NETWORK;
        if (networkErrorView == null) {
            networkErrorView = inflater.inflate(networkErrorLayoutRes, null);
            fillStateView(networkErrorView, networkErrorTitle, networkErrorSubtitle, networkErrorImageRes);
            bindRetryListener(networkErrorView);
            addView(networkErrorView, retryListener == null ? 0 : -1, layoutParams);
        }
        updateVisibility(viewStatus);
    }

    /**
     * 切换到内容显示状态
     * 如果在布局中声明了参数android:id="@+id/content_view"的布局，则自动获取为根布局；
     * 如果可以指定contentLayout值，则内部自动加载该布局；
     * <p>
     * 注意：contentLayout优先级比根布局优先级高；
     * 如果contentLayout没有指定，也无根布局，将执行错误提示；
     */
    public final void showContent() {
        viewStatus = STATUS_CONTENT;
        if (contentView == null) {
            // An inflated content layout goes to index 0, under any state views added later.
            if (contentLayoutRes != -1) { // 如果指定了内容布局
                contentView = inflater.inflate(contentLayoutRes, null);
                addView(contentView, 0, layoutParams);
            } else {
                // findViewById searches this view and its descendants, so the content_view child
                // declared in XML is found here.
                contentView = findViewById(R.id.content_view);
                if (contentView == null) {
                    ErrorLogger.reportMessage("如果没有指定layoutId,则必须在布局里面增加id为‘content_view’的View");
                    // Returns before updateVisibility, so whatever state view was visible stays
                    // visible while viewStatus already reads content.
                    return;
                }
            }
        }
        updateVisibility(viewStatus);
    }

    /**
     * 当前状态
     *
     * @return 返回0为内容显示状态，1为进度条显示状态，2为数据为空状态，3为错误状态，4为网络错误状态
     */
    public int getViewStatus() {
        return viewStatus;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the content state is not applied.
        if (isInEditMode()) return;
        // Fetches the inflater again from the current context before the first showContent.
        inflater = LayoutInflater.from(getContext());
        // Runs after XML children are attached, which lets showContent find content_view.
        showContent();
    }

    /**
     * Takes effect only on the next show call, since visibility is recomputed there.
     */
    public void setAlwaysShowContent(boolean alwaysShowContent) {
        this.alwaysShowContent = alwaysShowContent;
    }

    /**
     * Updates the loading text now if the loading view exists, otherwise at its first inflation.
     */
    public void setLoadingTitle(String text) {
        loadingText = text;
        fillStateView(loadingView, text, null, -1);
    }

    /**
     * Only state views inflated after this call get the listener, and the value also decides where
     * they are inserted.
     */
    public void setOnRetryClickListener(OnClickListener onClickListener) {
        this.retryListener = onClickListener;
    }
}
