/*
 * Ends registration with two choices: go on to edit user info, or finish and open the main screen.
 * Each choice sends a tracking event with true or false, passes onRegist to the next screen, and
 * finishes this one. Once the window first gains focus, it also sizes the background image to a
 * fixed aspect from the view's measured width.
 */
package me.jaldavan.ui.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.self.EditUserInfoActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;

public class RegCompleteActivity extends BaseActivity {

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reg_complete;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        View continueButton = findViewById(R.id.onClickContinue);
        View completeButton = findViewById(R.id.onClickEnd);

        ViewUtils.setDefaultTouchFeedback(continueButton);
        ViewUtils.setDefaultTouchFeedback(completeButton);
    }

    @Override
    protected void onFirstFocus() {
        // The width is read here rather than in initData because a view has no measured width
        // before layout.
        ImageView imageView = (ImageView) findViewById(R.id.iv_bg);

        // Scale the background height to a 640x471 aspect ratio
        int originWidth = imageView.getWidth();
        int originHeight = 471;
        int imageWidth = 640;
        // Multiplying before dividing keeps precision in integer math: a width of 1080 gives 1080
        // * 471 / 640 = 794.
        int imageHeight = originWidth * originHeight / imageWidth;
        imageView.setMinimumHeight(imageHeight);
        imageView.setMaxHeight(imageHeight);

        super.onFirstFocus();
    }

    public void onClickContinue(View view) {
        ViewUtils.disableClickTemporarily(view);
        EventTracker.trackCompleteInfo(activity, true);

        Intent intent = new Intent(activity, EditUserInfoActivity.class);
        // Passes clearTop and onRegist on to the info editor.
        intent.putExtra("clearTop", true);
        intent.putExtra("onRegist", true);
        startActivity(intent);
        enterFromRight();
        finish();
    }

    public void onClickEnd(View view) {
        ViewUtils.disableClickTemporarily(view);
        EventTracker.trackCompleteInfo(activity, false);

        Intent intent = new Intent(activity, MainActivity.class);
        // Clears the back stack so Back from the main screen skips registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("onRegist", true);
        startActivity(intent);
        enterFromRight();
        finish();
    }

}
