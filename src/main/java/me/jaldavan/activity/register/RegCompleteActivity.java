/*
 * Final registration screen. The user either continues to EditUserInfoActivity or goes straight to
 * MainActivity, and each choice is tracked with StatisticsUtils before navigating. It also closes
 * on an ExitAppEvent.
 */
package me.jaldavan.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.activity.EditUserInfoActivity;
import me.jaldavan.activity.MainActivity;
import me.jaldavan.entity.event.ExitAppEvent;
import me.jaldavan.stat.StatisticsUtils;
import me.jaldavan.util.ViewUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegCompleteActivity extends BaseActivity {

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    @Override
    protected void adjustBackgroundHeight() {
        ImageView bg = (ImageView) findViewById(R.id.iv_bg);
        // keep the background at a 640:471 aspect ratio
        int h = bg.getWidth() * 471 / 640;
        // Integer division rounds down, so a width of 1080 gives 794. A view not yet laid out has
        // width 0 and gets height 0. Setting both the minimum and maximum height pins it before
        // the base class adjusts the background.
        bg.setMinimumHeight(h);
        bg.setMaxHeight(h);
        super.adjustBackgroundHeight();
    }

    public void onClickContinue(View v) {
        ViewUtils.hideKeyboard(v);
        StatisticsUtils.trackRegComplete(context, true);
        Intent intent = new Intent(context, EditUserInfoActivity.class);
        // clearTop is passed on as true, and this screen finishes so back does not return to it.
        intent.putExtra("clearTop", true);
        startActivity(intent);
        finish();
    }

    public void onClickEnd(View v) {
        ViewUtils.hideKeyboard(v);
        StatisticsUtils.trackRegComplete(context, false);
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every earlier screen, leaving MainActivity as the root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_complete);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitApp(ExitAppEvent event){
        finish();
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

}
