/*
 * Lists a user's own posts with three holders chosen by view type: simple, multi-image and vote.
 * The view type and the post binding are inherited. Each holder here also implements DateBindable,
 * so onBindDataViewHolder can compare a post's creation day with the previous post's. From that it
 * decides whether to show a date and whether to include the year. bindDate renders the result from
 * StringUtils.formatDate output, splitting it on "--" and hiding the views when there is nothing
 * to show.
 */
package me.jaldavan.ui.adapter.view;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.CalendarUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.widget.font.TextView;

/**
 * 发布的帖子列表
 */
public class PostAdapter extends PostListAdapter {
    
    //简单的帖子ViewHolder
    private static final int VIEW_TYPE_POST_SIMPLE = 0;
    //带有图片的帖子ViewHolder
    private static final int VIEW_TYPE_POST_COUNTER = 1;
    //投票帖ViewHolder
    private static final int VIEW_TYPE_POST_VOTE = 2;
    
    /**
     * @param activity 所在的activity
     */
    public PostAdapter(BaseActivity activity, RecyclerView list, List<PostBean> posts, String userId) {
        super(activity, list, posts, userId);
    }
    
    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case VIEW_TYPE_POST_SIMPLE:
                itemView = inflater.inflate(R.layout.item_self_post_default, parent, false);
                return new SimplePostViewHolder(itemView);
            case VIEW_TYPE_POST_COUNTER:
                itemView = inflater.inflate(R.layout.item_self_post_default, parent, false);
                return new CountedPostViewHolder(itemView, imageSize, imageSize);
            case VIEW_TYPE_POST_VOTE:
                itemView = inflater.inflate(R.layout.item_self_post_vote, parent, false);
                return new VotePostViewHolder(itemView);
        }
        return null;
    }
    
    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int rawPosition) {
        // The parent binds the post content first; this override only fills in the date column.
        super.onBindDataViewHolder(holder, rawPosition);
        PostBean post = getPost(rawPosition);
        long time = post.getCreateTime();
        if (holder instanceof DateBindable) {
            // The first post always shows its date, with the year only when it was not created
            // today.
            if (rawPosition == 0) {
                //第一条帖子
                ((DateBindable) holder).setDate(time, !CalendarUtils.isSameDayAsToday(time));
                return;
            }
            PostBean prevPost = getPost(rawPosition - 1);
            // On a new day the year appears only when this post is not from today and the previous
            // one is. For example, a post from an earlier day after one from today gets a year,
            // while two earlier days in a row get none.
            if (!CalendarUtils.isSameDay(prevPost.getCreateTime(), post.getCreateTime())) {
                ((DateBindable) holder).setDate(time, !CalendarUtils.isSameDayAsToday(time) && CalendarUtils.isSameDayAsToday(prevPost.getCreateTime()));
                return;
            }
            //与之前的帖子日期相同,就不显示日期
            ((DateBindable) holder).setDate(-1, false);
        }
    }
    
    /**
     * Lets onBindDataViewHolder set the date on any of the three holders without knowing its
     * concrete type.
     */
    private interface DateBindable {
        void setDate(long date, boolean showYear);
    }
    
    /**
     * The formatted text is split on "--". Three parts are read as year, month and day in that
     * order. One part is shown whole in the day view at the smaller size, with the month hidden.
     * Any other count, or a time of 0 or less, falls through to hiding everything.
     */
    private static void bindDate(TextView dateView, TextView monthView, TextView yearView, long time, boolean showYear) {
        if (time > 0) {
            String text = StringUtils.formatDate(time);
            String[] arr = text.split("--");
            if (arr.length == 3) {
                dateView.setVisibility(View.VISIBLE);
                monthView.setVisibility(View.VISIBLE);
                //日期
                dateView.setText(arr[2]);
                // Sizes are set on every bind, in pixels from dimension resources, because the
                // single-part branch gives the same day view a smaller size that a recycled view
                // would otherwise keep.
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateView.getContext().getResources().getDimension(R.dimen.text_size_15));
                //月
                monthView.setText(arr[1]);
                monthView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateView.getContext().getResources().getDimension(R.dimen.text_size_13));
                //年
                if (showYear) {
                    yearView.setText(arr[0]);
                    yearView.setVisibility(View.VISIBLE);
                } else {
                    yearView.setVisibility(View.GONE);
                }
                return;
            } else if (arr.length == 1) {
                dateView.setVisibility(View.VISIBLE);
                monthView.setVisibility(View.INVISIBLE);
                yearView.setVisibility(View.GONE);
                dateView.setText(text);
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateView.getContext().getResources().getDimension(R.dimen.text_size_13));
                return;
            }
        }
        // INVISIBLE keeps the day and month space reserved so rows stay aligned, while GONE
        // collapses the year.
        dateView.setVisibility(View.INVISIBLE);
        monthView.setVisibility(View.INVISIBLE);
        yearView.setVisibility(View.GONE);
    }
    
    //帖子+1张图片+按钮
    private static class SimplePostViewHolder extends SingleImageViewHolder implements DateBindable {
        private View shareButton;
        private TextView dateView;
        private TextView monthView;
        private TextView yearView;
        
        /**
         * Looks up the date column views and bolds the day; the layout must contain tv_day,
         * tv_month and tv_year.
         */
        public SimplePostViewHolder(View itemView) {
            super(itemView);
            shareButton = itemView.findViewById(R.id.btn_share);
            dateView = itemView.findViewById(R.id.tv_day);
            dateView.setTypeface(dateView.getTypeface(), Typeface.BOLD);
            monthView = itemView.findViewById(R.id.tv_month);
            yearView = itemView.findViewById(R.id.tv_year);
        }
        
        
        @Override
        public void setDate(long date, boolean showYear) {
            // Delegates to bindDate so all three holders render dates identically.
            bindDate(dateView, monthView, yearView, date, showYear);
        }
    }
    
    //帖子+?张图片+按钮
    private static class CountedPostViewHolder extends MultiImageViewHolder implements DateBindable {
        private View shareButton;
        private TextView dateView;
        private TextView monthView;
        private TextView yearView;
        
        /**
         * Same date-column lookup as the simple holder, with width and height passed on to the
         * multi-image base.
         */
        public CountedPostViewHolder(View itemView, int width, int height) {
            super(itemView, width, height);
            shareButton = itemView.findViewById(R.id.btn_share);
            dateView = itemView.findViewById(R.id.tv_day);
            dateView.setTypeface(dateView.getTypeface(), Typeface.BOLD);
            monthView = itemView.findViewById(R.id.tv_month);
            yearView = itemView.findViewById(R.id.tv_year);
        }
        
        @Override
        public void setDate(long date, boolean showYear) {
            bindDate(dateView, monthView, yearView, date, showYear);
        }
    }
    
    //投票帖+按钮
    private static class VotePostViewHolder extends VoteViewHolder implements DateBindable {
        private View shareButton;
        private TextView dateView;
        private TextView monthView;
        private TextView yearView;
        
        /**
         * The vote layout must provide btn_share, tv_day, tv_month and tv_year like the default
         * post layout.
         */
        public VotePostViewHolder(View itemView) {
            super(itemView);
            shareButton = itemView.findViewById(R.id.btn_share);
            dateView = itemView.findViewById(R.id.tv_day);
            dateView.setTypeface(dateView.getTypeface(), Typeface.BOLD);
            monthView = itemView.findViewById(R.id.tv_month);
            yearView = itemView.findViewById(R.id.tv_year);
        }
        
        @Override
        public void setDate(long date, boolean showYear) {
            bindDate(dateView, monthView, yearView, date, showYear);
        }
    }
}
