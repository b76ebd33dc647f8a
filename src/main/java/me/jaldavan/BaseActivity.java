/*
 * Shared activity base. It records itself as mContext, reports resume and pause to Tracker, offers
 * named slide transitions and a managed progress dialog, and sets up a transparent status bar each
 * time a content view is set. The status-bar setup reads transparentStatusBar and
 * transparentStatusBarVersion, so subclasses must change them before calling setContentView.
 * Subclasses may override transparentStatusBar(int) to adjust their own layout for the extra top
 * space.
 */
package me.jaldavan;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import me.jaldavan.analytics.Tracker;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.CircleProgressDialog;

/**
 * Activity的基类
 */
public class BaseActivity extends FragmentActivity {

    protected BaseActivity mContext;
    /**
     * Set on the first window focus change and never cleared, so onWindowVisible runs once per
     * instance.
     */
    protected boolean currentActivityVisible;

    /** 设置透明状态栏的条件 */
    private boolean transparentStatusBar = true;
    /**
     * Minimum SDK level for the transparent bar; setTransparentStatusBarVersion replaces it and
     * also re-enables the feature.
     */
    private int transparentStatusBarVersion = Build.VERSION_CODES.KITKAT;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before subclass onCreate bodies continue, so their API objects and dialogs can
        // use it as a context.
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        Tracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Tracker.onPause(this);
    }

    public void clearOverridePendingTransition(){
        overridePendingTransition(-1, -1);
    }

    public void overridePendingTransitionEnter(){
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
    }

    public void overridePendingTransitionBack(){
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
    }

    public void overridePendingTransitionBottomEnter(){
        overridePendingTransition(R.anim.ani_bottom_toptobottom_enter, R.anim.ani_bottom_fake_enter);
    }

    public void overridePendingTransitionBottomBack(){
        overridePendingTransition(R.anim.ani_bottom_fake_exit, R.anim.ani_bottom_toptobottom_exit);
    }

    /**
     * Click handler for back buttons; it is debounced, then delegates to onBackPressed so any
     * subclass back handling still applies.
     */
    public void back(View v){
        ViewUtils.preventMultipleClicks(v);
        onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!currentActivityVisible){
            currentActivityVisible = true;
            onWindowVisible();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onWindowVisible(){
    }

    private CircleProgressDialog circleProgressDialog;
    /**
     * Must not clash with subclass dialog ids, because subclasses pass unknown ids back to this
     * onCreateDialog.
     */
    private final static int DIALOG_PROGRESS = 0xFFFF7777;

    public void showCircleProgressDialog(){
        // Does nothing while the dialog is already on screen; the dialog object itself is created
        // by showDialog through onCreateDialog.
        if(circleProgressDialog == null || !circleProgressDialog.isShowing()){
            showDialog(DIALOG_PROGRESS);
        }
    }

    public void cancelCircleProgressDialog(){
        if(circleProgressDialog != null && circleProgressDialog.isShowing()){
            circleProgressDialog.cancel();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id){
            case DIALOG_PROGRESS:
                circleProgressDialog = new CircleProgressDialog(this);
                // Back cancels the dialog, but touches outside it do not.
                circleProgressDialog.setCancelable(true);
                circleProgressDialog.setCanceledOnTouchOutside(false);
                dialog = circleProgressDialog;
                break;
        }
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    private void openTransparentStatusBar(){
        //手机状态栏高度
        final int statusBarH = Utils.getStatusBarHeight(getResources());
        // Below the threshold SDK, or when the feature is disabled, the translucent-status flag is
        // cleared; a zero status-bar height skips the setup entirely.
        if(Utils.getSdkLevel() >= transparentStatusBarVersion && transparentStatusBar){
            if(statusBarH > 0){
                transparentStatusBar(statusBarH);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    protected void setTransparentStatusBar(boolean isOpen){
        this.transparentStatusBar = isOpen;
    }

    protected void setTransparentStatusBarVersion(int version){
        this.transparentStatusBar = true;
        this.transparentStatusBarVersion = version;
    }

    protected void transparentStatusBar(int statusBarH){
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the translucent flag just added is cleared again and replaced by
            // layout-fullscreen flags and a transparent status-bar colour, so content draws under
            // the bar.
            Window window = getWindow();
            //清除透明状态栏和透明导航栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Checking the configured version is enough for dark icons: this method only runs when
            // the device SDK is at least that version, so a value of M or higher means the device
            // is at least M.
            if(transparentStatusBarVersion >= Build.VERSION_CODES.M) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  //设置黑色状态栏图标
            }
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //状态栏透明，导航栏黑色
            window.setStatusBarColor(Color.TRANSPARENT);
            // The navigation bar is painted opaque black; only the status bar is transparent.
            window.setNavigationBarColor(Color.BLACK);
        }
    }
}
