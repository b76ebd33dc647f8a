/*
 * Shows the screen reached after profile info is filled in and offers two ways on: keep editing
 * the full profile, or go straight to the main screen. Each choice is recorded through
 * TrackerEvent.completeInfo with true or false before navigating, and this screen is finished
 * either way.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.util.ViewUtils;

/** 填写完成页 */
public class RegCompleteActivity extends BaseActivity {

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_complete);
    }

    @Override protected void onWindowVisible() {
        ImageView imageView = (ImageView) findViewById(R.id.img_bg);
        // Runs here because the image width is known only after layout. The height keeps a 640 by
        // 471 ratio: width 1080 gives 1080 * 471 / 640 = 794 after integer division. Multiplying
        // before dividing avoids losing the fraction early.
        int height = imageView.getWidth() * 471 / 640;
        imageView.setMinimumHeight(height);
        imageView.setMaxHeight(height);
        super.onWindowVisible();
    }

    /*----------------------------------------------点击START*/
    public void onClickContinue(View v) {
        ViewUtils.preventMultipleClicks(v);
        TrackerEvent.completeInfo(mContext, true);
        Intent intent = new Intent(mContext, EditUserInfoActivity.class);
        // The clearTop extra tells the next screen to handle back itself rather than return here,
        // since this screen is finished.
        intent.putExtra("clearTop", true);
        startActivity(intent);
        finish();
    }


    public void onClickEnd(View v) {
        ViewUtils.preventMultipleClicks(v);
        TrackerEvent.completeInfo(mContext, false);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    /*----------------------------------------------点击END*/

}
