/*
 * Shows a post's comment thread as a flat list of rows built from a nested list of top-level
 * comments, each of which may hold a child list of replies. checkLoadMore rebuilds rows from
 * comments, and insertChildren lays out each parent's replies. Threads with fewer than five
 * replies show all of them; larger ones show two, or all when spread, followed by a CommentArrow
 * row that toggles expand and collapse. Edits go through addComment, removeComment or refresh,
 * which snapshot rows with showLoading, mutate comments, rebuild rows and let DiffUtil with
 * CommentDiffCallback send notifications shifted by one position. Likes are applied to the bean
 * and views at once and reverted if the request fails.
 */
package me.jaldavan.ui.adapter.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.community.CommentArrow;
import me.jaldavan.model.bean.community.IComment;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostCommentBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.ui.dialog.UserCardDialog;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.widget.ScrollNumberView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * Data positions here index rows, and every notification sent to RecyclerView adds one to them, so
 * data row 0 is reported as adapter position 1.
 */
public class CommentAdapter extends LoadMoreAdapter {

    /**
     * The post being viewed; its user and anonymous flag decide which comments get the author tag,
     * and its id feeds reply display names.
     */
    private final PostBean post;

    /**
     * Top-level comments owned by the caller and mutated in place by attachComment; each entry's
     * child list holds its replies, and rows is derived from it by checkLoadMore.
     */
    private final List<PostCommentBean> comments;

    /**
     * Flat display list of parents, visible replies and CommentArrow rows; only insertChildren and
     * checkLoadMore change it, and it has to be rebuilt after any change to comments.
     */
    private final List<IComment> rows = new ArrayList<>();

    /**
     * Builds the like and unlike requests sent from bindAdmire.
     */
    private final PostRequestFactory likeManager;

    public CommentAdapter(Context context, RecyclerView recyclerView, List<PostCommentBean> comments, PostBean post) {
        super(context, recyclerView);

        this.comments = comments;
        this.post = post;
        likeManager = new PostRequestFactory(context);

        // Builds rows before the first bind, since getDataCount reads rows rather than comments.
        checkLoadMore();
    }

