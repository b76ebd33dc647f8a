/*
 * Edits the user's self-introduction text and sends it with UserApi.toSay, leaving the screen once
 * the request completes. A text watcher keeps a live "n/100" counter up to date from the text's
 * GBK byte length.
 */
package me.jaldavan;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;

import java.io.UnsupportedEncodingException;

import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.view.filter.LengthFilter;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;

/**
 * 修改签名、自我介绍
 */
public class EditSignActivity extends BaseActivity {

    private UserApi userApi; // 用户操作API
    /**
     * Read when the activity object is constructed, before onCreate, and used only to prefill the
     * text.
     */
    private User user = UserApi.getLoginUser(); // 用户信息
    private EditText editText; // 签名输入框

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_editsign);
        userApi = new UserApi(mContext);
        editText = (EditText) findViewById(R.id.editText);
        final TextView tvCount = (TextView) findViewById(R.id.tv_count);
        // setFilters replaces every existing filter on the field, so LengthFilter(200) is the only
        // one left.
        editText.setFilters(new InputFilter[]{new LengthFilter(200)});
        editText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                try {
                    // Counts half the GBK bytes, rounded up. "abc" is 3 bytes, giving (3 + 1) / 2
                    // = 2, while two Chinese characters are 4 bytes, giving 2.
                    int length = (s.toString().getBytes("GBK").length + 1) / 2;
                    tvCount.setText(length + "/100");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        // Setting the text fires the watcher, so the counter is correct on open. The cursor then
        // moves to the end.
        editText.setText(user.getToSay());
        editText.setSelection(editText.getText().length());
    }

    public void submit(View v) {
        ViewUtils.preventMultipleClicks(v);
        // The screen closes from onComplete, after the request finishes, through the same back
        // path and transition as the back key.
        userApi.toSay(editText.getText().toString()).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                onBackPressed();
                super.onComplete(apiResult);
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
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_top), statusBarH);
    }
}
