/*
 * Shows the users of one category as swipeable ViewPager cards, with a heart button and a talk
 * button that follow the current card. Users are first read from a cache entry keyed by category
 * and account, then fetched from ClassApi and merged in. Only one user request runs at a time, and
 * the refreshing flag blocks automatic loads once a page brings nothing new. Swiping fades and
 * shifts the buttons and rebinds the heart views to whichever card is more visible. Heart toggles
 * are applied locally, broadcast as HeartEvent and sent to the server, and on destroy the users
 * past the furthest card reached are cached for the next visit.
 */
package me.jaldavan.ui.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.ClassApi;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.discover.CarefullyCategoryBean;
import me.jaldavan.model.event.HeartEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.adapter.CategoryUserAdapter;
import me.jaldavan.ui.adapter.base.ViewPagerItemAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.ScrollNumberView;
import me.jaldavan.widget.check.CheckStateView;
import me.jaldavan.widget.dialog.TipListDialog;
import me.jaldavan.widget.horizontalrefresh.HorizontalRefreshLayout;
import me.jaldavan.widget.horizontalrefresh.PagerRefreshFooter;
import me.jaldavan.widget.horizontalrefresh.RefreshListener;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CarefullyUserListActivitiy extends BaseActivity implements View.OnClickListener, ViewPagerItemAdapter.OnItemClickListener {

    private HorizontalRefreshLayout refreshLayout;
    /**
     * Despite its name this is the load-more footer added to refreshLayout; its wait, no-more and
     * network-error states mirror how the last load went.
     */
    private PagerRefreshFooter refreshHeader;
    private ViewPager viewPager;

    private CategoryUserAdapter adapter;
    /**
     * Passed to CategoryUserAdapter, and each change to it here is followed by
     * adapter.notifyDataSetChanged.
     */
    private final List<User> users = new ArrayList<>();

    private CommonStatusView stateView;
    private CheckStateView heartCheckView;
    private ScrollNumberView heartCountView;

    private View talkButton, heartButton;

    /**
     * The user-list task in flight, or null; loadUsers starts nothing while it is running, and its
     * onFinish sets it back to null.
     */
    ApiTask userRequest;
    /**
     * currentPosition is the selected card; maxPosition is the furthest card ever selected, and
     * cacheUsers keeps only the users after it.
     */
    private int maxPosition, currentPosition;

    /**
     * Set true by setNoMoreData so that automatic loads (refresh false) stop after a page added
     * nothing; finishLoad clears it, so an explicit load that completes turns them back on.
     */
    private boolean refreshing;

    /**
     * Returns null for a negative index or one at or past the list size, so callers may pass a
     * position that is no longer valid.
     */
    @Nullable
    private User getUser(int position) {
        return position < 0 || position >= users.size() ? null : users.get(position);
    }

    private void updateByOffset(float offset, int position, int positionNext) {
        // Maps swipe progress to a fade that bottoms out halfway: offset 0 gives scale 1, 0.25
        // gives 0.5, 0.5 gives 0, 0.75 gives 0.5 and 1 gives 1 again.
        float scale = offset < 0.5f ? (1f - offset * 2) : ((offset - 0.5f) * 2);
        // Before the halfway point the buttons belong to the current card and after it to the
        // next, so the heart state switches while the buttons are invisible.
        int stayPosition = offset < 0.5f ? position : positionNext;

        heartButton.setAlpha(scale);
        talkButton.setAlpha(scale);

        // The buttons slide down as they fade: at scale 0.5 they sit 5dp lower, at scale 0 a full
        // 10dp, converted to pixels.
        final float translationOffset = DensityUtils.dpToPx(10.0F) * (1f - scale);
        talkButton.setTranslationY(translationOffset);
        heartButton.setTranslationY(translationOffset);

        // The heart button's tag remembers which position's heart state is on screen, so the views
        // are rebound only when stayPosition changes, not on every scroll frame.
        Integer i = (Integer) heartButton.getTag();
        if (i == null || i != stayPosition) {
            User user = users.get(stayPosition);
            heartButton.setTag(stayPosition);

            updateHeartViews(user);
        }
    }

    /**
     * Heart states 1 and 3 display as hearted; both views are set without animation because this
     * runs during swipes and rebinding.
     */
    private void updateHeartViews(User user) {
        final int state = user.getHeartState();
        final int count = user.getHeartCount();
        heartCheckView.setCheckedAnimated(state == 1 || state == 3, false);
        heartCountView.setNumber(count, false);
    }

    private int categoryId;

    private ClassApi helper;

    /**
     * Passes the category as the EXTRA_DATA parcelable that shouldAbortCreate requires, then plays
     * the slide-in-from-right transition.
     */
    public static void start(BaseActivity activity, CarefullyCategoryBean model) {
        Intent intent = new Intent(activity, CarefullyUserListActivitiy.class);
        intent.putExtra("EXTRA_DATA", model);
        activity.startActivity(intent);

        activity.enterFromRight();
    }

    private void loadUsers(boolean refresh) {
        // Automatic loads stop once the last page was reached, and no mode starts a second request
        // while userRequest runs.
        if (!refresh && refreshing) {
            return;
        }
        if (userRequest != null && userRequest.isRunning()) {
            return;
        }

        // The full-screen loading state is only used for an empty list; with cards already shown
        // only the footer changes.
        if (users.size() == 0) {
            stateView.showLoading();
        } else {
            refreshHeader.showWait();
        }
        requestUsers();
    }

    private void onRetryClick(View v) {
        loadUsers(true);
    }

    /**
     * Opens the tapped user's profile; with a view on Lollipop or later it animates the card's
     * photo as a shared element and marks this in the intent, otherwise it starts plainly with the
     * slide-from-right animation. SINGLE_TOP keeps an already-top profile screen from being
     * launched again on top of itself.
     */
    private void openUserCenter(View v, int position) {
        User user = getUser(position);
        if (user == null) {
            return;
        }

        Intent intent = new Intent(activity, OthersCenterActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("isrefresh", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (v == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent);
            enterFromRight();
        } else {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                    activity, Pair.create(v.findViewById(R.id.iv_photo), activity.getString(R.string.transition_photo)));

            intent.putExtra("KEY_HAS_SHARE_ELEMENT", true);
            startActivity(intent, options.toBundle());
        }
    }

    /**
     * Every load path ends here: the status view gets the list size and error flag, the footer
     * shows a network error or returns to wait, and refreshing is cleared.
     */
    private void finishLoad(boolean error) {
        stateView.updateState(users.size(), error);
        if (error) {
            refreshHeader.showNetworkError();
        } else {
            refreshHeader.showWait();
        }
        refreshing = false;
    }

    /**
     * Runs at the end of initData after the adapter exists; content shows at once when the cache
     * had users, otherwise the loading state stays until requestUsers answers.
     */
    private void loadCachedUsers() {
        List<User> myUsers = CacheManager.getInstance().getList(getCacheKey(), User.class);
        if (myUsers != null) {
            users.addAll(myUsers);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (users.size() == 0) {
            stateView.showLoading();
        } else {
            stateView.showContent();
        }
    }

    private void setNoMoreData() {
        // Must run after finishLoad, which would otherwise clear the refreshing flag set here.
        refreshHeader.showNoMore();

        // disable pull to load more
        refreshing = true;
    }

    private void requestUsers() {
        // The task is kept in userRequest for the running check and registered with addRequest;
        // onFinish undoes both.
        userRequest = helper.getUserList(categoryId).startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                // This local list shadows the field; the shown list is reached through
                // CarefullyUserListActivitiy.this.users. A null list ends the load as a success
                // with nothing added.
                List<User> users = result.getParcelableList("data");
                if (users == null) {
                    finishLoad(false);
                    return;
                }

                boolean unloadableExists = false;
                // Walks backwards so that removing an entry doesn't shift the indexes still to be
                // visited; users whose image URL state isn't 1 are dropped and noted in
                // unloadableExists.
                for (int i = users.size() - 1; i >= 0; i--) {
                    User user = users.get(i);
                    if (user.getImgUrlState() != 1) {
                        unloadableExists = true;
                        users.remove(user);
                    }
                }

                // The returned count of added users feeds the last-page check below; whether the
                // shown list was empty before the merge is passed as the third argument.
                int addCount = UserDataUtils.mergeList(CarefullyUserListActivitiy.this.users, users, CarefullyUserListActivitiy.this.users.isEmpty(), null);
                adapter.notifyDataSetChanged();

                // Treated as the last page when nothing new was added and no user was filtered out;
                // any page that added users or had unloadable ones keeps loading enabled.
                if (unloadableExists || addCount != 0) {
                    finishLoad(false);
                } else {
                    finishLoad(false);
                    setNoMoreData();
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean showToast) {
                // Always asks the base listener to show the toast, whatever showToast says, then
                // ends the load in the error state.
                super.onFailure(result, true);
                finishLoad(true);
            }

            @Override
            public void onFinish(ApiTask request) {
                // Runs after success or failure; setting userRequest to null lets loadUsers start
                // the next request.
                super.onFinish(request);
                removeRequest(request);
                userRequest = null;
            }

        });
        addRequest(userRequest);
    }

    /**
     * Keeps only the cards never reached: with 10 users and maxPosition 4, pos is 5 and users 5 to
     * 9 are stored; with maxPosition 8, pos 9 reaches size minus 1 and the entry is removed
     * instead. An empty list leaves the cache untouched.
     */
    private void cacheUsers() {
        if (!users.isEmpty()) {
            int pos = maxPosition + 1;
            if (pos >= users.size() - 1) {
                CacheManager.getInstance().remove(getCacheKey());
            } else {
                CacheManager.getInstance().putObject(getCacheKey(), users.subList(pos, users.size()));
            }
        }
    }

    @Nullable
    private User getCurrentUser() {
        return getUser(currentPosition);
    }

    @NonNull
    private String getCacheKey() {
        return "CarefullyUserList" + categoryId + UserSession.getUid();
    }

    /**
     * Asks the server whether the current card's user can be chatted with; if so ChatActivity
     * opens, otherwise a TipListDialog is built from the response's title, tips and maxTimes.
     */
    private void onTalkClick() {
        final User user = getCurrentUser();
        if (user == null) {
            return;
        }

        MessageApi api = new MessageApi(this);
        ApiTask request = api.checkCanChat(user.getUid()).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                if (result.getBooleanWithDefault("canChat", false)) {
                    // go to chat page
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("user", user);
                    activity.startActivity(intent);

                    activity.enterFromRight();
                } else {
                    List<String> tips = result.getStringList("tips");
                    String title = result.getString("title");
                    int maxTimes = result.getInt("maxTimes");
                    // An empty title falls back to a string formatted with maxTimes, and a missing
                    // or empty tips list to one default line.
                    if (TextUtils.isEmpty(title)) {
                        title = activity.getString(R.string.dialog_chat_times_limit_sub_text, "" + maxTimes);
                    }
                    if (tips == null || tips.isEmpty()) {
                        tips = new ArrayList<>();
                        tips.add(activity.getString(R.string.dialog_chat_times_limit_text));
                    }

                    new TipListDialog(activity, title, tips).show();
                }
            }

            @Override
            public void onFinish(ApiTask request) {
                super.onFinish(request);
                removeRequest(request);
            }
        });
        addRequest(request);
    }

    /**
     * Requires a current user and a connection; the local state and views change before the server
     * is called, and the request's listener only unregisters the task.
     */
    private void onHeartClick() {
        User user = getCurrentUser();
        if (user == null) {
            return;
        }

        if (!NetworkUtils.isConnected(activity)) {
            ToastManager.showErrorRes(R.string.str_net_error);
            return;
        }

        CheckStateView view = (CheckStateView) findView(R.id.check_heart);
        int count = user.getHeartCount();
        int state = user.getHeartState();

        // change local data
        switch (state) {
            // States pair up as 0 with 1 and 2 with 3, and 1 and 3 are hearted, so entering a
            // hearted state adds one and leaving it subtracts one; any other state, 0 included,
            // becomes 1.
            case 1:
                user.setHeartState(0);
                count--;
                break;
            case 2:
                user.setHeartState(3);
                count++;
                break;
            case 3:
                user.setHeartState(2);
                count--;
                break;
            default:
                user.setHeartState(1);
                count++;
                break;
        }
        user.setHeartCount(count);

        // Reads the stored values back so the views and the event show exactly what the user now
        // holds.
        state = user.getHeartState();
        count = user.getHeartCount();
        // update local views
        view.setCheckedAnimated(state == 1 || state == 3, true);
        ((ScrollNumberView) findView(R.id.tv_heart_count)).setNumber(count, true);

        // notify other pages
        EventBus.getDefault().post(new HeartEvent(state, count, user.getUid(), this.getClass().getName()));

        // view.isChecked() already reflects the state set above, so the request turns the heart on
        // or off to match.
        UserApi api = new UserApi(this);
        ApiTask request = api.setHeart(user.getUid(), view.isChecked(), false).startWithListener(new DefaultTaskListener() {
            @Override
            public void onFinish(ApiTask request) {
                super.onFinish(request);
                removeRequest(request);
            }

        });
        addRequest(request);
    }

    private void reloadUsers() {
        loadUsers(false);
    }

    @Override
    public void onItemClick(View v, int position) {
        // Briefly disables the card so a double tap doesn't open the profile twice.
        ViewUtils.disableClickTemporarily(v);
        openUserCenter(v, position);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Without the category parcelable this returns true; otherwise it sets categoryId and the
        // ClassApi that requestUsers needs before deferring to the base check.
        final CarefullyCategoryBean model = getIntent().getParcelableExtra("EXTRA_DATA");
        if (model == null) {
            return true;
        }

        categoryId = model.getId();
        helper = new ClassApi(this);

        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_carefully_list;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        refreshLayout = (HorizontalRefreshLayout) findViewById(R.id.layout_refresh);
        refreshLayout.setRefreshMode(0);

        refreshHeader = new PagerRefreshFooter(this);
        refreshLayout.addRefreshView(refreshHeader, 1);
        refreshLayout.setRefreshCallback(new RefreshListener() {
            @Override
            public void onRefresh() {
            }

            // The pull is released at once and loadUsers sets the footer state; passing true
            // ignores the no-more-data block, so pulling always tries again.
            @Override
            public void onLoadMore() {
                refreshLayout.finishRefreshing();
                loadUsers(true);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                super.onPageScrolled(position, offset, offsetPixels);

                // On the last card there is no next one, so offset 1 with the card as positionNext
                // keeps the buttons fully shown for it.
                int positionNext = position + 1;
                if (positionNext >= users.size()) {
                    updateByOffset(1f, position - 1, position);
                    return;
                }
                updateByOffset(offset, position, positionNext);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                currentPosition = position;
                maxPosition = Math.max(maxPosition, currentPosition);

                // Prefetches when the selected card is among the last three, but only past the
                // third card: with 10 users, selecting 7, 8 or 9 loads; onFirstFocus covers short
                // lists.
                if (position > 2 && position >= users.size() - 3) {
                    loadUsers(false);
                }
            }

        });

        adapter = new CategoryUserAdapter(viewPager, users);
        adapter.setOnItemClickListener(this);

        viewPager.setAdapter(adapter);
        // A negative margin lets neighbouring cards overlap by 45dp, and two pages on each side
        // stay attached.
        viewPager.setPageMargin(-DensityUtils.dpToPx(45.0F));
        viewPager.setOffscreenPageLimit(2);

        stateView = (CommonStatusView) findViewById(R.id.state_view);
        stateView.setEmptyContent("暂无数据", null, R.drawable.ic_status_empty_white);
        stateView.setErrorContent(getString(R.string.status_error),
                getString(R.string.status_error_subtitle), R.drawable.ic_status_error_white);
        stateView.setNetworkErrorContent(getString(R.string.status_no_network),
                getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_white);
        // Retry is an explicit load, so it ignores the no-more-data block.
        stateView.setOnRetryClickListener(this::onRetryClick);

        heartCheckView = (CheckStateView) findViewById(R.id.check_heart);
        heartCountView = (ScrollNumberView) findViewById(R.id.tv_heart_count);

        talkButton = findViewById(R.id.btn_talk);
        heartButton = findViewById(R.id.btn_heart);

        setClickListeners(this, new int[]{R.id.btn_talk, R.id.btn_heart});

        // Cached users go in last, once the adapter and status view exist.
        loadCachedUsers();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // With fewer than 4 users a fetch is posted to the main thread after 100 ms; it uses the
        // automatic mode.
        if (users.size() < 4) {
            ThreadUtils.runOnMainThread(this::reloadUsers, 100L);
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);

        switch (v.getId()) {
            case R.id.btn_talk:
                onTalkClick();
                break;
            case R.id.btn_heart:
                onHeartClick();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Saves the cards not yet reached before the base teardown.
        cacheUsers();
        super.onDestroy();
    }

    @Subscribe
    public void onHearEvent(HeartEvent event) {
        if (event == null) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        if (this.getClass().getName().equals(event.getTag())) {
            return;
        }

        // find the user
        for (int i = 0, s = users.size(); i < s; i++) {
            User user = users.get(i);
            if (event.getUid().equals(user.getUid())) {
                // update list
                user.setHeartState(event.getHeartState());
                user.setHeartCount(event.getValue());

                // update view
                if (i == viewPager.getCurrentItem()) {
                    updateHeartViews(user);
                }

                break;
            }
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

}
