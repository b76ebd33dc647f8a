/*
 * Edits one of three free-text profile fields: the signature (mode 0), the family situation (1) or
 * leisure time (2). The mode comes from the "state" extra set by the launchers. initData fills the
 * editor from the session user and adds a 180-character limit filter whose listener updates the
 * counter. submit sends the text through the UserApi call for the mode and closes the screen on
 * success.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.filter.EmoticonWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.filter.TraditionalFilter;
import me.jaldavan.widget.font.EmoticonEditText;
import me.jaldavan.widget.font.TextView;

public class EditInfoActivity extends BaseActivity {

    /**
     * Mode values as the launchers set them: 0 is signature, 1 is family situation and 2 is
     * leisure time.
     */
    @IntDef({0, 1, 2})
    @Retention(RetentionPolicy.SOURCE)
    private @interface STATE_MODE {
    }

    private EmoticonEditText contentEdit;

    private UserApi updater;
    private @STATE_MODE
    int mode;
    private User user;

    /**
     * Writes the counter text; the float is truncated, so 37.9 shows as "37/180".
     */
    private static void showCount(TextView countText, float now) {
        countText.setText((int) (now) + "/180");
    }

    public static void startSignEdit(BaseActivity activity) {
        Intent intent = new Intent(activity, EditInfoActivity.class);
        intent.putExtra("state", 0);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startFamilyEdit(BaseActivity activity) {
        Intent intent = new Intent(activity, EditInfoActivity.class);
        intent.putExtra("state", 1);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startLeisureEdit(BaseActivity activity) {
        Intent intent = new Intent(activity, EditInfoActivity.class);
        intent.putExtra("state", 2);
        activity.startActivity(intent);
        activity.enterFromRight();
    }


    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // initData reads fields from this user without a null check, so a session user must exist
        // by then.
        user = UserSession.getUser();
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        // A missing extra gives mode 0, the signature editor; initData and submit both branch on
        // this value.
        mode = getIntent().getIntExtra("state", 0);
        return R.layout.activity_edit_info;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        updater = new UserApi(activity);
        TextView countText = (TextView) findViewById(R.id.tv_count);
        contentEdit = (EmoticonEditText) findViewById(R.id.et_content);
        // The 180 limit matches the "/180" shown by showCount, and every change the filter reports
        // updates the counter.
        LengthLimitFilter limiter = new LengthLimitFilter(180);
        limiter.setOnChangeListener((now) -> EditInfoActivity.showCount(countText, now));

        contentEdit.addInputFilter(limiter);
        contentEdit.addEmoticonTextWatcher(new EmoticonWatcher());
        contentEdit.addInputFilter(new TraditionalFilter());

        View submitBtn = findViewById(R.id.submit);
        ViewUtils.setSelectableBackground(submitBtn, true);
        ViewUtils.setDefaultTouchFeedback(submitBtn);
        TextView tipTV = findView(R.id.tv_hint);
        // Mode sets the title, the hint and which of the user's stored values prefills the editor;
        // any mode other than 1 or 2 edits the signature.
        switch (mode) {
            case 1:
                setTitle(R.string.user_subtitle_family_edit);
                tipTV.setText(R.string.user_btn_write_tip);
                contentEdit.setText(user.getFamilySituation());
                break;
            case 2:
                setTitle(R.string.user_subtitle_leisure_edit);
                tipTV.setText(R.string.user_btn_write_leisure);
                contentEdit.setText(user.getFreeTime());
                break;
            default:
                setTitle(R.string.user_subtitle_sign);
                tipTV.setText(R.string.sign_edit_tip);
                contentEdit.setText(user.getToSay());
                break;
        }
        // Puts the caret at the end of the prefilled text.
        contentEdit.setSelection(contentEdit.getText().length());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    public void submit(View view) {
        // Blocks repeat taps for a moment so one tap sends one request.
        ViewUtils.disableClickTemporarily(view);
        ApiTask request;
        switch (mode) {
            case 1:
                request = updater.setFamilySituation(contentEdit.getText().toString());
                break;
            case 2:
                request = updater.setFreeTime(contentEdit.getText().toString());
                break;
            default:
                request = updater.toSay(contentEdit.getText().toString());
        }
        request.startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                // Closes the screen on a successful save.
                onBackPressed();
                super.onSuccess(result);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Drops the finished task from requestTasks, where it was added right after it
                // started.
                requestTasks.remove(task);
            }
        });
        requestTasks.add(request);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
