/*
 * Collects a feedback message and a contact detail from two text fields and sends both through
 * FeedbackApi when the submit handler runs. FeedbackCallback receives this activity and handles
 * the reply.
 */
package me.jaldavan.activity.register;

import android.os.Bundle;
import android.view.View;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.api.FeedbackApi;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ToastMaker;
import me.jaldavan.view.font.EditText;

public class FeedBackActivity extends BaseActivity {

    private EditText contentEdit;

    private EditText contactEdit;

    @Override
    protected void applyTitleBarInset(int statusBarHeight) {
        super.applyTitleBarInset(statusBarHeight);
        ViewUtils.applyStatusBarPadding(findViewById(R.id.title_bar), statusBarHeight);
    }

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back animation is played after super.onBackPressed() has started finishing the
        // activity.
        animateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayMode(23);
        setContentView(R.layout.activity_feedback);
        contentEdit = (EditText) findViewById(R.id.edit_content);
        contactEdit = (EditText) findViewById(R.id.edit_contact);
    }

    /**
     * Both inputs are trimmed and checked in order, content first. An empty content field shows
     * its own toast and the contact field is never read. A request goes out only when both are
     * non-empty.
     */
    public void submit(View v) {
        ViewUtils.hideKeyboard(v);
        String content = StringUtils.trim(contentEdit.getText().toString());
        if (StringUtils.isEmpty(content)) {
            ToastMaker.make(R.string.toast_feedback_content_null).show();
            return;
        }
        String contact = StringUtils.trim(contactEdit.getText().toString());
        if (StringUtils.isEmpty(contact)) {
            ToastMaker.make(R.string.toast_feedback_contact_null).show();
            return;
        }
        new FeedbackApi(context).feedback(content, contact).enqueue(new FeedbackCallback(this));
    }
}
