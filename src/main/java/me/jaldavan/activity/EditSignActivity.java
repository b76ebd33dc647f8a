/*
 * Edits the user's personal statement: onCreate prefills the field from the login user's saved
 * text and keeps a live counter under it, and submit sends the text through UserApi.toSay and
 * closes the screen when the call completes.
 */
package me.jaldavan.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;

import java.io.UnsupportedEncodingException;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.filter.EmoticonWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.font.EmoticonEditText;
import me.jaldavan.widget.font.TextView;

public class EditSignActivity extends BaseActivity {

    private EmoticonEditText editText;
    private UserApi userApi;
    /**
     * Read when the activity object is constructed, before onCreate runs.
     */
    private User user = UserSession.getUser();

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.edit_sign);
        userApi = new UserApi(context);
        editText = (EmoticonEditText) findViewById(R.id.edit_text);
        editText.addEmoticonTextWatcher(new EmoticonWatcher());
        final TextView tvCount = (TextView) findViewById(R.id.tv_count);
        // setFilters replaces the field's InputFilter array with this single LengthFilter of 200.
        editText.setFilters(new InputFilter[]{new LengthLimitFilter(200)});
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                try {
                    // The count halves the GBK byte length and rounds up, so a two-byte character
                    // counts as one and a one-byte character as half: "ab" plus one Chinese
                    // character is 4 bytes, giving (4+1)/2 = 2.
                    int length = (s.toString().getBytes("GBK").length + 1) / 2;
                    tvCount.setText(length + "/100");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        editText.setText(user.getToSay());
        // Puts the cursor after the prefilled text.
        editText.setSelection(editText.getText().length());
    }

    public void submit(View v) {
        ViewUtils.disableClickTemporarily(v);
        // The text is sent untrimmed; on completion the screen closes through onBackPressed, so
        // the back transition is used.
        userApi.toSay(editText.getText().toString()).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                onBackPressed();
                super.onSuccess(apiResult);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToRight();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        fitStatusBar(findViewById(R.id.layout_top_bar), 0);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
