/*
 * Shows the outcome of a submitted identity application by mapping the cached registration step's
 * idCardState onto three ViewAnimator children: 2 to child 0, 3 to child 1 and 4 to child 2, the
 * last showing the server message. Later, the displayed child, not the state, decides where
 * finishAndNavigate goes. onResume refreshes the step from the server unless the window has not
 * yet focused and the entry source is the apply screen.
 */
package me.jaldavan.ui.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ViewAnimator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.widget.font.TextView;

public class PassportApplyResultActivity extends BaseActivity {

    /**
     * Marks ints used as ViewAnimator child indices 0 to 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface STATE_MODE {
    }

    private ViewAnimator stateAnimator;
    private TextView errorView;
    private TextView actionButton;

    private UserApi presenter;

    /**
     * Re-renders in onFinish, so the screen updates from the cached step whether or not the
     * request succeeded. States 3 and 4 then fire one more forced fetch with no listener.
     */
    private void requestResult(boolean force) {
        presenter.getUserStep(force).startWithListener(new DefaultTaskListener() {
            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                checkRegStep();
                int state = UserSession.getRegStep().getIdCardState();
                if (state == 3 || state == 4) {
                    presenter.getUserStep(true).start();
                }
            }
        });
    }

    /**
     * Any other state leaves the current display and button untouched.
     */
    private void checkRegStep() {
        RegStep step = UserSession.getRegStep();
        if (step.getIdCardState() == 2) {
            showState(0);
        } else if (step.getIdCardState() == 3) {
            showState(1);
        } else if (step.getIdCardState() == 4) {
            showState(2);
        }
    }

    public void showState(@STATE_MODE int state) {
        if (state == 2) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("重新提交信息");
            String msg = UserSession.getRegStep().getMsg();
            errorView.setText(getResources().getString(R.string.passport_error_detail,
                    TextUtils.isEmpty(msg) ? "未知原因" : msg));
        } else if (state == 1) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("完成");
        } else {
            actionButton.setVisibility(View.GONE);
        }
        // Switching only on a change avoids replaying the animator's transition for the same
        // child.
        if (state != stateAnimator.getDisplayedChild()) {
            stateAnimator.setDisplayedChild(state);
        }
    }

    @Override
    protected boolean shouldAbortCreate(Bundle state) {
        presenter = new UserApi(this);
        return super.shouldAbortCreate(state);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_passport_result;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        stateAnimator = findViewById(R.id.view_animator);
        actionButton = findViewById(R.id.button);
        errorView = findViewById(R.id.tv_error_message);
        checkRegStep();
        RegStep step = UserSession.getRegStep();
        if (step.isPay() && step.getIdCardState() == 1) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("initFragmentIndex", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * States 0 and 1 navigate at once; any other state forces a refresh first and navigates only
     * if it succeeds.
     */
    public void buttonClick(View view) {
        int state = UserSession.getRegStep().getIdCardState();
        if (state == 0 || state == 1) {
            finishAndNavigate();
        } else {
            presenter.getUserStep(true).startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    finishAndNavigate();
                }
            });
        }
    }

    public void finishAndNavigate() {
        finish();
        // Child 2 goes to AuthIDActivity, child 1 to RegCompleteActivity with no transition, and
        // child 0 to HomeActivity; each clears the task.
        @STATE_MODE int displayedChild = stateAnimator.getDisplayedChild();
        Intent intent;
        if (displayedChild == 2) {
            intent = new Intent(activity, AuthIDActivity.class);
        } else if (displayedChild == 1) {
            intent = new Intent(activity, RegCompleteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            clearTransition();
            return;
        } else if (displayedChild == 0) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            return;
        }
        intent.putExtra("clearTop", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        enterFromLeft();
    }

    /**
     * Back follows the same routing as the button instead of simply closing.
     */
    @Override
    public void onBackPressed() {
        finishAndNavigate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFocused || fromSource != EnterSource.FROM_PASSPORT_APPLY.getValue()) {
            // Forces the fetch only before the first focus, when the cached step may predate this
            // screen.
            requestResult(!hasFocused);
        }
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }
}
