/*
 * Renders a match banner whose icon and count line depend on where the server clock falls relative
 * to the cached match window. Clicks go to an externally set listener or open the match flow. The
 * flow fetches the match time first when none is cached, then picks the waiting page or the chat
 * page by time. While the view is attached, a message listener stores each new unread count and
 * posts a redraw to the main thread. refreshByTime reads that count and the banner description,
 * and both setters only take effect on its next call.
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

import java.util.Date;
import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MatchApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.data.db.base.MessageListenerAdapter;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.MatchActivity;
import me.jaldavan.ui.activity.msg.MatchChatActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.font.TextView;

public class MatchBannerView extends InflatingRelativeLayout {

    private View matchIcon;
    /**
     * Latest unread count from the message listener; read by refreshByTime only while the match is
     * in progress.
     */
    private int  unReadMatchMsgCount;
    private TextView titleView;
    private TextView countView;
    /**
     * Text shown outside the match window; null hides the count line there.
     */
    private String bannerDescribe;

    /**
     * Registered with MessageDao only between attach and detach, so count updates stop once the
     * view leaves the window.
     */
    private MessageListenerAdapter msgCountListener = new MessageListenerAdapter() {

        /**
         * refresh banner with the current server time
         */
        private void refreshCountDown() {
            MatchBannerView.this.refreshByTime(ServerClock.getInstance().getCurrentDate());
        }

        @Override
        public void onUnreadCountChanged(int unReadConversationCount) {
            super.onUnreadCountChanged(unReadConversationCount);
            // Without a cached match time there is no window to draw, so the count is neither
            // stored nor redrawn.
            if (MatchApi.getMatchTime() == null) {
                return;
            }
            MatchBannerView.this.setUnReadMatchMsgCount(unReadConversationCount);

            // The count is stored first so the redraw posted to the main thread reads the new
            // value; view changes are posted there through ThreadUtils.
            ThreadUtils.runOnMainThread(this::refreshCountDown);
        }
    };

    public MatchBannerView(@NonNull Context context) {
        this(context, null);
    }

    public MatchBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchBannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        matchIcon = findViewById(R.id.iv_match_count);
        titleView = (TextView) findViewById(R.id.tv_match_title);
        countView = (TextView) findViewById(R.id.tv_match_count);

        // With no external listener, a tap opens the match flow.
        setOnItemClickListener(this::onItemClicked);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_banner_match;
    }

    /**
     * open match page, loading the match time first if needed
     */
    private void openMatch() {
        // Both the API call and the page launch need a live activity; with none, nothing opens and
        // no click event is tracked.
        BaseActivity activity = AppManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        MatchTimeBean matchTime = MatchApi.getMatchTime();
        if (matchTime != null) {
            openMatchPage(matchTime);
        } else {
            // With no cached time, the match time is requested and the page opens from the bean
            // carried in the result under the "MatchTimeBean" key.
            new MatchApi(activity)
                    .requestMatch(true, true)
                    .startWithListener(new DefaultTaskListener() {

                        @Override
                        public void onSuccess(ApiResult result) {
                            super.onSuccess(result);

                            openMatchPage((MatchTimeBean) result.getParcelable("MatchTimeBean"));
                        }

                        @Override
                        public void onFailure(ApiResult result, boolean isTaskError) {
                            super.onFailure(result, isTaskError);
                        }
                    });
        }

        // Tracked once the request or launch has started, not after the page has opened.
        EventTracker.trackMatchClickClock(App.appContext);
    }

    /**
     * bridge to item click listener
     */
    private void onItemClicked(View v) {
        // Brief click suppression guards against double taps starting two pages or two requests.
        ViewUtils.disableClickTemporarily(v);
        // An external listener replaces the default behaviour entirely, so openMatch and the
        // MATCH_ENTER event are skipped.
        if (clickListener != null) {
            clickListener.onClick(v);
        } else {
            openMatch();

            EventTracker.trackEvent(EventTracker.AnalyticsEvent.MATCH_ENTER);
        }
    }

    private void openMatchPage(MatchTimeBean data) {
        BaseActivity activity = AppManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        long currentTime = ServerClock.getInstance().getCurrentTime();
        // Bounds are inclusive: with start 1000 and end 2000, a current time of 2000 opens the
        // chat and 2001 opens MatchActivity with the bean attached.
        if (currentTime < data.getStartTime() || currentTime > data.getEndTime()) {
            final Intent intent = new Intent(activity, MatchActivity.class);
            intent.putExtra("MatchTimeBean", data);
            activity.startActivity(intent);
            activity.clearTransition();
        } else {
            Intent intent = new Intent(activity, MatchChatActivity.class);
            // SINGLE_TOP reuses a chat page that is already on top instead of stacking a second
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.enterFromRight();
        }
    }

    private void setUnReadMatchMsgCount(int unReadMatchMsgCount) {
        this.unReadMatchMsgCount = unReadMatchMsgCount;
    }

    /**
     * refresh banner by time data
     *
     * @param date current date
     */
    public void refreshByTime(Date date) {
        final long currentTime = date.getTime();
        MatchTimeBean timeBean = MatchApi.getMatchTime();
        if (timeBean == null) {  // no match time, hide match views
            matchIcon.setVisibility(INVISIBLE);
            countView.setVisibility(INVISIBLE);
        } else if (currentTime < timeBean.getStartTime() || currentTime > timeBean.getEndTime()) {
            matchIcon.setVisibility(INVISIBLE);
            countView.setVisibility(bannerDescribe != null ? VISIBLE : INVISIBLE);
            countView.setText(bannerDescribe);
        } else {  // match in progress
            // The icon shows when there are unread messages or the match page has not been opened
            // yet.
            matchIcon.setVisibility(unReadMatchMsgCount > 0 || !MatchApi.isOpenedMatch() ? VISIBLE : INVISIBLE);
            countView.setVisibility(VISIBLE);

            // The tag holds the last count written to the text, so the same count is not formatted
            // again. With 3 rendered and 3 again, the method returns early.
            Integer tagCount = (Integer) countView.getTag();
            if (tagCount != null && tagCount == unReadMatchMsgCount) {
                return;
            }
            countView.setTag(unReadMatchMsgCount);
            // The unread count is formatted into the message text using the default locale.
            countView.setText(String.format(Locale.getDefault(), "有%d条新消息", unReadMatchMsgCount));
            return;
        }

        // Leaving the in-progress state clears the tag. If the match is live again with the same
        // count, the text is rewritten instead of keeping the description.
        countView.setTag(null);
    }

    // region Life Cycle

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        MessageDao.registerListener(msgCountListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        MessageDao.unregisterListener(msgCountListener);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    // endregion

    public void setBannerDescribe(String bannerDescribe) {
        // Stored only; the banner shows the new text at the next refreshByTime call.
        this.bannerDescribe = bannerDescribe;
    }

    public void setBannerTitle(String bannerTitle) {
        // Null or empty titles fall back to the default title resource.
        if (TextUtils.isEmpty(bannerTitle)) {
            titleView.setText(R.string.match_default_title);
        } else {
            titleView.setText(bannerTitle);
        }
    }
}