    /**
     * Snapshots rows before a change by cloning each element, so DiffUtil can compare the old
     * state with the rebuilt list even though attachComment and insertChildren mutate the same
     * bean objects. Arrows are cloned as CommentArrow and every other row is cast to
     * PostCommentBean. If a clone throws, the elements copied so far are returned.
     */
    @NonNull
    private List<IComment> showLoading() {
        List<IComment> oldList = new ArrayList<>();
        try {
            for (IComment o : rows) {
                if (o instanceof CommentArrow) {
                    oldList.add((CommentArrow) ((CommentArrow) o).clone());
                } else {
                    oldList.add((PostCommentBean) ((PostCommentBean) o).clone());
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return oldList;
    }

    /**
     * Adds (isInsert true) or removes a comment in comments; null input does nothing. A reply goes
     * into the child list of the first top-level comment whose id matches either its topParentId
     * or its parentId, and removal relies on the beans' equals.
     */
    private void attachComment(PostCommentBean commentBean, boolean isInsert) {
        if (commentBean == null) {
            return;
        }
        // A topParentId of 0 marks a top-level comment: inserts go to the head of the list, and
        // removals fall through to comments.remove at the end.
        if (commentBean.getTopParentId() == 0) {
            if (isInsert) {
                comments.add(0, commentBean);
                return;
            }
        } else {
            PostCommentBean target = null;
            for (PostCommentBean comment : comments) {
                if (comment.getId() == commentBean.getTopParentId() || comment.getId() == commentBean.getParentId()) {
                    target = comment;
                    break;
                }
            }
            if (target != null) {
                List<PostCommentBean> children = target.getChild();
                if (children == null) {
                    target.setChild(children = new ArrayList<>());
                }
                if (isInsert) {
                    // Checked before adding, so a thread that had up to four replies is marked
                    // spread; e.g. a fifth reply arriving to four existing ones leaves all five
                    // showing once insertChildren adds the arrow.
                    if (children.size() < 5) {
                        target.setSpread(true);
                    }
                    children.add(commentBean);
                    return;
                }
                children.remove(commentBean);
                return;
            } else if (isInsert) {
                comments.add(commentBean);
                return;
            }
        }
        comments.remove(commentBean);
    }

    /**
     * Runs DiffUtil without move detection on the snapshot and the rebuilt rows and forwards each
     * update with positions shifted by one. Any exception during diffing is logged, reported and
     * replaced by a full notifyDataSetChanged.
     */
    private void dispatchDiff(List<IComment> oldList, List<IComment> newList) {
        try {
            DiffUtil.calculateDiff(new CommentDiffCallback(oldList, newList), false).dispatchUpdatesTo(new ListUpdateCallback() {
                @Override
                public void onInserted(int position, int count) {
                    CommentAdapter.this.notifyItemRangeInserted(position + 1, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    CommentAdapter.this.notifyItemRangeRemoved(position + 1, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    CommentAdapter.this.notifyItemMoved(fromPosition + 1, toPosition + 1);
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    CommentAdapter.this.notifyItemRangeChanged(position + 1, count, payload);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.reportException(e);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getDataCount() {
        return rows.size();
    }

    /**
     * View types come from each row: 0 for a parent comment, 1 and 2 for a reply, 3 for an arrow;
     * creation and binding both rely on this mapping.
     */
    @Override
    public int getDataItemViewType(int position) {
        return rows.get(position).getCommentType();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 share the reply layout and differ only in bind, where type 1 never shows
        // the reply-to prefix; any other type yields null.
        switch (viewType) {
            case 0:
                return new ParentViewHolder(inflater.inflate(R.layout.item_post_comment_parent, parent, false));

            case 1:
                return new ChildViewHolder(inflater.inflate(R.layout.item_post_comment_child, parent, false));

            case 2:
                return new ChildViewHolder(inflater.inflate(R.layout.item_post_comment_child, parent, false));

            case 3:
                return new ArrowViewHolder(inflater.inflate(R.layout.item_post_comment_arrow, parent, false));
        }
        return null;
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        IComment bean = rows.get(position);
        // Taken from the holder rather than the row, so the reply-prefix check below follows the
        // layout that was actually created.
        int type = holder.getItemViewType();
        if (holder instanceof ArrowViewHolder) {
            ArrowViewHolder viewHolder = (ArrowViewHolder) holder;
            CommentArrow arrow = (CommentArrow) bean;
            // Spread arrows show the collapse label with no tag; collapsed ones show the reply
            // count and store it as the describeText tag for the payload bind; a parent without a
            // child list hides the row but keeps its space.
            if (arrow.getCommentBean().isSpread()) {
                holder.itemView.setVisibility(View.VISIBLE);
                viewHolder.describeText.setText("收起所有回复");
                viewHolder.describeText.setTag(null);
            } else {
                List<PostCommentBean> children = arrow.getCommentBean().getChild();
                if (children != null) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    viewHolder.describeText.setText(String.format(Locale.getDefault(), "查看%d条评论", children.size()));
                    viewHolder.describeText.setTag(children.size());
                } else {
                    holder.itemView.setVisibility(View.INVISIBLE);
                    viewHolder.describeText.setTag(null);
                }
            }
            // 0 degrees while spread and 180 while collapsed, the same rotations onArrowClick
            // applies.
            viewHolder.arrowIcon.setRotation(arrow.getCommentBean().isSpread() ? 0 : 180);
            // onArrowClick reads the CommentArrow back from this tag.
            viewHolder.itemView.setTag(arrow);
            viewHolder.itemView.setOnClickListener(arrowClickListener);

        } else {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            PostCommentBean commentBean = (PostCommentBean) bean;
            bindHeader(viewHolder, commentBean);
            bindAdmire(viewHolder, commentBean);

            String content = commentBean.getContent();
            // The author tag appears only when the comment's user equals the post's user and the
            // anonymous flags match, so the author commenting with a different anonymous setting
            // than the post gets no tag.
            if (post.getUser().equals(commentBean.getUser()) && commentBean.getAnonymous() == post.getAnonymous()) {
                viewHolder.tagText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tagText.setVisibility(View.INVISIBLE);
            }
            viewHolder.timeText.setText(StringUtils.formatTime(commentBean.getCreateTime()));

            User replyUser = commentBean.getReplyUser();
            // Rows bound as type 1 skip the prefix; otherwise a reply-to name built from
            // community_reply_comment2 is prepended and greyed over just its own characters, e.g.
            // a 6-character prefix is coloured from 0 to 6.
            if (type != 1 && replyUser != null) {
                String nick = context.getResources().getString(R.string.community_reply_comment2, UserDataUtils.getDisplayName(replyUser, post.getId(), commentBean.parentIsAnonymous()));
                SpannableString ss = new SpannableString(nick + content);
                ss.setSpan(new ForegroundColorSpan(0xFF999999), 0, nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.contentText.setText(ss);
            } else {
                viewHolder.contentText.setText(content);
            }

            // Parent rows show the child indicator and hide the bottom line when they have at
            // least one reply, and the reverse when the child list is null or empty.
            if (type == 0) {
                ParentViewHolder parentViewHolder = (ParentViewHolder) viewHolder;
                List<PostCommentBean> children = commentBean.getChild();
                if (children == null || children.size() == 0) {
                    parentViewHolder.bottomLine.setVisibility(View.VISIBLE);
                    parentViewHolder.childArrow.setVisibility(View.INVISIBLE);
                } else {
                    parentViewHolder.bottomLine.setVisibility(View.INVISIBLE);
                    parentViewHolder.childArrow.setVisibility(View.VISIBLE);
                }
            }

            // onFooterClicked passes this bean tag to itemClickListener, and the like callback
            // uses it to check the holder still shows this comment.
            viewHolder.itemView.setTag(commentBean);
            viewHolder.itemView.setOnClickListener(this::onFooterClicked);
        }
    }

    /**
     * Partial bind used when CommentDiffCallback produced a payload; with none it defers to the
     * superclass. Only the first Bundle is read, a missing childCount key reads as 0, and holders
     * other than arrow and parent ignore the payload.
     */
    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        if (payloads.isEmpty()) {
            super.onBindDataViewHolder(holder, position, payloads);
            return;
        }
        Bundle payload = (Bundle) payloads.get(0);
        int commentSize = payload.getInt("childCount");
        if (holder instanceof ArrowViewHolder) {
            ArrowViewHolder viewHolder = (ArrowViewHolder) holder;
            TextView describeText = viewHolder.describeText;
            Integer lastSize = (Integer) describeText.getTag();
            if (lastSize != null) {
                if (lastSize != commentSize) {
                }
            }
            // Arrow payloads carry childCount only for collapsed threads, so the count label is
            // written directly; e.g. a change from 6 to 7 replies shows 7 and stores 7 as the tag.
            describeText.setText(String.format(Locale.getDefault(), "查看%d条评论", commentSize));
            describeText.setTag(commentSize);

        } else if (holder instanceof ParentViewHolder) {
            ParentViewHolder parentViewHolder = (ParentViewHolder) holder;
            // Zero replies shows the bottom line and hides the child indicator, e.g. after the
            // last reply of a parent is removed.
            if (commentSize == 0) {
                parentViewHolder.bottomLine.setVisibility(View.VISIBLE);
                parentViewHolder.childArrow.setVisibility(View.INVISIBLE);
            } else {
                parentViewHolder.bottomLine.setVisibility(View.INVISIBLE);
                parentViewHolder.childArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills avatar and nickname, returning before either is set when the holder has no avatar or
     * the comment has no user. Anonymous comments get a generated head icon keyed by uid and post
     * id; otherwise the image URL is requested at 38dp square with high priority, or a default
     * drawable is shown when the URL is empty.
     */
    private void bindHeader(CommentViewHolder holder, PostCommentBean bean) {
        User user = bean.getUser();
        if (holder.avatar == null || user == null) {
            return;
        }
        boolean isAnonymous = bean.isAnonymous();
        int postId = bean.getPostId();
        if (isAnonymous) {
            holder.avatar.displayResource(UserDataUtils.getAnonymousHeadIcon(user.getUid(), postId));
        } else {
            if (!TextUtils.isEmpty(user.getImgUrl())) {
                ImageRequest query = new ImageRequest(user.getImgUrl(), DensityUtils.dpToPx(38.0F), DensityUtils.dpToPx(38.0F));
                LoadRequest loadTask = holder.avatar.displayImage(query.resolveUrl());
                if (loadTask != null) {
                    loadTask.setPriority(Priority.HIGH);
                }
            } else {
                holder.avatar.displayResource(R.drawable.ic_item_head_bg);
            }
        }
        holder.nickText.setText(UserDataUtils.getDisplayName(user, postId, isAnonymous));

        // isAnonymous and user are captured from this bind, so the listener matches the comment
        // currently shown.
        holder.avatar.setOnClickListener(v -> onAvatarClick(isAnonymous, user, v));
    }

    /**
     * Marks the thread spread and lays its replies out again; nothing happens if it is already
     * spread. insertChildren returns {-1,-1} for threads under five replies, which triggers a full
     * refresh, or the start and count of the optional replies, e.g. {6,4} for six replies under a
     * parent at row 3, notified as inserted at adapter position 7.
     */
    public void expand(PostCommentBean commentBean) {
        if (commentBean.isSpread()) {
            return;
        }
        commentBean.setSpread(true);
        int[] positions = insertChildren(commentBean);
        if (positions.length == 2) {
            if (positions[0] == -1) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(positions[0] + 1, positions[1]);
            }
        }
    }

    /**
     * Mirror of expand: clears spread and lays the replies out again so only the first two and the
     * arrow remain, then reports the same start and count as removed. Threads under five replies
     * get {-1,-1} and their rows don't change, so nothing is notified.
     */
    public void collapse(PostCommentBean commentBean) {
        if (!commentBean.isSpread()) {
            return;
        }
        commentBean.setSpread(false);
        int[] positions = insertChildren(commentBean);
        if (positions.length == 2 && positions[0] != -1) {
            notifyItemRangeRemoved(positions[0] + 1, positions[1]);
        }
    }

    /**
     * The snapshot has to be taken before attachComment mutates comments and before checkLoadMore
     * rebuilds rows, or the diff would compare the new state with itself.
     */
    public void addComment(PostCommentBean commentBean) {
        List<IComment> oldList = showLoading();
        attachComment(commentBean, true);

        checkLoadMore();
        dispatchDiff(oldList, rows);
    }

    /**
     * Same sequence as addComment, with the comment taken out of the top-level list or out of its
     * parent's child list.
     */
    public void removeComment(PostCommentBean commentBean) {
        List<IComment> oldList = showLoading();
        attachComment(commentBean, false);
        checkLoadMore();
        dispatchDiff(oldList, rows);
    }

    /**
     * Rebuilds rows after the caller has changed comments; without animation it notifies a full
     * change, with animation it diffs against a snapshot taken before the rebuild.
     */
    public void refresh(boolean animate) {
        if (!animate) {
            checkLoadMore();
            notifyDataSetChanged();
            return;
        }
        List<IComment> oldRows = showLoading();
        checkLoadMore();
        dispatchDiff(oldRows, rows);
    }

    /**
     * Shows the like state and count and sets a click handler that flips both before the request
     * is sent. Each click disables the view for 500 ms, and nothing changes without a network
     * connection.
     */
    private void bindAdmire(CommentViewHolder viewHolder, PostCommentBean commentBean) {
        boolean isClick = commentBean.isUp();
        viewHolder.admireIcon.setSelected(isClick);
        viewHolder.admireCount.setNumber(commentBean.getUpCount(), true);
        viewHolder.admireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.disableClickTemporarily(v, 500L);
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastManager.showErrorRes(R.string.toast_net_error);
                    return;
                }
                // Toggles from the bean's current state, e.g. liked with 10 ups becomes unliked
                // with 9 and sends up=false.
                boolean isUp = commentBean.isUp();
                int upCount;
                if (isUp) {
                    upCount = commentBean.getUpCount() - 1;
                } else {
                    upCount = commentBean.getUpCount() + 1;
                }
                commentBean.setUp(!isUp);
                commentBean.setUpCount(upCount);
                viewHolder.admireCount.setNumber(upCount, true);
                viewHolder.admireIcon.setSelected(!isUp);
                ApiTask task = likeManager.setCommentUp(commentBean.getId(), !isUp);
                task.startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isInterrupted) {
                        // For result codes 50003 and 21104 the default failure handling is told
                        // the task was interrupted; for any other code it is told it was not.
                        super.onFailure(result, result.getCode() == 50003 || result.getCode() == 21104);
                        // roll back the optimistic like state
                        boolean isUp1 = commentBean.isUp();
                        // The revert toggles whatever the bean holds now, undoing exactly one
                        // flip: unliked with 9 goes back to liked with 10.
                        int upCount1;
                        if (isUp1) {
                            upCount1 = commentBean.getUpCount() - 1;
                        } else {
                            upCount1 = commentBean.getUpCount() + 1;
                        }
                        commentBean.setUpCount(upCount1);
                        commentBean.setUp(!isUp1);

                        // Holders are recycled, so the views are touched only while the holder's
                        // tag is still this bean; the bean itself is reverted either way.
                        if (viewHolder.itemView.getTag() == commentBean) {
                            viewHolder.admireCount.setNumber(upCount1, true);
                            viewHolder.admireIcon.setSelected(!isUp1);
                        }
                    }

                    // The finished task is removed from the activity's request list it is added to
                    // right after starting; context has to be a BaseActivity for both casts.
                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        ((BaseActivity) context).removeRequest(task);
                    }
                });
                ((BaseActivity) context).addRequest(task);
            }
        });
    }

    /**
     * Passes the row's tagged bean to itemClickListener with index 0; this is how a tap on a
     * comment row reaches the caller.
     */
    private void onFooterClicked(View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(v.getTag(), v, 0);
        }
    }

    /**
     * One listener shared by all arrow rows, which identify their thread through the view's tag.
     */
    View.OnClickListener arrowClickListener = this::onArrowClick;

    /**
     * Updates the clicked arrow's label, rotation and visibility directly before calling expand or
     * collapse, because those notify only the reply range and the arrow row itself is not rebound.
     */
    private void onArrowClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        CommentArrow commentArrow = (CommentArrow) v.getTag();
        PostCommentBean commentBean = commentArrow.getCommentBean();
        TextView describeText = v.findViewById(R.id.tv_describe);
        View arrowIcon = v.findViewById(R.id.iv_arrow);
        if (!commentBean.isSpread()) {
            arrowIcon.setRotation(0);
            v.setVisibility(View.VISIBLE);
            describeText.setText("收起所有回复");
            expand(commentBean);
        } else {
            arrowIcon.setRotation(180);
            List<PostCommentBean> children = commentBean.getChild();
            if (children == null) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
                describeText.setText(String.format(Locale.getDefault(), "查看%d条评论", children.size()));
            }
            collapse(commentBean);
        }
    }

