/*
 * Common base for the app's screens: it keeps a self reference in mContext, reports resume and
 * pause to Tracker, and records the resumed activity as the app's top activity. It also offers
 * shared transition animations and a reusable circular progress dialog. Every setContentView call
 * applies the transparent status bar setup, so subclasses must set the version or switch before
 * it, and may override transparentStatusBar to pad their own title bars. Swipe-back is configured
 * in onCreate from swipeBackMode, and onWindowVisible is a hook that runs on the first window
 * focus change.
 */
package me.jaldavan.activity.base;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.analytics.Tracker;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.CircleProgressDialog;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class BaseActivity extends SwipeBackActivity {

    protected BaseActivity mContext;
    /**
     * Set by the first focus change; nothing in this class clears it, so onWindowVisible runs once
     * for the instance.
     */
    protected boolean currentActivityVisible;
    private CircleProgressDialog circleProgressDialog;
    private boolean transparentStatusBar = true;
    /**
     * Minimum SDK level for the transparent status bar; subclasses raise it with
     * setTransparentStatusBarVersion.
     */
    private int transparentStatusBarVersion = 19;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Runs inside a subclass's super.onCreate, before the rest of its onCreate body, so a
        // swipeBackMode override must not depend on fields set there.
        initSwipeBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    protected void onResume() {
        super.onResume();
        App.getInstance().setTopActivity(this);
        Tracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Tracker.onPause(this);
    }

    public void clearOverridePendingTransition() {
        overridePendingTransition(-1, -1);
    }

    public void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void overridePendingTransitionBack() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void overridePendingTransitionBottomEnter() {
        overridePendingTransition(R.anim.push_bottom_in, R.anim.keep_still);
    }

    public void overridePendingTransitionBottomBack() {
        overridePendingTransition(R.anim.keep_still, R.anim.push_bottom_out);
    }

    public void back(View v) {
        ViewUtils.preventMultipleClicks(v);
        onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Fires on the first focus change, whether focus is gained or lost, which comes after the
        // first layout, so the hook can read measured view sizes.
        if(!currentActivityVisible) {
            currentActivityVisible = true;
            onWindowVisible();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onWindowVisible() {

    }

    public void showCircleProgressDialog() {
        // Asks for the dialog only when it is not already showing; showDialog creates it once
        // through onCreateDialog and reuses it afterwards.
        if (circleProgressDialog == null || !circleProgressDialog.isShowing()) {
            showDialog(-34953);
        }
    }

    public void cancelCircleProgressDialog() {
        if (circleProgressDialog != null && circleProgressDialog.isShowing()) {
            circleProgressDialog.cancel();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case -34953:
                circleProgressDialog = new CircleProgressDialog(this);
                // The back key cancels the dialog, but touching outside it does not.
                circleProgressDialog.setCancelable(true);
                circleProgressDialog.setCanceledOnTouchOutside(false);
                dialog = circleProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void openTransparentStatusBar() {
        int statusBarH = Utils.getStatusBarHeight(getResources());
        // Both the SDK level and the switch must allow it; a reported height of 0 skips the setup
        // entirely, and any other case clears the translucent flag.
        if(Utils.getSdkLevel() >= transparentStatusBarVersion && transparentStatusBar) {
            if(statusBarH > 0) {
                transparentStatusBar(statusBarH);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    protected void setTransparentStatusBar(boolean b) {
        this.transparentStatusBar = b;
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
            if(transparentStatusBarVersion >= 23) {
                // Dark status bar icons
                option |= 0x2000;
            }
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    // 0 disables the swipe-back gesture, other values are edge tracking flags
    protected int swipeBackMode() {
        return 0;
    }

    private void initSwipeBack() {
        // Read twice on the enabled path, so an override should return the same value each time.
        if(swipeBackMode() == 0) {
            getSwipeBackLayout().setEnableGesture(false);
        } else {
            getSwipeBackLayout().setEnableGesture(true);
            getSwipeBackLayout().setEdgeTrackingEnabled(swipeBackMode());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No transition is set here, so one the caller chose before or after finish is the
        // animation that plays.
    }

}
