/*
 * Hosts three tab fragments (UFragment, MsgFragment, MFragment) in one container. Switching tabs
 * shows one fragment and hides the other two, each in its own committed transaction. The selected
 * tab is kept in the static CUR_TAB, which is first read from the "initFragmentIndex" extra. A
 * listener registered in onCreate and removed in onDestroy keeps the new-message badge in step
 * with unread counts. A quick second tap on the U tab refreshes its data.
 */
package me.jaldavan.activity;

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

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.db.BaseMessageListener;
import me.jaldavan.db.MsgManager;
import me.jaldavan.fragment.BaseFragment;
import me.jaldavan.fragment.MFragment;
import me.jaldavan.fragment.MsgFragment;
import me.jaldavan.fragment.UFragment;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.service.PushNotificationManager;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.CheckedTextView;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	/** 当前主界面屏幕Tab位置 */
	public static int CUR_TAB;
	/**
	 * Time of the last changeTab call, used to drop the animation when tabs switch within 300 ms
	 * of each other.
	 */
	long lastTime = 0;
	FragmentManager fragmentManager;
	/**
	 * Fragments this activity instance has added to the container; one not listed here is added
	 * rather than shown, and hideFragment skips it.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * True only when the U tab was tapped while already selected, so a fast double tap coming from
	 * another tab just switches tabs.
	 */
	boolean canDoubleTap;

	MsgApi msgApi;
	private View ivNewMsg;
	private CheckedTextView tabM, tabU, tabMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTransparentStatusBarVersion(Build.VERSION_CODES.M);
		fragmentManager = getFragmentManager();
		CUR_TAB = getIntent().getIntExtra("initFragmentIndex", 0);
		msgApi = new MsgApi(this);
		// Fragments must exist before anything shows them, and initLayout must bind the tab views
		// before changeTab sets their checked state.
		initFragment(savedInstanceState);
		setContentView(R.layout.m_activity);
		initLayout();
		MsgManager.addListener(mBaseMessageListener);
		PushNotificationManager.getInstanse().clearNotice();
		changeTab(CUR_TAB, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeTab(CUR_TAB, false);
	}

	private BaseFragment uFragment, mFragment, msgFragment;

	private void initFragment(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			// Keys match those written in onSaveInstanceState; a fragment that was not added at
			// save time comes back null and is recreated below.
			uFragment = (UFragment) getFragmentManager().getFragment(savedInstanceState, UFragment.class.getName());
			mFragment = (MFragment) getFragmentManager().getFragment(savedInstanceState, MFragment.class.getName());
			msgFragment = (MsgFragment) getFragmentManager().getFragment(savedInstanceState,
					MsgFragment.class.getName());
		}

		if (null == uFragment) {
			uFragment = new UFragment();
		}

		if (null == mFragment) {
			mFragment = new MFragment();
		}

		if (null == msgFragment) {
			msgFragment = new MsgFragment();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != uFragment && uFragment.isAdded()) {
			getFragmentManager().putFragment(outState, UFragment.class.getName(), uFragment);
		}
		if (null != mFragment && mFragment.isAdded()) {
			getFragmentManager().putFragment(outState, MFragment.class.getName(), mFragment);
		}
		if (null != msgFragment && msgFragment.isAdded()) {
			getFragmentManager().putFragment(outState, MsgFragment.class.getName(), msgFragment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 未读数
		 */
		msgApi.getAllUnreadNoticeCount().exec();
		msgApi.getUnreadMessages().exec();
	}

	@Override
	protected void onWindowVisible() {
		super.onWindowVisible();
		/* 检查新版本 */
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

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is timed, and downtime 0 means no pending first tap. Example:
				// downs at t=1000 and t=1200 differ by 200, inside the 0–300 ms window, so
				// doubleTap fires and downtime resets to 0; a gap of 400 starts a new window at
				// the second down.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (downtime == 0) {
						downtime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - downtime > 0
							&& System.currentTimeMillis() - downtime < 300) {
						downtime = 0;
						doubleTap();
					} else {
						downtime = System.currentTimeMillis();
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the click still reaches onClick.
				return false;
			}
		});
	}

	private void doubleTap() {
		// canDoubleTap was set by the first tap's onClick, which runs on touch up before the
		// second ACTION_DOWN, so refreshData runs only for a double tap on the tab already shown.
		if (CUR_TAB == 0 && canDoubleTap && null != uFragment) {
			((UFragment) uFragment).refreshData();
		}
	}

	@Override
	public void onClick(View v) {
		ViewUtils.preventMultipleClicks(v);
		canDoubleTap = false;
		switch (v.getId()) {
		case R.id.tab_u:
			if (CUR_TAB == 0) {
				canDoubleTap = true;
			}
			CUR_TAB = 0;
			changeTab(CUR_TAB, true);
			break;
		case R.id.tab_msg:
			CUR_TAB = 1;
			changeTab(CUR_TAB, true);
			break;
		case R.id.tab_m:
			// Without a login the current tab stays and LoginActivity opens instead.
			if (UserApi.isLogin()) {
				CUR_TAB = 2;
				changeTab(CUR_TAB, true);
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		}
	}

	/**
	 * 切换Tab
	 * 
	 * @param curTab
	 *            当前Tab
	 */
	private void changeTab(int curTab, boolean hasAnim) {
		// By precedence this is (hasAnim and under 300 ms since the last switch) or fewer than
		// three fragments added, so rapid switches and those before every tab is added fall back
		// to the other animation pair.
		if ((hasAnim) && (System.currentTimeMillis() - lastTime < 300) || fragments.size() < 3) {
			hasAnim = false;
		}
		lastTime = System.currentTimeMillis();
		tabU.setChecked(curTab == 0);
		tabMsg.setChecked(curTab == 1);
		tabM.setChecked(curTab == 2);
		if (curTab == 0) {
			showFragment(uFragment, hasAnim);
			hideFragment(msgFragment, hasAnim);
			hideFragment(mFragment, hasAnim);
		} else if (curTab == 1) {
			showFragment(msgFragment, hasAnim);
			hideFragment(uFragment, hasAnim);
			hideFragment(mFragment, hasAnim);
		} else if (curTab == 2) {
			showFragment(mFragment, hasAnim);
			hideFragment(uFragment, hasAnim);
			hideFragment(msgFragment, hasAnim);
		}

	}

	/**
	 * 显示Fragment
	 */
	private void showFragment(Fragment fragment, boolean hasAnim) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// hasAnim only picks between the two custom animation pairs; the false branch still sets
		// one.
		if (hasAnim) {
			transaction.setCustomAnimations(R.anim.tab_anim_in_left, R.anim.tab_anim_out_right);
		} else {
			transaction.setCustomAnimations(R.anim.tab_anim_in_right, R.anim.tab_anim_out_left);
		}
		// A fragment's first show adds it to base_fragment and records it; later shows only unhide
		// it.
		if (fragments.contains(fragment)) {
			transaction.show(fragment);
		} else {
			transaction.add(R.id.base_fragment, fragment);
			fragments.add(fragment);
		}
		// commitAllowingStateLoss lets a switch happen after state was saved, where commit would
		// throw.
		transaction.commitAllowingStateLoss();
		((BaseFragment) fragment).show();
	}

	/**
	 * 隐藏Fragment
	 */
	private void hideFragment(Fragment fragment, boolean hasAnim) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (hasAnim) {
			transaction.setCustomAnimations(R.anim.tab_anim_in_left, R.anim.tab_anim_out_right);
		} else {
			transaction.setCustomAnimations(R.anim.tab_anim_in_right, R.anim.tab_anim_out_left);
		}
		if (fragments.contains(fragment)) {
			transaction.hide(fragment);
		}
		transaction.commitAllowingStateLoss();
	}

	@Override
	protected void transparentStatusBar(int statusBarH) {
		super.transparentStatusBar(statusBarH);
		uFragment.setTransparentStatusBar(statusBarH);
		mFragment.setTransparentStatusBar(statusBarH);
		msgFragment.setTransparentStatusBar(statusBarH);
	}

	@Override
	protected void onDestroy() {
		App.getInstance().setTopActivity(null);
		ImageLoader.clearRam();
		// Pairs with addListener in onCreate, so the listener stops touching this activity's
		// views.
		MsgManager.removeListener(mBaseMessageListener);
		super.onDestroy();
	}

	private BaseMessageListener mBaseMessageListener = new BaseMessageListener() {
		@Override
		public void onUnreadCountChange() {
			super.onUnreadCountChange();
			// The badge change is posted to the UI thread whatever thread calls back. The badge
			// shows when system, heart, visit and chat unread counts sum above zero, e.g. 0+0+2+0.
			runOnUiThread(new Runnable() {
				public void run() {
					int count = MsgApi.getUnreadSystemMsgCount() + MsgApi.getUnreadHeartCount()
							+ MsgApi.getUnreadVisitCount() + MsgManager.getUnreadMessageCount();
					ivNewMsg.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				}
			});
		}

	};
}
