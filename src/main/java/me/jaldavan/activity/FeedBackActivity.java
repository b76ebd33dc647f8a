/*
 * Sends a feedback message and a contact string through OtherApi after checking that both are
 * non-empty once trimmed, then shows the server's reply message as a toast.
 */
package me.jaldavan.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.OtherApi;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.EditText;

public class FeedBackActivity extends BaseActivity {

    private EditText editContent, editContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.feed_back);
        editContent = (EditText) findViewById(R.id.edit_content);
        editContact = (EditText) findViewById(R.id.edit_contact);
    }

    public void submit(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Content is checked first, so with both fields empty only the content error appears, and
        // the contact is read only after the content passes.
        String content = StringUtils.trim(editContent.getText().toString());
        if (StringUtils.isEmpty(content)) {
            TopToast.makeError(R.string.error_feedback_content).show();
        } else {
            final String contact = StringUtils.trim(editContact.getText().toString());
            if (StringUtils.isEmpty(contact)) {
                TopToast.makeError(R.string.error_contact).show();
            } else {
                new OtherApi(mContext).feedback(content, contact).exec(new BaseCallBack() {
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        super.onComplete(apiResult);
                        // The reply is shown while the screen stays open.
                        TopToast.make(apiResult.getMessage()).show();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes with the bottom transition instead of the plain back one.
        overridePendingTransitionBottomBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Pads and heightens the top bar by the status bar height so it clears the transparent
        // status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_top_bar), statusBarH);
    }
}