    /**
     * 添加子评论至{@link #rows}
     */
    private int[] insertChildren(PostCommentBean parentBean) {
        // parentIndex becomes the slot right after the parent; a parent that is not in rows yields
        // an empty array, which expand and collapse ignore.
        int parentIndex = rows.indexOf(parentBean);
        if (parentIndex == -1) {
            return new int[0];
        }
        parentIndex += 1;
        List<PostCommentBean> children = parentBean.getChild();
        // The replies are first removed from rows so the method can rerun on a thread already laid
        // out; with no replies the empty array means there is nothing to notify.
        if (null == children || children.isEmpty()) {
            if (children != null) {
                rows.removeAll(children);
            }
            return new int[0];
        }
        rows.removeAll(children);

        int[] positions = new int[2];
        positions[0] = parentIndex;
        int count = children.size();
        if (count <= 0) {
            return new int[0];
        } else if (count < 5) {
            if (parentIndex < rows.size() && rows.get(parentIndex) instanceof CommentArrow) {
                rows.remove(parentIndex);
            }
            for (int i = 0; i < count; i++) {
                PostCommentBean childBean = children.get(i);
                rows.add(parentIndex + i, childBean);
            }
            positions[0] = -1;
            positions[1] = -1;
        } else {
            // Five or more: an arrow is placed right after the parent (appended when the parent is
            // the last row), then replies are inserted in front of it, each insert pushing the
            // arrow down. The first two are shown in every case, the rest only while spread.
            if (parentIndex < rows.size()) {
                if (! (rows.get(parentIndex) instanceof CommentArrow)) {
                    rows.add(parentIndex, new CommentArrow(parentBean));
                }
            } else {
                rows.add(new CommentArrow(parentBean));
            }
            for (int i = 0; i < 2 && i < count; i++) {
                PostCommentBean childBean = children.get(i);
                rows.add(parentIndex + i, childBean);
            }
            for (int i = 2; parentBean.isSpread() && i < count; i++) {
                PostCommentBean childBean = children.get(i);
                rows.add(parentIndex + i, childBean);
            }
            // Returns the position of the first optional reply and how many there are, e.g. a
            // parent at row 3 with 6 replies gives {6,4}, whether or not those replies were
            // inserted.
            positions[0] = parentIndex + 2;
            positions[1] = count - 2;
        }
        return positions;
    }

