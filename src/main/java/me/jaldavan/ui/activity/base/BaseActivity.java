/*
 * Common base for the app's screens (joined from activity.base.BaseActivity). onCreate runs the
 * steps every screen shares, in this order: the register check (shouldCheckRegister), the abort
 * check (shouldAbortCreate), the content view (getLayoutId or getLayoutRes give the layout),
 * swipe-back, EventBus, setupActivity (title bar and status bar) and initData. It keeps a self
 * reference in activity, the source the screen was opened from in fromSource, the API tasks
 * it started in requestTasks (cancelled in onDestroy), and calls onFirstFocus on the first window
 * focus. Every setContentView call applies the transparent status bar setup, and it offers the
 * shared transition animations and a loading dialog.
 */
package me.jaldavan.ui.activity.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.app.EnterSource;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.Tracker;
import me.jaldavan.widget.dialog.LoadingDialog;

public abstract class BaseActivity extends SwipeBackActivity {

    /**
     * Extra that tells a screen where it was opened from: the value of an EnterSource.
     */
    private static final String KEY_ACTIVITY_FROM = "KEY_ACTIVITY_FROM";

    public BaseActivity activity;
    protected Context context;
    /**
     * The API tasks this screen started and that have not finished; onDestroy cancels them.
     */
    public final List<ApiTask> requestTasks = new ArrayList<>();
    /**
     * The EnterSource value of the screen that opened this one, -1 when not given.
     */
    protected int fromSource = -1;
    protected int enterSource = -1;
    protected boolean started;
    protected boolean resumed;
    protected boolean isForeground;
    /**
     * Set on the first window focus, right before onFirstFocus runs.
     */
    protected boolean hasFocused;
    protected boolean animationEnabled = true;
    private LoadingDialog loadingDialog;
    private boolean transparentStatusBar = true;
    /**
     * Minimum SDK level for the transparent status bar; subclasses raise it with
     * setTransparentStatusBarVersion.
     */
    private int transparentStatusBarVersion = 19;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        fromSource = getIntent().getIntExtra(KEY_ACTIVITY_FROM, -1);
        enterSource = fromSource;

