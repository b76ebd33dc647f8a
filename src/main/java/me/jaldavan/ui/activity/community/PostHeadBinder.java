/*
 * Builds and fills the header of a post detail screen: the poster's avatar and name, the text, a
 * label, the like and comment counts, and either a photo area or a vote block. createHeadView
 * picks a layout and a holder subclass from getHeadType and stores the post and holder in fields.
 * It then calls doBindHeadView, which runs the bind methods; bindCounts and bindVote can run again
 * later against that same stored state. Photo views carry their URL, resolved thumbnail URL and
 * the whole photo list as view tags, and one shared click listener reads these to open a preview.
 * A like changes the post and views before its request is sent and is undone on failure, while a
 * vote changes the views only after the server answers; both post a PostChangeEvent on success.
 */
package me.jaldavan.ui.activity.community;

import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.Priority;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Locale;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRegionCalculator;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.component.preview.model.PreviewConfig;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.model.bean.community.PostPhotoBean;
import me.jaldavan.model.bean.community.PostVoteBean;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.dialog.UserCardDialog;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.widget.ScrollNumberView;
import me.jaldavan.widget.VoteLayout;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * Holds one post and one holder at a time; each createHeadView call replaces both, and every later
 * bind works on the latest pair.
 */
public class PostHeadBinder
{

    // 内容左边距
    private static final int MARGIN_LEFT_DP = 42;
    // 头像
    private static final int HEAD_ICON_SIZE_DP = 38;

    // 单图或无图
    private static final int IMAGE_TYPE_SINGLE = 0;
    // 多图
    private static final int IMAGE_TYPE_MULTI = 1;
    // 投票
    private static final int VOTE_TYPE = 2;

    private final BaseActivity activity;
    private final PostRequestFactory postApi;
    private PostBean post;
    /**
     * Side of one grid cell in pixels: screen width minus 92dp, split in three, truncated.
     * Example: a 1080px screen at density 3 gives (1080 - 276) / 3 = 268.
     */
    protected int imageSize;
    /**
     * Sent in every PostChangeEvent this binder posts.
     */
    private final String activityName;
    /**
     * Null until createHeadView runs; getHeadView, doBindHeadView, bindCounts and bindVote all
     * check it before use.
     */
    private PostHeadHolder holder;

    public PostHeadBinder(BaseActivity activity, PostRequestFactory postApi)
    {
        this.activity = activity;
        this.postApi = postApi;
        activityName = this.activity.getClass().getName();
        imageSize = (ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(this.activity, 92.0F)) / 3;
    }

    /**
     * Fits the file size into bounds of two cells wide by two thirds of that tall, sizes the view
     * to the calculator's destination rect, then copies the view's final layout size into the
     * request. With imageSize 268 the bounds are 536 by 357.
     */
    private void bindThumbSize(ImageView imageView, int width, int height, ImageRequest ir)
    {
        ImageRegionCalculator imageRegionCalculator = new ImageRegionCalculator(width, height, imageSize * 2, (imageSize * 2) / 3);
        ViewUtils.setViewSize(imageView, imageRegionCalculator.getDstRect().width(), imageRegionCalculator.getDstRect().height());
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        ir.setWidth(layoutParams.width);
        ir.setHeight(layoutParams.height);
    }

    /**
     * Binds one grid cell: the request is a square of imageSize on each side, and GIFs force the
     * original file instead of a thumbnail.
     */
    private void bindPhoto(List<PostPhotoBean> photos, AdoreImageView imageView, PostPhotoBean photoBean)
    {
        String logUrl = photoBean.getUrl();
        int requestW = imageSize;
        int requestH = imageSize;
        int fileW = photoBean.getWidth();
        int fileH = photoBean.getHeight();
        ImageRequest ir = new ImageRequest(logUrl);
        ir.setForceOriginal(photoBean.isGif()).setRowSize(fileW, fileH).setSize(requestW, requestH);


        // The three tags are what imageClickListener reads; R.id.thumb holds the resolved request
        // URL, which the preview gets as the thumbnail for this photo.
        imageView.setTag(R.id.url, logUrl);
        imageView.setTag(R.id.thumb, ir.resolveUrl());
        imageView.setTag(R.id.object, photos);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(imageClickListener);
        // 加载
        imageView.getOptions().setResize(requestW, requestH).setShapeSize(requestW, requestH).setImageDisplayer(ImageLoader.fadeTransition);
        // displayImage can return null, and then the priority step is skipped.
        LoadRequest task = imageView.displayImage(ir.resolveUrl());
        if (task != null)
        {
            task.setPriority(Priority.HIGH);
        }
    }

