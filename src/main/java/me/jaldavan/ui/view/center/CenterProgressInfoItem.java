/*
 * Shows a user's profile completion as a percentage label and a progress bar. Both come from
 * User.getPerfectLevel scaled to 0–100. setUser stores the user and redraws, and a null user hides
 * the view.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.widget.font.TextView;

public class CenterProgressInfoItem extends LinearLayout {

    private ProgressBar progressBar;
    private TextView    progressText;
    private User        user;

    public CenterProgressInfoItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterProgressInfoItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterProgressInfoItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        // Inflates the layout into this view, so the child lookups below find their views.
        inflate(context, getLayoutId(), this);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.tv_progress);
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.widget_user_progress_info;
    }

    private void refreshProgress() {
        if (user == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // The fraction is scaled and truncated: 0.756 becomes 75.
        int progress = (int) (User.getPerfectLevel(user) * 100);
        // The number goes into the resource string and a percent sign is appended after it.
        progressText.setText(getContext().getString(R.string.user_perfect_level, progress) + "%");
        progressBar.setProgress(progress);
    }

    public void setUser(User user) {
        this.user = user;
        refreshProgress();
    }

}