    /**
     * 整理评论数据，添加子评论，添加箭头
     */
    private void checkLoadMore() {
        // Rebuilds rows from scratch: each parent is appended, its child count refreshed, then
        // insertChildren lays out its replies, so at that moment parentIndex equals rows.size()
        // and any arrow is appended.
        rows.clear();
        for (PostCommentBean parentBean : comments) {
            rows.add(parentBean);
            parentBean.refreshChildCount();
            insertChildren(parentBean);
        }
    }

    /**
     * Anonymous users get a toast that differs by whether the avatar belongs to the signed-in
     * user; others open a UserCardDialog when their uid is non-empty, which needs context to be a
     * BaseActivity.
     */
    private void onAvatarClick(boolean isAnonymous, User user, View v) {
        if (isAnonymous) {
            ToastManager.showError(UserSession.getUid().equals(user.getUid()) ? "你已匿名" : "对方匿名");
        } else {
            String uid = user.getUid();
            if (!TextUtils.isEmpty(uid)) {
                new UserCardDialog((BaseActivity) context, user).show();
            }
        }
    }

    /**
     * Views shared by the parent and reply layouts; the avatar gets its rounded shape once here
     * rather than on every bind.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        AdoreImageView avatar;
        TextView nickText;
        TextView tagText;
        TextView timeText;
        TextView contentText;

        ScrollNumberView admireCount;
        ImageView admireIcon;
        View admireLayout;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_photo);
            avatar.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            nickText = itemView.findViewById(R.id.tv_nick);
            tagText = itemView.findViewById(R.id.tv_user_tag);
            timeText = itemView.findViewById(R.id.tv_time);

            contentText = itemView.findViewById(R.id.tv_content);

            admireCount = itemView.findViewById(R.id.iv_admire_count);
            admireIcon = itemView.findViewById(R.id.iv_admire);
            admireLayout = itemView.findViewById(R.id.layout_admire);
        }
    }

    /**
     * Adds the reply indicator and bottom line that the bind toggles by whether the parent has
     * replies.
     */
    private static class ParentViewHolder extends CommentViewHolder {