    /**
     * Shared by the single image and the grid cells. It rebuilds the preview list from the photo
     * list tagged on the tapped view and finds the matching cell through the view's grandparent:
     * child 0 is the top row and child 1 the bottom row.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            List<PostPhotoBean> photos = (List<PostPhotoBean>) v.getTag(R.id.object);

            // Both animation types are set to 0 for this preview.
            PreviewConfig.Builder builder = new PreviewConfig.Builder().setEnterAnimType(0).setExitAnimType(0);
            for (int i = 0; i < photos.size(); i++)
            {
                PostPhotoBean photoBean = photos.get(i);
                ImageView imageView;
                if (i < 3)
                {
                    // Indexes 0 to 2 map to the top row at the same position.
                    imageView = (ImageView) ((ViewGroup) ((ViewGroup) v.getParent().getParent()).getChildAt(0)).getChildAt(i);
                }
                else
                {
                    // Indexes from 3 on map to the bottom row, shifted by three; for example,
                    // photo 4 is bottom child 1.
                    imageView = (ImageView) ((ViewGroup) ((ViewGroup) v.getParent().getParent()).getChildAt(1)).getChildAt(
                            i - 3);
                }
                // The preview opens at the index of the tapped view. Every photo is still added,
                // so the user can swipe through the whole list; photos past the grid have no view.
                if (imageView == v)
                {
                    builder.setPosition(i);
                }
                // The view may be null here, and then no thumbnail URL is passed for that photo.
                builder.setPreviewInfo(photoBean.getUrl(), imageView == null ? null : (String) imageView.getTag(R.id.thumb), imageView, photoBean.isGif(), photoBean
                        .getWidth(), photoBean.getHeight(), photoBean.getWidth(), photoBean.getHeight());
            }
            AdoreImagePreview.showPreview(activity, builder.build());
        }
    };

    /**
     * Sends the chosen vote. The layout and count text change only in onVoteSuccess, after the
     * server accepts it or answers with code 50004.
     */
    VoteLayout.OnItemVoteListener voteListener = new VoteLayout.OnItemVoteListener()
    {

        @Override
        public void onItemVote(final VoteLayout layout, final PostVoteBean vote)
        {
            ApiTask task = postApi.setVote(vote);
            task.startWithListener(new DefaultTaskListener()
            {
                @Override
                public void onSuccess(ApiResult result)
                {
                    super.onSuccess(result);
                    // The post id comes from the tapped vote item, not from the stored post.
                    onVoteSuccess(layout, vote.getId(), vote.getPostId());
                }

                @Override
                public void onFailure(ApiResult result, boolean isCallbackMainThread)
                {
                    super.onFailure(result, true);
                    // 50004 时以返回的 voteId 更新投票
                    if (result.getCode() == 50004)
                    {
                        onVoteSuccess(layout, result.getInt("voteId"), vote.getPostId());
                    }
                }

                @Override
                public void onFinish(ApiTask task)
                {
                    super.onFinish(task);
                    // The activity tracks the task from start to finish; it is added after
                    // starting and dropped here once the request ends.
                    activity.removeRequest(task);
                }
            });
            activity.addRequest(task);
        }
    };

