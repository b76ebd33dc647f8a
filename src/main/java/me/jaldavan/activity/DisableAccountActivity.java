/*
 * Sends a disable-account request with the reason index chosen in the `CheckTextGroup`. When the
 * request completes, it stops push, clears the stored login and reopens `HomeActivity` as a fresh
 * task.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.OtherApi;
import me.jaldavan.api.PushApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.CheckTextGroup;

public class DisableAccountActivity extends BaseActivity {
    private CheckTextGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_disable_account);
        group = (CheckTextGroup) findViewById(R.id.check_text_group);
    }

    public void submit(View v) {
        ViewUtils.preventMultipleClicks(v);
        // The index of the checked option is sent to the server as the reason for disabling.
        int index = group.getCurrentChecked();
        new OtherApi(mContext).disableAccount(index).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                new PushApi(mContext).endPush();
                UserApi.clearLoginInfo();
                Intent intent = new Intent(mContext, HomeActivity.class);
                // `CLEAR_TASK` together with `NEW_TASK` removes every activity in the current
                // task, so Back cannot return to screens that belonged to the logged-out account.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_in,R.anim.top_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.status_bar), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
