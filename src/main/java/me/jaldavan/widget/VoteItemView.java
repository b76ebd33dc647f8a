/*
 * Displays one vote option: a title, a button to cast a vote and, once results are known, a
 * progress bar, a percent label and a tick marking the user's own choice. Child views are looked
 * up by id after XML inflation, so setTitle and setVoteProgress may only be called once
 * onFinishInflate has run. A click on the vote button is passed to the registered listener along
 * with this view, which lets the parent work out which option was chosen.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;

public class VoteItemView extends RelativeLayout implements View.OnClickListener {
    private ImageView     tickView;
    private TextView      titleView;
    private TextView      percentView;
    private View          voteButton;
    private ProgressBar   progressBar;
    private OnVoteListener  listener;

    private String title;
    private boolean selfVote;
    private boolean inflated;

    public VoteItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void refresh() {
        if (!inflated) return;

        if (title == null) {
        }
    }

    /**
     * 设置投票百分点
     */
    public void setVoteProgress(@IntRange(from = -1, to = 100) int voteProgress, int votes) {
        // A negative value puts the row into voting mode: the button is shown and every result
        // widget is hidden and reset.
        if (voteProgress < 0) {
            // 显示可以投票的按钮
            voteButton.setVisibility(VISIBLE);
            percentView.setVisibility(View.INVISIBLE);
            percentView.setText("0");
            progressBar.setProgress(0);
            tickView.setVisibility(View.INVISIBLE);
        } else {
            // Only the value 0 switches visibility into result mode. Positive values just update
            // the bar and label, so callers pass 0 first and then the real percent.
            if (voteProgress == 0) {
                voteButton.setVisibility(View.INVISIBLE);
                percentView.setVisibility(View.VISIBLE);
                if (selfVote) {
                    tickView.setVisibility(View.VISIBLE);
                } else {
                    tickView.setVisibility(View.INVISIBLE);
                }
            }
            progressBar.setProgress(voteProgress);
            percentView.setText(voteProgress + "%");
        }
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);

        if (listener != null) {
            if (v.getId() == R.id.btn_vote) {
                listener.onVote(this);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        voteButton = findViewById(R.id.btn_vote);
        percentView = (TextView) findViewById(R.id.tv_percent);
        titleView = (TextView) findViewById(R.id.tv_title);
        tickView = (ImageView) findViewById(R.id.iv_tick);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Set before refresh so that refresh does not return early.
        inflated = true;

        voteButton.setOnClickListener(this);

        refresh();
    }

    public void setOnVote(OnVoteListener listener) {
        this.listener = listener;
    }

    public void setSelfVote(boolean selfVote) {
        this.selfVote = selfVote;
    }

    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }

    interface OnVoteListener {
        void onVote(View view);
    }
}
