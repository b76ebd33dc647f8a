/*
 * Hosts the app's three main tabs as fragments in one container and switches between them. The
 * starting tab comes from the launching intent and is kept in the static CUR_TAB. onClick updates
 * CUR_TAB, and changeTab applies it by checking the matching tab view, showing that tab's fragment
 * and hiding the other two. All three fragments are created up front but are added to the
 * container only when first shown. A message listener keeps the new-message dot in step with
 * unread counts, and a touch listener turns a quick second tap on the U tab into a data refresh.
 */
package me.jaldavan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.api.MsgApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.db.BaseMessageListener;
import me.jaldavan.db.MsgManager;
import me.jaldavan.fragment.BaseFragment;
import me.jaldavan.fragment.MFragment;
import me.jaldavan.fragment.MsgFragment;
import me.jaldavan.fragment.UFragment;
import me.jaldavan.service.PushNotificationManager;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.CheckedTextView;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private CheckedTextView tabM;
    private CheckedTextView tabU;
    private CheckedTextView tabMsg;
    private View ivNewMsg;
    // 当前界面
    public static int CUR_TAB = 0;
    /**
     * Fragments already added to R.id.content_frame. showFragment adds a fragment only if it is
     * missing here, so each fragment is added once and afterwards only shown or hidden.
     */
    List<Fragment> fragments = new ArrayList<>();
    private BaseFragment mFragment;
    private BaseFragment uFragment;
    private BaseFragment msgFragment;
    FragmentManager fragmentManager;
    MsgApi msgApi;
    private BaseMessageListener unreadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        fragmentManager = getFragmentManager();
        // Index 0 is the U tab, 1 the message tab and 2 the M tab. The value is applied only
        // later, in onWindowVisible.
        CUR_TAB = getIntent().getIntExtra("initFragmentIndex", 0);
        msgApi = new MsgApi(this);
        // Runs before setContentView and initLayout, so all three fragment fields are set before
        // any tab switch or status-bar callback uses them.
        initFragment();

        setContentView(R.layout.activity_main);
        initLayout();

        MsgManager.addListener(unreadListener = new BaseMessageListener() {
            @Override
            public void onUnreadCountChange() {
                super.onUnreadCountChange();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dot shows the sum of unread system messages, hearts, visits and chat
                        // messages. Any total above zero makes it visible.
                        int count = MsgApi.getUnreadSystemMsgCount() + MsgApi.getUnreadHeartCount() + MsgApi.getUnreadVisitCount() + MsgManager.getUnreadMessageCount();
                        ivNewMsg.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });

        PushNotificationManager.getInstanse().clearNotice();
    }

    private void initFragment() {
        uFragment = new UFragment();
        mFragment = new MFragment();
        msgFragment = new MsgFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run on every resume, so the counts are fetched again each time the
        // activity returns to the front.
        msgApi.getAllUnreadNoticeCount().exec();
        msgApi.getUnreadMessages().exec();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in onCreate, so a destroyed activity is no longer called back.
        MsgManager.removeListener(unreadListener);
        super.onDestroy();
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        changeTab(CUR_TAB);
        ViewUtils.checkVersionUpdate(mContext, false);
    }

    private void initLayout() {
        ivNewMsg = findViewById(R.id.iv_new_msg);
        tabM = (CheckedTextView) findViewById(R.id.tab_m);
        tabU = (CheckedTextView) findViewById(R.id.tab_u);
        tabMsg = (CheckedTextView) findViewById(R.id.tab_msg);
        tabM.setOnClickListener(this);
        tabU.setOnClickListener(this);
        tabMsg.setOnClickListener(this);

        tabU.setOnTouchListener(new View.OnTouchListener() {
            private long downtime;

            // 判断用户连续点击该组件的时长，如果小于300ms就算双击事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (downtime == 0) {
                            downtime = System.currentTimeMillis();
                        } else {
                            // 双击事件
                            long interval = System.currentTimeMillis() - downtime;
                            // Example: a down at 1000 ms and another at 1200 ms give an interval
                            // of 200, so downtime resets to 0 and doubleTap runs. A gap of 300 or
                            // more, or one that is not positive, restarts the timing from the new
                            // tap.
                            if (interval > 0 && interval < 300) {
                                downtime = 0;
                                doubleTap();
                            } else {
                                downtime = System.currentTimeMillis();
                            }
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the normal click still reaches
                // onClick.
                return false;
            }
        });
    }

    private void doubleTap() {
        // canDoubleTap is true only when the last click on the U tab came while that tab was
        // already current. A double tap made while switching here from another tab therefore does
        // not refresh.
        if (CUR_TAB == 0 && canDoubleTap && uFragment != null) {
            ((UFragment) uFragment).refreshData();
        }
    }

    boolean canDoubleTap;

    @Override
    public void onClick(View v) {
        canDoubleTap = false;
        switch (v.getId()) {
            case R.id.tab_u:
                if (CUR_TAB == 0) {
                    canDoubleTap = true;
                }
                CUR_TAB = 0;
                changeTab(CUR_TAB);
                break;
            case R.id.tab_msg:
                CUR_TAB = 1;
                changeTab(CUR_TAB);
                break;
            case R.id.tab_m:
                // Without a login the M tab is not selected: CUR_TAB keeps its old value and the
                // login screen opens.
                if (UserApi.isLogin()) {
                    CUR_TAB = 2;
                    changeTab(CUR_TAB);
                } else {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
                break;
        }
    }

    private void changeTab(int curTab) {
        tabU.setChecked(curTab == 0 ? true : false);
        tabMsg.setChecked(curTab == 1 ? true : false);
        tabM.setChecked(curTab == 2 ? true : false);

        if (curTab == 0) {
            showFragment(uFragment);
            hideFragment(msgFragment);
            hideFragment(mFragment);
        } else if (curTab == 1) {
            showFragment(msgFragment);
            hideFragment(uFragment);
            hideFragment(mFragment);
        } else if (curTab == 2) {
            showFragment(mFragment);
            hideFragment(uFragment);
            hideFragment(msgFragment);
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE); //切换动画
        if (fragments.contains(fragment)) {
            ft.show(fragment);  //之前添加过
        } else {
            // On the first show of this fragment it is added and recorded, so later calls take the
            // show branch.
            ft.add(R.id.content_frame, fragment);  // 添加到Fragment管理器
            fragments.add(fragment);
        }
        // Allows the commit after the activity's state is saved, so a switch from a click or
        // onWindowVisible does not throw. The change can then be lost if the activity is restored.
        ft.commitAllowingStateLoss();
        ((BaseFragment) fragment).show();
    }

    private void hideFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  //切换动画
        // A fragment that was never added is left alone, and an empty transaction is committed.
        if (fragments.contains(fragment)) {
            ft.hide(fragment);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Passes the status bar height to every fragment, whether or not it has been added yet.
        uFragment.setTransparentStatusBar(statusBarH);
        mFragment.setTransparentStatusBar(statusBarH);
        msgFragment.setTransparentStatusBar(statusBarH);
    }
}
