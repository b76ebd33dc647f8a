/*
 * Lets the user pick a reason and deactivate the account. submit sends the checked reason through
 * AppApi.reportLog. Only on success does it stop push, clear the push id, log out, and restart at
 * HomeActivity in a fresh task. On failure the default listener handling runs and the user stays
 * here.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.check.CheckTextGroup;

public class DisableAccountActivity extends BaseActivity {
  private CheckTextGroup reasonGroup;

  @Override protected int getLayoutId() {
    return R.layout.activity_disable_account;
  }

  @Override protected boolean isSwipeBackEnabled() {
    return true;
  }

  @Override protected void initData(Bundle savedInstanceState) {
    reasonGroup = (CheckTextGroup) findViewById(R.id.radio_group);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    enterFromLeft();
  }

  /**
   * The reason is whatever CheckTextGroup currently reports as checked, sent unchanged.
   */
  public void submit(View v) {
    ViewUtils.disableClickTemporarily(v);

    int reason = reasonGroup.getCurrentChecked();
    new AppApi(activity).reportLog(reason).startWithListener(
        new DefaultTaskListener() {
          @Override public void onSuccess(ApiResult result) {
            super.onSuccess(result);
            // Push is stopped and its id cleared before logout, while the session still exists.
            PushManager2.getInstance().stop(App.appContext);
            PushManager2.clearPushId(true);
            UserSession.logout();

            Intent intent = new Intent(activity, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot return to
            // the logged-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_left_in, R.anim.fade_right_out);
          }
        }
    );
  }
}