    /**
     * Hides the text view when the trimmed content is empty. Otherwise it shows the trimmed text
     * and sets the left margin to MARGIN_LEFT_DP, keeping the other margins.
     */
    private void bindContent(PostHeadHolder holder, PostBean postBean)
    {
        String content = postBean.getContent().trim();
        TextView contentView = holder.contentView;
        if (TextUtils.isEmpty(content))
        {
            contentView.setVisibility(View.GONE);
        }
        else
        {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            layoutParams.setMargins(DensityUtils.dpToPx(MARGIN_LEFT_DP), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
    }

    /**
     * Returns before touching anything, even the name, if the layout has no avatar view. The
     * caller passes the post id as serialNumber, and together with the anonymous flag it picks the
     * shown name and the anonymous avatar.
     */
    private void bindUser(PostHeadHolder holder, User user, boolean anonymous, int serialNumber)
    {
        if (holder.avatarView == null)
        {
            return;
        }

        // 显示马甲的名字
        holder.nickView.setText(UserDataUtils.getDisplayName(user, serialNumber, anonymous));
        // 显示马甲头像
        if (anonymous)
        {
            holder.avatarView.displayResource(UserDataUtils.getAnonymousHeadIcon(user.getUid(), serialNumber));
        }
        else
        {
            if (!TextUtils.isEmpty(user.getImgUrl()))
            {
                // The avatar request is a square HEAD_ICON_SIZE_DP wide, converted to pixels.
                ImageRequest ir = new ImageRequest(user.getImgUrl(), DensityUtils.dpToPx(HEAD_ICON_SIZE_DP), DensityUtils.dpToPx(HEAD_ICON_SIZE_DP));
                LoadRequest task = holder.avatarView.displayImage(ir.resolveUrl());
                if (task != null)
                {
                    task.setPriority(Priority.HIGH);
                }
            }
            else
            {
                // A poster with no image URL gets the default head drawable.
                holder.avatarView.displayResource(R.drawable.ic_item_head_bg);
            }
        }

        holder.avatarView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 匿名用户点击弹匿名信息
                if (anonymous)
                {
                    // Tapping an anonymous avatar shows one error message on the user's own post
                    // and another on someone else's, chosen by comparing the session uid with the
                    // poster's uid.
                    ToastManager.showError(UserSession.getUid().equals(user.getUid()) ? "你已匿名" : "对方匿名");
                }
                else
                {
                    // A poster with an empty uid opens no user card.
                    if (TextUtils.isEmpty(user.getUid()))
                    {
                        return;
                    }
                    new UserCardDialog(activity, user).show();
                }
            }
        });
    }

    /**
     * Passes the label itself as the "extra_label" extra, then runs the activity's enter-from-top
     * transition after starting the screen.
     */
    private void openLabelDetail(PostLabelBean postLabelBean, View view)
    {
        Intent intent = new Intent(activity, PostLabelDetailsActivity.class);
        intent.putExtra("extra_label", postLabelBean);
        activity.startActivity(intent);
        activity.enterFromTop();
    }

    /**
     * Lays photos into the 3 by 2 grid: the top row first, then the bottom row. The bottom row is
     * shown only beyond three photos. Cells with no photo are made INVISIBLE, so they keep their
     * space, and their tags are cleared. Example: 5 photos fill top 0 to 2 and bottom 0 to 1, and
     * bottom cell 2 is hidden. Photos past six get no cell but stay in the tagged list, so the
     * preview still shows them.
     */
    private void bindImages(MultiImageHolder holder, PostBean post)
    {
        final List<PostPhotoBean> photos = post.getPhotos();
        // Fewer than two photos is reported and the image area hidden, since getHeadType sends
        // such posts to the single-image path.
        if (photos == null || photos.size() < 2)
        {
            // 这里不应该用单张图片
            ErrorLogger.reportMessage("bindImages不应该出现单张图片，或者没有图片");
            holder.imageLayout.setVisibility(View.GONE);
            return;
        }
        holder.imageLayout.setVisibility(View.VISIBLE);
        final int size = photos.size();
        if (size > 3)
        {
            holder.bottomImageLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.bottomImageLayout.setVisibility(View.GONE);
        }

        int topCount = holder.topImageLayout.getChildCount();
        int downCount = holder.bottomImageLayout.getChildCount();

        int topShowImageCount = 0;
        int downShowImageCount = 0;

        // Stops at whichever runs out first, the photos or the top row's cells; topShowImageCount
        // ends as the number of cells filled.
        for (int i = 0; i < size && i < topCount; i++)
        {
            PostPhotoBean photoBean = photos.get(i);
            AdoreImageView imageView = (AdoreImageView) holder.topImageLayout.getChildAt(i);
            bindPhoto(photos, imageView, photoBean);
            topShowImageCount = i + 1;
        }

        if (size > topCount)
        {
            int j = 0;
            // i carries on from the first photo not placed in the top row, while j counts bottom
            // cells from zero.
            for (int i = topCount; i < size && j < downCount; i++, j++)
            {
                PostPhotoBean photo = photos.get(i);
                AdoreImageView imageView = (AdoreImageView) holder.bottomImageLayout.getChildAt(j);
                bindPhoto(photos, imageView, photo);
                downShowImageCount = j + 1;
            }
        }

        // Clearing the tags stops a reused cell from keeping data from an earlier bind.
        for (int i = topShowImageCount; i < topCount; i++)
        {
            View imageView = holder.topImageLayout.getChildAt(i);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setTag(R.id.url, null);
            imageView.setTag(R.id.thumb, null);
            imageView.setTag(R.id.object, null);
        }

        for (int j = downShowImageCount; j < downCount; j++)
        {
            View imageView = holder.bottomImageLayout.getChildAt(j);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setTag(R.id.url, null);
            imageView.setTag(R.id.thumb, null);
            imageView.setTag(R.id.object, null);
        }
    }

    /**
     * Only the first photo is shown; with no photos the image area is hidden.
     */
    private void bindSingleImage(SingleImageHolder holder, PostBean post)
    {
        if (post.getPhotos() == null || post.getPhotos().isEmpty())
        {
            holder.imageLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.imageLayout.setVisibility(View.VISIBLE);
            PostPhotoBean photo = post.getPhotos().get(0);
            final ImageRequest ir = new ImageRequest(photo.getUrl());
            final int fileW = photo.getWidth();
            final int fileH = photo.getHeight();
            ir.setForceOriginal(photo.isGif());
            ir.setRowSize(fileW, fileH);
            // 加载
            int requestW, requestH;
            // A forced original, which is a GIF, is shown at half its file pixel size read as dp.
            // For example, a 400x300 file becomes 200x150dp, which is 600x450px at density 3, and
            // that size goes to DensityUtils.getRect.
            if (ir.isForceOriginal())
            {
                requestW = DensityUtils.dpToPx(fileW / 2f);
                requestH = DensityUtils.dpToPx(fileH / 2f);
                if (requestW > 0 && requestH > 0)
                {
                    bindRectSize(holder.image, requestW, requestH, ir);
                }
                else
                {
                    bindRectSize(holder.image, ImageRequest.THUMB_MAX_WIDTH / 3, ImageRequest.THUMB_MAX_WIDTH / 3, ir);
                }
            }
            else
            {
                // Other images pass their file size to bindThumbSize, which fits it into the
                // thumbnail bounds.
                requestW = fileW;
                requestH = fileH;
                bindThumbSize(holder.image, requestW, requestH, ir);
            }
            holder.image.getOptions().setResize(requestW, requestH).setShapeSize(requestW, requestH).setImageDisplayer(ImageLoader.fadeTransition);
            LoadRequest task = holder.image.displayImage(ir.resolveUrl());
            if (task != null)
            {
                task.setPriority(Priority.HIGH);
            }

            // The same tags as a grid cell, so imageClickListener handles this view too; the list
            // here holds one photo.
            holder.image.setTag(R.id.url, photo.getUrl());
            holder.image.setTag(R.id.thumb, ir.resolveUrl());
            holder.image.setTag(R.id.object, post.getPhotos());
            holder.image.setOnClickListener(imageClickListener);
        }
    }

    /**
     * Stores the accepted vote id on the stored post and marks it in the layout. It then rewrites
     * the participant count through the TextView that bindVote put in the layout's tag, so
     * bindVote must have run first.
     */
    private void onVoteSuccess(final VoteLayout layout, int id, int postId)
    {
        post.setVoteId(id);
        layout.vote(id, true);
        ((TextView)layout.getTag()).setText(String.format(Locale.getDefault(), "%d人参与投票", layout.getVoteCount()));
        EventBus.getDefault().post(new PostChangeEvent(post, 1, activityName));
    }

    /**
     * Sizes the view to the rect from DensityUtils.getRect, then makes the request match the
     * view's final layout size.
     */
    private void bindRectSize(ImageView imageView, int width, int height, ImageRequest ir)
    {
        Rect rect = DensityUtils.getRect(width, height);
        ViewUtils.setViewSize(imageView, rect.width(), rect.height());
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        ir.setHeight(layoutParams.height);
        ir.setWidth(layoutParams.width);
    }

    /**
     * Applies a like toggle to the post and views at once, sends it, and toggles back on failure.
     * Example: not liked at 10 becomes liked at 11 with a request for true; a failure reads liked
     * at 11 and restores not liked at 10.
     */
    private void bindAdmire(final PostHeadHolder holder, final PostBean post)
    {
        boolean up = post.isUp();
        holder.admireIcon.setSelected(up);
        holder.admireLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Clicks are blocked for 500ms.
                ViewUtils.disableClickTemporarily(v, 500L);
                // Without a network connection nothing changes and an error toast is shown.
                if (!NetworkUtils.isNetworkAvailable(activity))
                {
                    ToastManager.showErrorRes(R.string.toast_net_error);
                    return;
                }
                // Read from the post at click time, not at bind time, so repeated taps toggle from
                // the current state.
                final boolean up = post.isUp();

                final int newCount;
                if (up)
                {
                    newCount = post.getUpCount() - 1;
                }
                else
                {
                    newCount = post.getUpCount() + 1;
                }
                post.setUp(!up);
                post.setUpCount(newCount);

                holder.admireCountView.setNumber(newCount, true);
                holder.admireIcon.setSelected(!up);

                ApiTask task = postApi.setForumUp(post.getId(), !up);
                task.startWithListener(new DefaultTaskListener()
                {
                    @Override
                    public void onSuccess(ApiResult result)
                    {
                        super.onSuccess(result);
                        EventBus.getDefault().post(new PostChangeEvent(post, 1, activityName));
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isCallbackMainThread)
                    {
                        // The base failure handler gets true as its second argument only for codes
                        // 50003 and 21104.
                        super.onFailure(result, result.getCode() == 50003 || result.getCode() == 21104);

                        boolean up1 = post.isUp();
                        final int newCount;
                        if (up1)
                        {
                            newCount = post.getUpCount() - 1;
                        }
                        else
                        {
                            newCount = post.getUpCount() + 1;
                        }
                        post.setUpCount(newCount);
                        post.setUp(!up1);

                        holder.admireCountView.setNumber(newCount, true);
                        holder.admireIcon.setSelected(!up1);

                    }

                    @Override
                    public void onFinish(ApiTask task)
                    {
                        super.onFinish(task);
                        activity.removeRequest(task);
                    }
                });
                activity.addRequest(task);
            }
        });
    }

    /**
     * Only the first label is shown; the view is hidden when there are no labels or the first
     * label has empty content. A tap opens its detail screen.
     */
    private void bindLabel(PostHeadHolder holder, PostBean post)
    {
        List<PostLabelBean> labels = post.getLabels();
        if (labels == null || labels.size() <= 0)
        {
            holder.labelView.setVisibility(View.GONE);
            return;
        }

        final PostLabelBean label = labels.get(0);

        if (TextUtils.isEmpty(label.getContent()))
        {
            holder.labelView.setVisibility(View.GONE);
            return;
        }
        holder.labelView.setVisibility(View.VISIBLE);
        holder.labelView.setText(label.getContent());
        holder.labelView.setOnClickListener(v -> openLabelDetail(label, v));
    }

    /**
     * Returns null before createHeadView has run.
     */
    View getHeadView()
    {
        if (holder == null)
        {
            return null;
        }

        return holder.itemView;
    }

    /**
     * Stores the post first because doBindHeadView reads it from the field. Single and multi-image
     * posts inflate the same layout and differ only in the holder, which adds the image views. The
     * layout is inflated with no parent view.
     */
    View createHeadView(@NonNull PostBean post)
    {
        this.post = post;
        final View contentView;
        switch (getHeadType(post))
        {
            case IMAGE_TYPE_SINGLE:
                contentView = LayoutInflater.from(activity).inflate(R.layout.head_post_detail_default, null);
                holder = new SingleImageHolder(contentView);
                break;
            case VOTE_TYPE:
                contentView = LayoutInflater.from(activity).inflate(R.layout.head_post_detail_vote, null);
                holder = new VoteHeadHolder(contentView);
                break;
            case IMAGE_TYPE_MULTI:
                contentView = LayoutInflater.from(activity).inflate(R.layout.head_post_detail_default, null);
                holder = new MultiImageHolder(contentView, imageSize, imageSize);
                break;
            default:
                contentView = null;
                break;
        }
        doBindHeadView();

        return contentView;
    }

    /**
     * A post of type 1 is a vote even if it has photos; two or more photos mean the grid; anything
     * else, including no photos, takes the single-image path.
     */
    public int getHeadType(PostBean post)
    {
        if (post.getType() == 1)
        {
            return VOTE_TYPE;
        }
        else if (post.getPhotos() != null && post.getPhotos().size() >= 2)
        {
            return IMAGE_TYPE_MULTI;
        }
        else
        {
            return IMAGE_TYPE_SINGLE;
        }
    }

    /**
     * Needs createHeadView to have set both post and holder; otherwise it reports a message and
     * binds nothing.
     */
    void doBindHeadView()
    {
        if (post == null || holder == null)
        {
            ErrorLogger.reportMessage("刷新数据之前，必须先绑定 调用bindHeadView");
            return;
        }

        PostHeadHolder holder = this.holder;
        User user = post.getUser();
        int position = post.getId();
        boolean anonymous = post.isAnonymous();

        // 绑定 用户信息
        bindUser(holder, user, anonymous, position);
        // 绑定 动态内容
        bindContent(holder, post);
        // 绑定 两个数量
        bindCounts();
        // 绑定 点赞
        bindAdmire(holder, post);
        // 绑定 标签
        bindLabel(holder, post);
        // 绑定 普通图片、 梗图、GIF
        int headType = getHeadType(post);
        // The casts rely on the holder having been built by createHeadView for the head type this
        // post has now.
        if (headType == IMAGE_TYPE_SINGLE)
        {
            bindSingleImage((SingleImageHolder) holder, post);
        }
        // 绑定 多张图片
        else if (headType == IMAGE_TYPE_MULTI)
        {
            bindImages((MultiImageHolder) holder, post);
        }
        // 绑定 投票
        else if (headType == VOTE_TYPE)
        {
            bindVote();
        }
    }

    /**
     * Can be called later to refresh the counts. The like count is set without animation here,
     * while a like tap animates it.
     */
    public void bindCounts()
    {
        PostHeadHolder holder = this.holder;
        if (post == null || this.holder == null)
        {
            ErrorLogger.reportMessage("刷新数据之前，必须先绑定 调用bindHeadView");
            return;
        }
        holder.commentCountView.setText(String.valueOf(post.getCommentCount()));
        holder.admireCountView.setNumber(post.getUpCount(), false);
    }

    /**
     * Does nothing unless the holder was built for a vote post. It sets the items with the post's
     * current vote id and shows the participant count, then stores the count view in the layout's
     * tag for onVoteSuccess.
     */
    public void bindVote()
    {
        if (!(holder instanceof VoteHeadHolder))
        {
            return;
        }
        VoteHeadHolder viewHolder = (VoteHeadHolder) this.holder;
        viewHolder.voteLayout.setItems(post.getVotes(), post.getVoteId(), post.getId());
        viewHolder.voteCountView.setText(String.format(Locale.getDefault(), "%d人参与投票", viewHolder.voteLayout.getVoteCount()));
        viewHolder.voteLayout.setItemVoteListener(voteListener);
        viewHolder.voteLayout.setTag(viewHolder.voteCountView);
    }

    /**
     * Looks up the views every header layout shares. The avatar uses the small rounded shape, and
     * the content text can be selected.
     */
    private static class PostHeadHolder
    {

        protected View itemView;
        // 头像
        private AdoreImageView avatarView;
        // 昵称
        private TextView nickView;
        // 内容
        private TextView contentView;
        // 评论数
        private TextView commentCountView;
        // 标签view
        private TextView labelView;
        // 点赞数
        private ScrollNumberView admireCountView;
        // 点赞图标
        private ImageView admireIcon;
        // 点赞点击区域
        private View admireLayout;

        public PostHeadHolder(View v)
        {
            itemView = v;
            avatarView = (AdoreImageView) v.findViewById(R.id.iv_photo);
            avatarView.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            nickView = (TextView) v.findViewById(R.id.tv_nick);
            contentView = (TextView) v.findViewById(R.id.tv_content);
            contentView.setTextIsSelectable(true);
            commentCountView = (TextView) v.findViewById(R.id.tv_comment_count);
            labelView = (TextView) v.findViewById(R.id.tv_label);
            admireCountView = (ScrollNumberView) v.findViewById(R.id.iv_admire_count);
            admireIcon = (ImageView) v.findViewById(R.id.iv_admire);
            admireLayout = v.findViewById(R.id.layout_admire);
        }
    }

    /**
     * Adds the vote list and its participant-count text for vote posts.
     */
    private static class VoteHeadHolder extends PostHeadHolder
    {

        private VoteLayout voteLayout;
        private TextView voteCountView;

        public VoteHeadHolder(View v)
        {
            super(v);
            voteLayout = (VoteLayout) v.findViewById(R.id.vl_vote);
            voteCountView = (TextView) v.findViewById(R.id.tv_vote_count);
        }
    }

    /**
     * imageLayout is the container that bind methods hide when there is nothing to show, and
     * topImageLayout receives the created image views.
     */
    static class ImageHeadHolder extends PostHeadHolder
    {

        LinearLayout topImageLayout;

        View imageLayout;

        public ImageHeadHolder(View v)
        {
            super(v);

            topImageLayout = (LinearLayout) v.findViewById(R.id.layout_top_image);
            imageLayout = v.findViewById(R.id.layout_image);
        }

        /**
         * Creates a center-cropped, rounded image view that uses the loading drawable for both
         * loading and error. It adds the view to the parent at the given size and returns it.
         */
        protected static AdoreImageView createImage(ViewGroup parent, int width, int height)
        {
            AdoreImageView imageView = new AdoreImageView(parent.getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOptionsByName(ImageShape.ROUND_RECT);
            imageView.getOptions().setLoadingImage(ImageLoader.loadingDrawable).setErrorImage(ImageLoader.loadingDrawable);
            imageView.setShowImageFrom(false);
            parent.addView(imageView, layoutParams);
            return imageView;
        }
    }

    /**
     * The single view starts at 0x0; bindThumbSize or bindRectSize sets its real size during
     * binding.
     */
    private static class SingleImageHolder extends ImageHeadHolder
    {
        AdoreImageView image;

        public SingleImageHolder(View v)
        {
            super(v);
            image = createImage(topImageLayout, 0, 0);
        }
    }

    /**
     * Fixes both rows' height to one cell and adds three cells to each row. This makes the 3 by 2
     * grid that bindImages fills and that imageClickListener indexes with its split at three.
     */
    private static class MultiImageHolder extends ImageHeadHolder
    {
        LinearLayout bottomImageLayout;

        public MultiImageHolder(View v, int width, int height)
        {
            super(v);
            bottomImageLayout = (LinearLayout) v.findViewById(R.id.layout_bottom_image);

            ViewGroup.LayoutParams topParam = topImageLayout.getLayoutParams();
            topParam.height = height;
            topImageLayout.setLayoutParams(topParam);

            ViewGroup.LayoutParams bottomParam = bottomImageLayout.getLayoutParams();
            bottomParam.height = height;
            bottomImageLayout.setLayoutParams(bottomParam);

            for (int i = 0; i < 3; i++)
            {
                createImage(topImageLayout, width, height);
                createImage(bottomImageLayout, width, height);
            }
        }
    }
}