        // Screens behind the registration (all but the register, login and picker screens) are
        // only for a logged-in user whose registration steps are all done, payment included.
        if (shouldCheckRegister() && !isRegisterComplete()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("clearTop", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        if (shouldAbortCreate(savedInstanceState)) {
            finish();
            return;
        }
        int layoutId = getLayoutId();
        if (layoutId > 0) {
            setContentView(layoutId);
        }
        initSwipeBack();
        if (isEventBusEnabled()) {
            try {
                EventBus.getDefault().register(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setupActivity(savedInstanceState);
        initData(savedInstanceState);
    }

    private static boolean isRegisterComplete() {
        return UserSession.isLoggedIn() && UserSession.getRegStep().isStepComplete();
    }

    /**
     * Whether this screen needs a fully registered user; the register flow turns it off.
     */
    protected boolean shouldCheckRegister() {
        return true;
    }

    /**
     * Runs before the content view is set; returning true finishes the screen at once.
     */
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        return false;
    }

    /**
     * The layout of the screen; 0 or less sets no content view.
     */
    @LayoutRes
    protected int getLayoutId() {
        return getLayoutRes();
    }

    @LayoutRes
    protected int getLayoutRes() {
        return 0;
    }

    /**
     * Runs after the content view is set and before initData.
     */
    protected void setupActivity(Bundle savedInstanceState) {
        if (hasTitleBar()) {
            setupActivityTitle(findViewById(R.id.title_bar), 0);
        }
    }

    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * The theme has no action bar: the title shows in the layout's title_bar, in its tv_title,
     * which is added when the bar has none; an empty title hides it.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        View bar = findViewById(R.id.title_bar);
        if (bar instanceof ViewGroup) {
            TextView titleView = (TextView) bar.findViewById(R.id.tv_title);
            if (titleView == null) {
                titleView = new TextView(this);
                titleView.setId(R.id.tv_title);
                ((ViewGroup) bar).addView(titleView);
            }
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Whether the layout's title_bar gets the default setup; screens that place their own bars
     * return false.
     */
    protected boolean hasTitleBar() {
        return true;
    }

    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Whether the window stays see-through, so the screen below shows while this one is swiped
     * away.
     */
    protected boolean isTransparentSwipe() {
        return false;
    }

    protected boolean isEventBusEnabled() {
        return false;
    }

    public boolean isPageEnabled() {
        return true;
    }

    /**
     * The source this screen passes to the screens it opens.
     */
    protected EnterSource getDefaultSource() {
        return EnterSource.FROM_OTHER;
    }

    /**
     * Runs once, on the first window focus, after the first layout.
     */
    protected void onFirstFocus() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !hasFocused) {
            hasFocused = true;
            onFirstFocus();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Status bar setup happens here because transparentStatusBar overrides look up views that
        // exist only after the layout is inflated.
        openTransparentStatusBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        openTransparentStatusBar();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Screens opened from here learn where they came from, unless the caller said otherwise.
        EnterSource source = getDefaultSource();
        if (intent != null && source != null && !intent.hasExtra(KEY_ACTIVITY_FROM)) {
            intent.putExtra(KEY_ACTIVITY_FROM, source.getValue());
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        isForeground = true;
        App.getInstance().setTopActivity(this);
        Tracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        isForeground = false;
        Tracker.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Pending tasks are cancelled so their results never reach a destroyed screen.
        for (ApiTask task : new ArrayList<>(requestTasks)) {
            if (task != null && !task.isCancelled()) {
                task.cancelTask();
            }
        }
        requestTasks.clear();
        hideLoading();
        super.onDestroy();
    }

    public void addRequest(ApiTask task) {
        requestTasks.add(task);
    }

    public void removeRequest(ApiTask task) {
        requestTasks.remove(task);
    }

    public <T extends View> T findView(@IdRes int id) {
        return (T) findViewById(id);
    }

    /**
     * Gives every view of the ids the same click listener; an id missing from the layout is
     * skipped.
     */
    public void setClickListeners(View.OnClickListener listener, int... ids) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public void startPage(Class<?> cls) {
        startPage(cls, null);
    }

    public void startPage(Class<?> cls, @Nullable Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void showLoading() {
        showLoadingDialog(true);
    }

    public void showLoading(boolean cancelable) {
        showLoadingDialog(cancelable);
    }

    public void showLoadingDialog(boolean cancelable) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, "加载中...");
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(false);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Click handler for back buttons; it is debounced, then delegates to onBackPressed so any
     * subclass back handling still applies.
     */
    public void back(View v) {
        ViewUtils.disableClickTemporarily(v);
        onBackPressed();
    }

    // Transitions: a screen opened forwards slides in from the right, going back slides it out
    // to the right, a modal screen rises from the bottom and sinks back.

    public void enterFromRight() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void enterFromLeft() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void enterFromTop() {
        overridePendingTransition(R.anim.push_bottom_in, R.anim.keep_still);
    }

    public void enterFromBottom() {
        enterFromTop();
    }

    public void exitToBottom() {
        overridePendingTransition(R.anim.keep_still, R.anim.push_bottom_out);
    }

    public void exitToRight() {
        enterFromLeft();
    }

    public void fadeIn() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void fadeOut() {
        fadeIn();
    }

    public void zoomIn() {
        fadeIn();
    }

    public void zoomOut() {
        fadeIn();
    }

    public void clearTransition() {
        overridePendingTransition(0, 0);
    }

    public void applyOpenTransition() {
        enterFromRight();
    }

    public void playOpenTransition() {
        enterFromRight();
    }

    public void applyCropOpenTransition() {
        enterFromRight();
    }

    public void applyTransitionAnim() {
        enterFromRight();
    }

    public void afterOpenActivity() {
        enterFromRight();
    }

    public void afterOpenForResult() {
        enterFromRight();
    }

    public void markLaunched() {
        enterFromRight();
    }

    public void applyCloseTransition() {
        enterFromLeft();
    }

    public void applyExitTransition() {
        enterFromLeft();
    }

    public void exitTransition() {
        enterFromLeft();
    }

    public void exitWithAnimation() {
        enterFromLeft();
    }

    public void afterCloseActivity() {
        enterFromLeft();
    }

    public void afterBackPressed() {
        enterFromLeft();
    }

    public void releaseBackState() {
        enterFromLeft();
    }

    /**
     * Whether the screen was opened with a shared element (a photo that flies into place).
     */
    protected boolean isShareElementTransition() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getIntent().getBooleanExtra("KEY_HAS_SHARE_ELEMENT", false);
    }

    // Status bar: the content draws under the transparent bar, so the top view of a screen gets
    // the bar's height as extra top padding.

    /**
     * Pads the title bar for the status bar; with mode 1 the bar gets light (white) icons.
     */
    protected void setupActivityTitle(@Nullable View titleBar, int mode) {
        applyStatusBarMode(titleBar, mode);
        if (titleBar != null) {
            View backButton = titleBar.findViewById(R.id.btn_back);
            if (backButton != null && !backButton.hasOnClickListeners()) {
                backButton.setOnClickListener(this::back);
            }
        }
    }

    /**
     * Pads the view for the status bar; mode 1 asks for light icons, 0 for dark ones.
     */
    protected void applyStatusBarMode(@Nullable View view, int mode) {
        fitStatusBar(view, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (mode == 1) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Adds the status bar height plus extra pixels to the view's top padding, once per view.
     */
    protected void fitStatusBar(@Nullable View view, int extra) {
        if (view == null || Boolean.TRUE.equals(view.getTag(R.id.title_bar))) {
            return;
        }
        int statusBarH = Utils.getStatusBarHeight(getResources());
        if (statusBarH <= 0 || !transparentStatusBar || Utils.getSdkLevel() < transparentStatusBarVersion) {
            return;
        }
        view.setTag(R.id.title_bar, Boolean.TRUE);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarH + extra,
                view.getPaddingRight(), view.getPaddingBottom());
        if (view.getLayoutParams() != null && view.getLayoutParams().height > 0) {
            view.getLayoutParams().height += statusBarH + extra;
        }
    }

    private void openTransparentStatusBar() {
        int statusBarH = Utils.getStatusBarHeight(getResources());
        // Both the SDK level and the switch must allow it; a reported height of 0 skips the setup
        // entirely, and any other case clears the translucent flag.
        if (Utils.getSdkLevel() >= transparentStatusBarVersion && transparentStatusBar) {
            if (statusBarH > 0) {
                transparentStatusBar(statusBarH);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    protected void setTransparentStatusBar(boolean enabled) {
        this.transparentStatusBar = enabled;
    }

    protected void setTransparentStatusBarVersion(int version) {
        // Also turns the transparent bar back on, so a later call undoes
        // setTransparentStatusBar(false).
        transparentStatusBar = true;
        transparentStatusBarVersion = version;
    }

    protected void transparentStatusBar(int statusBarH) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // On Lollipop and later, the translucent flags added above are cleared again in favour
            // of layout flags and a transparent status bar colour, so content draws under the bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (transparentStatusBarVersion >= 23) {
                // Dark status bar icons
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    private void initSwipeBack() {
        getSwipeBackLayout().setEnableGesture(isSwipeBackEnabled());
        if (isTransparentSwipe()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No transition is set here, so one the caller chose before or after finish is the
        // animation that plays.
    }
}
