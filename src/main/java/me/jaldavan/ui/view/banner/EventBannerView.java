/*
 * Shows the event banner: a title, an optional new badge, an event title line and a cover image,
 * all drawn from the event data that EventApi caches. checkNewEvent asks the server for fresh
 * event data at most once per throttle window and redraws when the request succeeds; refreshViews
 * can also be called directly to redraw from the cache. Taps go to an external listener if one was
 * set; otherwise they open the event screen and record an analytics event. Requests are registered
 * with the current activity and removed from it when they finish.
 */
package me.jaldavan.ui.view.banner;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.api.EventApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.ui.activity.EventActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 活动
 */
public class EventBannerView extends InflatingRelativeLayout {

    /**
     * Public and computed once per process; refreshViews uses them as the cover's target size.
     */
    public static final int halfWidth = ViewUtils.getScreenWidthDefault() / 2;
    public static final int coverHeight = (int) (ViewUtils.getScreenWidthDefault() * 0.30f);

    /**
     * Field initializers run after the superclass constructor has inflated the layout, so these
     * lookups find the inflated children.
     */
    private TextView titleView = (TextView) findViewById(R.id.tv_banner_title);
    private TextView describeView = (TextView) findViewById(R.id.tv_banner_describe);
    private AdoreImageView coverView = (AdoreImageView) findViewById(R.id.iv_banner_cover);
    private View newBadge;

    public EventBannerView(@NonNull Context context) {
        this(context, null);
    }

    public EventBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventBannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        coverView.setOptionsByName(ImageShape.RECT);
        coverView.getOptions()
                .setLoadingImage(ImageLoader.loadingPlaceholder)
                .setErrorImage(ImageLoader.loadingPlaceholder)
        ;
        coverView.getOptions().setImageDisplayer((com.allaren.image.display.ImageDisplayer) null);
        newBadge = findViewById(R.id.view_event_new);

        setOnItemClickListener(this::onItemClicked);
    }

    /**
     * Analytics is recorded only on the internal path, not when an external listener handles the
     * tap.
     */
    private void onItemClicked(View v) {
        ViewUtils.disableClickTemporarily(v);
        if (clickListener != null) {
            clickListener.onClick(v);
        } else {
            openEventActivity();
            EventTracker.trackEvent(EventTracker.AnalyticsEvent.ACTIVITY_ENTER);
        }
    }

    private void openEventActivity() {
        // Without a current activity the tap does nothing.
        BaseActivity baseActivity = AppManager.getInstance().getCurrentActivity();
        if (baseActivity != null) {
            baseActivity.startActivity(new Intent(baseActivity, EventActivity.class));
            baseActivity.enterFromRight();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_banner_event;
    }

    /**
     * An empty or null title falls back to the event_title string resource. Returns this for
     * chaining.
     */
    public EventBannerView setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setText(R.string.event_title);
        } else {
            titleView.setText(title);
        }

        return this;
    }

    /**
     * Returns early when there is no current activity, or when the throttle keyed on this view and
     * R.id.checkNewEvent reports that the 10800000 ms window has not yet passed.
     */
    public void checkNewEvent() {
        BaseActivity activity = AppManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }

        // at most one request every three hours
        if (ClickThrottle.isClickTooFast(this, 10800000L, R.id.checkNewEvent)) {
            return;
        }

        ApiTask task = new EventApi(activity).requestEvent();
        task.startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // Redraws from whatever EventApi.getEvent now returns.
                refreshViews();
            }

            @Override
            public void onFailure(ApiResult result, boolean isCancelled) {
                super.onFailure(result, isCancelled);
                // 失败了，不记录请求时间，下次可继续尝试
                ClickThrottle.setActivityTime(activity, 0L, R.id.checkNewEvent);
            }

            @Override
            public void onFinish(ApiTask apiTask) {
                super.onFinish(apiTask);
                // 强制移除
                activity.removeRequest(apiTask);
            }
        });
        // The task is registered with the activity after it starts, and onFinish removes it again
        // after both success and failure.
        activity.addRequest(task);
    }

    public void refreshViews() {
        int w = halfWidth, h = coverHeight;
        coverView.getOptions()
                .setResize(w, h)
                .setShapeSize(w, h);

        // A status of 2 is handled like having no event at all: the badge and the title line are
        // hidden and the bundled cover is shown.
        EventBean eventBean = EventApi.getEvent();
        if (eventBean == null || eventBean.getEventStatus() == 2) {
            newBadge.setVisibility(View.GONE);
            describeView.setVisibility(View.GONE);
            coverView.setImageResource(R.drawable.bg_banner_event);
            return;
        }

        // 是否有新活动
        newBadge.setVisibility(eventBean.getEventStatus() == 1 ? View.VISIBLE : View.GONE);

        String cover = eventBean.getAdCover();
        if (!TextUtils.isEmpty(cover)) {
            // The URL that is displayed comes from an ImageRequest built from the cover and the
            // target size w by h.
            ImageRequest request = new ImageRequest(cover, w, h);
            coverView.getOptions().setLoadingImage(R.drawable.bg_banner_event)
                    .setErrorImage(R.drawable.bg_banner_event);
            coverView.displayImage(request.resolveUrl());
        } else {
            coverView.setImageResource(R.drawable.bg_banner_event);
        }

        // Made visible again here, because the no-event branch above hides it.
        describeView.setVisibility(View.VISIBLE);
        describeView.setText(eventBean.getTitle());
    }
}
