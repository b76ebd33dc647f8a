/*
 * Shows a fixed, non-scrolling list of vote options, one VoteItemView row per PostVoteBean.
 * setItems copies the beans in, and refreshItems grows or hides rows to match and totals the
 * counts. bindItems then fills each row, with results when votedId is above 0 and with a vote
 * button otherwise. A row click goes through onVote to the OnItemVoteListener. vote() then adds
 * the new vote and either animates the results up from zero or rebinds them at once.
 */
package me.jaldavan.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.community.PostVoteBean;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.StringUtils;

/**
 * 固定不会滚动列表的投票组件
 */
public class VoteLayout extends LinearLayout implements VoteItemView.OnVoteListener {
    /**
     * Holds the same bean objects as the caller's list; only the list itself is a copy, so count
     * and post-id changes made here are visible to the caller.
     */
    private List<PostVoteBean> items    = new ArrayList<>();

    private boolean        inflated;
    private ValueAnimator  animator;
    private OnItemVoteListener itemVoteListener;

    /**
     * Sum of all option counts, recomputed in refreshItems and raised by vote(). It is the divisor
     * for every percentage.
     */
    private int voteCount;
    private int postId;
    private int votedId = -1;

    public VoteLayout(Context context) {
        this(context, null);
    }

    public VoteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
    }

    private void refreshItems() {
        if (!inflated) return;

        int count = items.size();
        int childCount = getChildCount();
        int index;
        if (count > childCount) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = childCount; i < count; i++) {
                // With attachToRoot set to true, each new row is appended as a child, so after the
                // loop there is one row per item.
                inflater.inflate(R.layout.view_vote_item, this, true);
            }
        } else if (childCount > count) {
            index = count == 0 ? 0 : count;
            // Extra rows are hidden rather than removed, so a later, longer list can reuse them.
            for (int i = index; i < childCount; i++) {
                getChildAt(i).setVisibility(GONE);
            }
        }

        voteCount = 0;
        for (PostVoteBean bean : items) {
            voteCount += bean.getCount();
        }

        bindItems();
    }

    private void updateProgress(ValueAnimator animator) {
        Float value =(Float) animator.getAnimatedValue();
        VoteItemView childView;
        PostVoteBean item;
        int voteCount, count;
        for (int i = 0, size = items.size(); i < size; i++) {
            childView = (VoteItemView) getChildAt(i);
            item = items.get(i);
            count = item.getCount();
            // Each frame scales the final percent and count by the animated fraction. For example,
            // a final 38% at fraction 0.5 gives (int)(0.5 * 38) = 19.
            voteCount = Math.round(count * 100f / this.voteCount);
            childView.setVoteProgress((int) (value * voteCount), (int) (count * value));
        }
    }

    private void bindItems() {
        VoteItemView childView;
        PostVoteBean bean;
        int voteCount, count;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            bean = items.get(i);
            // Stamps the post id onto each bean; onVote later hands these beans to the listener.
            bean.setPostId(postId);

            childView = (VoteItemView) getChildAt(i);
            childView.setVisibility(VISIBLE);
            childView.setOnVote(this);
            childView.setTitle(StringUtils.getIndexLabel(i) + ". " + bean.getContent());
            childView.setSelfVote(bean.getId() == votedId);

            if (votedId > 0) {
                count = bean.getCount();
                // The percent is rounded to the nearest whole number: 3 votes out of 8 gives
                // Math.round(37.5) = 38.
                voteCount = Math.round(count * 100f / this.voteCount);
                // Calling with 0 first switches the row into result mode, since VoteItemView
                // changes visibility only for 0. When the total is 0, the row stays at 0%.
                childView.setVoteProgress(0, 0);
                if (this.voteCount > 0) {
                    childView.setVoteProgress(voteCount, count);
                }
            } else {
                childView.setVoteProgress(-1, bean.getCount());
            }
        }
    }

    private void startAnimation() {
        if (votedId <= 0 || items == null) return;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Before the first frame, every row is reset to result mode at 0 so the bars grow
                // from empty.
                super.onAnimationStart(animation);
                VoteItemView childView;
                PostVoteBean bean;
                for (int i = 0, size = items.size(); i < size; i++) {
                    childView = (VoteItemView) getChildAt(i);
                    bean = items.get(i);
                    childView.setVisibility(VISIBLE);

                    childView.setTitle(StringUtils.getIndexLabel(i) + ". " + bean.getContent());
                    childView.setSelfVote(bean.getId() == votedId);
                    childView.setVoteProgress(0, 0);
                }
            }
        });

        animator.addUpdateListener(this::updateProgress);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            // end() jumps the animator to its final value, so the rows are left showing the full
            // results.
            animator.end();
        }
    }

    public VoteLayout setItemVoteListener(OnItemVoteListener listener) {
        this.itemVoteListener = listener;
        return this;
    }

    /**
     * 投票
     */
    public void vote(int votedId, boolean isNewAdd) {
        cancelAnimation();

        for (PostVoteBean bean : items) {
            if (votedId == bean.getId()) {
                // Every bean with the matching id gains one vote, and the total below rises by one
                // whether or not a match was found.
                bean.setCount(bean.getCount() + 1);
            }
        }

        voteCount += 1;

        this.votedId = votedId;

        // A fresh vote animates; otherwise the rows are rebound straight to the new counts.
        if (isNewAdd) {
            startAnimation();

        } else {
            bindItems();
        }
    }

    @Override
    public void onVote(View view) {
        int index = indexOfChild(view);
        if (index >= 0 && index < items.size()) {
            PostVoteBean item = items.get(index);
            if (itemVoteListener != null) {
                itemVoteListener.onItemVote(this, item);
            }
        }
    }

    /**
     * 设置数据
     */
    public void setItems(List<PostVoteBean> items, int votedId, int postId) {
        // A running animation ends on the old items, before they are replaced.
        cancelAnimation();
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }

        this.votedId = votedId;
        this.postId = postId;

        refreshItems();
    }

    public int getVoteCount() {
        return voteCount;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Scans from the last child, removes the first one that is not a VoteItemView and then
            // stops. bindItems casts every row to VoteItemView.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (!(getChildAt(i) instanceof VoteItemView)) {
                    removeViewAt(i);
                    ErrorLogger.reportMessage("布局不要要放其他类型子View");
                    break;
                }
            }
        }

        inflated = true;

        refreshItems();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            cancelAnimation();
        }
    }

    public interface OnItemVoteListener {
        void onItemVote(VoteLayout parent, PostVoteBean bean);
    }
}
