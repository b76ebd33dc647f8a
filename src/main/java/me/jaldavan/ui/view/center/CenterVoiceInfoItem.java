/*
 * Shows a user's voice recording in the profile centre. setData switches between a placeholder
 * layout and a record layout whose PlayRecordView gets a duration parsed from the voice string.
 * Both the record and edit buttons go through one onClick, which reports the whole item to the
 * inherited clickListener.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.view.base.InflatingLinearLayout;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.PlayRecordView;

/**
 * 个人中心-声音
 */
public class CenterVoiceInfoItem extends InflatingLinearLayout implements View.OnClickListener {

    private View noVoiceLayout;
    private View recordLayout;
    private PlayRecordView recordView;

    public CenterVoiceInfoItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterVoiceInfoItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterVoiceInfoItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The three views are looked up once and reused by every setData call, so the layout must
        // contain all three ids.
        noVoiceLayout = findViewById(R.id.layout_no_voice);
        recordLayout = findViewById(R.id.layout_record);
        recordView = (PlayRecordView) findViewById(R.id.view_record);

        View voiceBtn = findViewById(R.id.btn_start_record);
        voiceBtn.setOnClickListener(this);
        ViewUtils.setDefaultTouchFeedback(voiceBtn);

        findViewById(R.id.btn_edit).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_center_voice_info;
    }

    @Override
    public void onClick(View v) {
        // The item itself is passed, not v, so the listener cannot tell the record button from the
        // edit button.
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    public void setData(User mine) {
        String voice = mine.getVoice();
        // A null or empty voice shows the placeholder and clears the tag, so no voice from an
        // earlier user stays attached to the view.
        if (TextUtils.isEmpty(voice)) {
            noVoiceLayout.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
            recordView.setTag(null);
        } else {
            recordView.setDuration(StringUtils.parseDuration(voice));
            // The tag keeps the raw voice string on the record view for any code that later reads
            // it back.
            recordView.setTag(mine.getVoice());
            recordLayout.setVisibility(View.VISIBLE);
            noVoiceLayout.setVisibility(View.GONE);
        }
    }
}
