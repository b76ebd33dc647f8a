/*
 * The tab host (joined from activity.MainActivity): five tab fragments in one container, in the
 * order the callers' indexes use: 0 users, 1 categories, 2 community, 3 messages, 4 mine.
 * Switching tabs shows one fragment and hides the others. The selected tab is kept in the static
 * currentIndex, which is first read from the "initFragmentIndex" extra. A message listener
 * registered in onCreate and removed in onDestroy keeps the new-message badge in step with the
 * unread counts, and every resume fetches the unread messages and reminders.
 */
package me.jaldavan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.data.db.base.MessageListener;
import me.jaldavan.data.db.base.MessageListenerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.fragment.CategoryFragment;
import me.jaldavan.ui.fragment.CommunityFragment;
import me.jaldavan.ui.fragment.MessageFragment;
import me.jaldavan.ui.fragment.MineFragment;
import me.jaldavan.ui.fragment.UserFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.gift.GiftManager;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /** 当前主界面屏幕Tab位置 */
    public static int currentIndex;

    private static final int[] TAB_IDS = {R.id.tab_u, R.id.tab_category, R.id.tab_community,
            R.id.tab_msg, R.id.tab_m};

    /**
     * Time of the last tab switch, used to drop the animation when tabs switch within 300 ms of
     * each other.
     */
    private long lastTime = 0;
    private final Fragment[] fragments = new Fragment[TAB_IDS.length];
    private View tabBar;
    private TextView newMsgView;

    private final MessageListener messageListener = new MessageListenerAdapter() {
        @Override
        public void onUnreadCountChanged(int unreadCount) {
            refreshUnreadBadge();
        }

        @Override
        public void onListChanged() {
            refreshUnreadBadge();
        }

        @Override
        public void onDataChanged() {
            refreshUnreadBadge();
        }
    };

    /**
     * Brings the tab host to the front on the given tab; with finishCaller the calling screen
     * closes.
     */
    public static void startWithIndex(Activity activity, int index, boolean finishCaller) {
        currentIndex = index;
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("initFragmentIndex", index);
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_tabs;
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    protected EnterSource getDefaultSource() {
        return EnterSource.FROM_MAIN;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        currentIndex = getIntent().getIntExtra("initFragmentIndex", currentIndex);
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fragments.length; i++) {
            // Fragments restored after a process death are found again by their tags.
            fragments[i] = fm.findFragmentByTag(tagOf(i));
        }
        tabBar = findViewById(R.id.layout_tabs);
        newMsgView = (TextView) findViewById(R.id.iv_new_msg);
        setClickListeners(this, TAB_IDS);
        MessageDao.registerListener(messageListener);
        // The gift list that the chat and profile gift panels show.
        GiftManager.getInstance().loadGifts();
        switchToPage(currentIndex, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        switchToPage(intent.getIntExtra("initFragmentIndex", currentIndex), false);
    }

    /**
     * The tabs open pickers and pages through this activity; their results go back to the tabs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : fragments) {
            // codes above 0xffff are a fragment's own, which super has handed back already
            if (fragment != null && fragment.isAdded() && (requestCode >> 16) == 0) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnreadBadge();
        // 未读数
        MessageApi api = new MessageApi(activity);
        runTask(api.getUnreadChatMessageList(false));
        runTask(api.getUnreadRemind());
    }

    private void runTask(ApiTask task) {
        ApiTask request = task.startWithListener(new DefaultTaskListener() {
            @Override
            public void onFinish(ApiTask apiTask) {
                super.onFinish(apiTask);
                requestTasks.remove(apiTask);
            }
        });
        requestTasks.add(request);
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                // A repeat tap on the shown tab goes to its fragment (the community tab opens
                // its publish panel, the user tab passes it to its page).
                if (i == currentIndex && fragments[i] instanceof ItemScrollListener) {
                    ((ItemScrollListener) fragments[i]).onItemScrolled(v, 0);
                    return;
                }
                switchToPage(i, true);
                return;
            }
        }
    }

    private static String tagOf(int index) {
        return "main_tab_" + index;
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 1:
                return new CategoryFragment();
            case 2:
                return new CommunityFragment();
            case 3:
                return new MessageFragment();
            case 4:
                return new MineFragment();
            default:
                return new UserFragment();
        }
    }

    /**
     * 切换Tab
     */
    public void switchToPage(int index, boolean hasAnim) {
        if (index < 0 || index >= fragments.length) {
            index = 0;
        }
        if (System.currentTimeMillis() - lastTime < 300) {
            hasAnim = false;
        }
        lastTime = System.currentTimeMillis();
        currentIndex = index;
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = findViewById(TAB_IDS[i]);
            if (tab instanceof Checkable) {
                ((Checkable) tab).setChecked(i == index);
            }
            if (tab != null) {
                tab.setSelected(i == index);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (hasAnim) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // A fragment's first show adds it to the container; later shows only unhide it.
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                if (fragments[i] == null) {
                    fragments[i] = createFragment(i);
                    transaction.add(R.id.base_fragment, fragments[i], tagOf(i));
                } else {
                    transaction.show(fragments[i]);
                }
            } else if (fragments[i] != null && fragments[i].isAdded()) {
                transaction.hide(fragments[i]);
            }
        }
        // commitAllowingStateLoss lets a switch happen after state was saved, where commit would
        // throw.
        transaction.commitAllowingStateLoss();
        for (int i = 0; i < fragments.length; i++) {
            // The fragments load their data lazily when they become the visible tab.
            if (fragments[i] != null) {
                fragments[i].setUserVisibleHint(i == index);
            }
        }
    }

    /**
     * Shows or hides the tab bar, e.g. while a full-height panel is open over the user list.
     */
    public void animateTabs(boolean show) {
        if (tabBar == null) {
            return;
        }
        tabBar.animate().cancel();
        if (show) {
            tabBar.setVisibility(View.VISIBLE);
            tabBar.animate().translationY(0).setDuration(200).start();
        } else {
            tabBar.animate().translationY(tabBar.getHeight()).setDuration(200)
                    .withEndAction(() -> tabBar.setVisibility(View.GONE)).start();
        }
    }

    private void refreshUnreadBadge() {
        // Counted off the main thread, shown on it: chat unread plus the heart and system
        // reminders.
        ThreadUtils.runInBackground(() -> {
            int count = MessageDao.countUnreadExcluding(null)
                    + MessageApi.getUnreadHeartMsgCount() + MessageApi.getUnreadSystemMsgCount();
            ThreadUtils.runOnMainThread(() -> {
                if (newMsgView != null && !isDestroyed()) {
                    newMsgView.setText(StringUtils.formatNoticeUnreadCount(count));
                    newMsgView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        App.getInstance().setTopActivity(null);
        // Pairs with registerListener in initData, so the listener stops touching this activity's
        // views.
        MessageDao.unregisterListener(messageListener);
        super.onDestroy();
    }
}