        View childArrow;
        View bottomLine;

        public ParentViewHolder(View itemView) {
            super(itemView);
            childArrow = itemView.findViewById(R.id.iv_child_arrow);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }
    }

    private static class ChildViewHolder extends CommentViewHolder {

        public ChildViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the expand and collapse row; describeText's tag carries the last reply count
     * shown.
     */
    private static class ArrowViewHolder extends RecyclerView.ViewHolder {

        View arrowIcon;
        TextView describeText;
        View bottomLine;

        public ArrowViewHolder(View itemView) {
            super(itemView);
            arrowIcon = itemView.findViewById(R.id.iv_arrow);
            describeText = itemView.findViewById(R.id.tv_describe);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }
    }

    /**
     * Compares a showLoading snapshot with the rebuilt rows: arrows match arrows of the same
     * parent id, comments match comments by id, and an arrow never matches a comment.
     */
    private class CommentDiffCallback extends DiffUtil.Callback {

        private List<IComment> oldList;
        private List<IComment> newList;

        public CommentDiffCallback(List<IComment> oldList, List<IComment> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            // A null list counts as empty.
            return oldList != null ? oldList.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newList != null ? newList.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            IComment oldComment = oldList.get(oldPosition);
            IComment newComment = newList.get(newPosition);
            boolean isOldBeanArrow = oldComment instanceof CommentArrow;
            boolean isNewBeanArrow = newComment instanceof CommentArrow;
            if (isOldBeanArrow && isNewBeanArrow) {
                PostCommentBean oldBean = ((CommentArrow) oldComment).getCommentBean();
                PostCommentBean newBean = ((CommentArrow) newComment).getCommentBean();
                if (oldBean.getId() != newBean.getId()) {
                    return false;
                }
            } else if (isOldBeanArrow || isNewBeanArrow) {
                return false;
            } else if (((PostCommentBean) oldComment).getId() != ((PostCommentBean) newComment).getId()) {
                return false;
            }
            return true;
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            IComment oldComment = oldList.get(oldPosition);
            IComment newComment = newList.get(newPosition);
            boolean isOldBeanArrow = oldComment instanceof CommentArrow;
            boolean isNewBeanArrow = newComment instanceof CommentArrow;
            // Arrows are unchanged while the parent's child count holds. Comments are compared by
            // id, like state and child count only, so other edits such as text or up count are not
            // reported as changes.
            if (isOldBeanArrow && isNewBeanArrow) {
                int oldCount = ((CommentArrow) oldComment).getCommentBean().getChildCount();
                int newCount = ((CommentArrow) newComment).getCommentBean().getChildCount();
                if (oldCount != newCount) {
                    return false;
                }
            } else if (!(isOldBeanArrow || isNewBeanArrow)) {
                PostCommentBean oldBean = (PostCommentBean) oldComment;
                PostCommentBean newBean = (PostCommentBean) newComment;
                if (oldBean.getId() != newBean.getId()) {
                    return false;
                }
                if (oldBean.isUp() != newBean.isUp()) {
                    return false;
                }
                if (oldBean.getChildCount() != newBean.getChildCount()) {
                    return false;
                }
            }
            return true;
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            IComment oldComment = oldList.get(oldItemPosition);
            IComment newComment = newList.get(newItemPosition);
            boolean isOldBeanArrow = oldComment instanceof CommentArrow;
            boolean isNewBeanArrow = newComment instanceof CommentArrow;

            // Builds a Bundle with the new childCount: for arrows only when the count changed and
            // the thread is collapsed, for comments whenever the count changed. An empty Bundle
            // becomes null, which makes RecyclerView do a full rebind, e.g. for a spread arrow
            // whose count goes from 6 to 7, or a comment whose like state alone changed.
            Bundle payload = new Bundle();
            if (isOldBeanArrow && isNewBeanArrow) {
                CommentArrow arrowBean = (CommentArrow) oldComment;
                int oldCount = arrowBean.getCommentBean().getChildCount();
                arrowBean = (CommentArrow) newComment;
                PostCommentBean commentBean = arrowBean.getCommentBean();
                int newCount = commentBean.getChildCount();
                if (oldCount != newCount) {
                    if (!commentBean.isSpread()) {
                        payload.putInt("childCount", newCount);
                    }
                }
            }
            if (!(isOldBeanArrow || isNewBeanArrow)) {
                PostCommentBean oldCommentBean = (PostCommentBean) oldComment;
                PostCommentBean newCommentBean = (PostCommentBean) newComment;
                if (oldCommentBean.getChildCount() != newCommentBean.getChildCount()) {
                    payload.putInt("childCount", newCommentBean.getChildCount());
                }
            }

            return payload.size() == 0 ? null : payload;
        }
    }
}
