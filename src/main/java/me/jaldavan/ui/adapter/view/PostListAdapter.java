/*
 * Binds a list of community posts into a RecyclerView on top of LoadMoreAdapter, using three row
 * kinds: one image or none, several images, and a vote. getDataItemViewType picks the kind from
 * each post, onCreateDataViewHolder builds the matching holder, and onBindDataViewHolder fills the
 * shared author, content, like, label and menu parts before the part for that kind. Likes, votes
 * and reports go through PostRequestFactory tasks; each task is registered with the host activity
 * and removed again in onFinish. The adapter changes the PostBean objects in the shared list in
 * place and posts a PostChangeEvent carrying the source string after a like or vote succeeds.
 * Image views carry their url, thumbnail url and photo list as view tags, which photoClickListener
 * reads to open the previewer.
 */
package me.jaldavan.ui.adapter.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.image.ImageEngine;
import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.LoadResult;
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
import me.jaldavan.ui.activity.community.PostLabelDetailsActivity;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.ui.dialog.UserCardDialog;
import me.jaldavan.ui.fragment.ShareFragment;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ImageLoadListener;
import me.jaldavan.widget.ScrollNumberView;
import me.jaldavan.widget.VoteLayout;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * Relies on LoadMoreAdapter for inflater, context and itemClickListener, and supplies the
 * data-side count, ids, view types and binding.
 */
public class PostListAdapter extends LoadMoreAdapter {

    protected final BaseActivity activity;
    protected final PostRequestFactory taskFactory;

    /**
     * The caller's list is used as given, not copied, so rows and onVoteSuccess see and change the
     * same PostBean objects the caller holds.
     */
    private final List<PostBean> posts;
    private String source;
    private boolean showLabels = true;
    /**
     * Side length in pixels of each grid image in the multi-image row; also the base for the
     * single-image bounds in fitImageWide.
     */
    protected int imageSize;

    /**
     * Pixel width of one line of post text, used as the budget for ellipsizing emoji text.
     */
    private int contentWidth = -1;

    public PostListAdapter(BaseActivity context, RecyclerView recyclerView, List<PostBean> data, String source) {
        super(context, recyclerView);
        this.activity = context;
        this.posts = data;
        this.source = source;
        taskFactory = new PostRequestFactory(context);
        // One third of the screen width left after 92 dp of margins; for example a 1080 px screen
        // at density 3 gives (1080 - 276) / 3 = 268 px.
        imageSize = (ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(context, 92.0f)) / 3;
        contentWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPixels(72.0f);

        // Lets each of the three view types 0, 1 and 2 keep up to 8 spare holders for reuse while
        // scrolling.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 8);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 8);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 8);
    }

    @Override
    public int getDataCount() {
        return posts.size();
    }

    @Override
    public long getDataItemId(int position) {
        // With no data it falls back to the base id instead of reading an item from the empty
        // list.
        if (getDataCount() == 0) {
            return super.getDataItemId(position);
        }

        long objectId = posts.get(position).getObjectId();
        // Posts whose objectId is 0 fall back to the base id, so stable ids come from the server
        // object where there is one.
        return objectId == 0 ? super.getDataItemId(position) : objectId;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View root;
        // Types 0 and 1 inflate the same layout and differ only in the holder, which adds one
        // image view or three. The view-type numbers must match those returned by
        // getDataItemViewType.
        switch (viewType) {
            case 0:
                root = inflater.inflate(R.layout.item_post_default, parent, false);
                return new SingleImageViewHolder(root);
            case 1:
                root = inflater.inflate(R.layout.item_post_default, parent, false);
                return new MultiImageViewHolder(root, imageSize, imageSize);
            case 2:
                root = inflater.inflate(R.layout.item_post_vote, parent, false);
                return new VoteViewHolder(root);
            default:
                // Any other type yields no holder; onBindDataViewHolder returns early for a null
                // holder.
                return null;
        }
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder == null) {
            return;
        }
        final BaseViewHolder indexViewHolder = (BaseViewHolder) holder;
        // getPost returns an empty PostBean for a position past the end of the list, so binding
        // never indexes outside it.
        final PostBean post = getPost(position);

        // 作者
        bindAuthor(indexViewHolder, post);

        // 内容
        String trim = post.getContent().trim();
        // Content that is blank after trimming hides the text view. Because holders are recycled,
        // it is set back to visible in the other branch.
        if (TextUtils.isEmpty(trim)) {
            indexViewHolder.contentView.setVisibility(View.GONE);
        } else {
            indexViewHolder.contentView.setVisibility(View.VISIBLE);

            if (EmojiManager.getInstance(context).containsEmoji(trim)) {
                // Only text with emoji is pre-truncated, to a width of three content lines; for
                // example 864 px per line gives a budget of 2592 px of text, with the rest
                // replaced by an ellipsis.
                CharSequence sequence = TextUtils.ellipsize(trim, indexViewHolder.contentView.getPaint(), contentWidth * 3, TextUtils.TruncateAt.END);
                trim = (String) sequence;
            }
            indexViewHolder.contentView.setText(trim);
        }

        // 评论数
        indexViewHolder.commentCountView.setText(String.valueOf(post.getCommentCount()));

        // 点赞
        bindLikeButton(indexViewHolder, post);

        // 更多按钮，举报、分享
        bindMoreButton(indexViewHolder, post);

        // 标签
        if (showLabels) {
            bindLabel(indexViewHolder, post);
        } else {
            indexViewHolder.labelView.setVisibility(View.GONE);
        }

        // 图片、投票
        int viewType = indexViewHolder.getItemViewType();
        if (viewType == 0) {
            bindSingleImage((SingleImageViewHolder) indexViewHolder, post);
        } else if (viewType == 1) {
            bindMultiImages((MultiImageViewHolder) indexViewHolder, post);
        } else if (viewType == 2) {
            VoteViewHolder voteViewHolder = (VoteViewHolder) indexViewHolder;
            // The vote layout gets the post's options, the vote already chosen and the post id.
            // The count label is then filled from the layout's own total.
            voteViewHolder.voteLayout.setItems(post.getVotes(), post.getVoteId(), post.getId());
            voteViewHolder.voteCountView.setText(String.format(Locale.getDefault(), "%d人参与投票", voteViewHolder.voteLayout.getVoteCount()));
            voteViewHolder.voteLayout.setItemVoteListener(voteListener);
            // The count label is stored as the layout's tag so onVoteSuccess can refresh it from
            // the listener, which only receives the layout.
            voteViewHolder.voteLayout.setTag(voteViewHolder.voteCountView);
        }

        // The position is the one bound here; it is handed unchanged to the item click listener.
        indexViewHolder.itemView.setOnClickListener(v -> notifyPostClicked(post, position, v));
    }

    /**
     * 头像、名称
     */
    private void bindAuthor(BaseViewHolder holder, PostBean post) {
        User user = post.getUser();
        boolean anonymous = post.isAnonymous();
        // The post id is passed along with the uid to pick the anonymous head icon and the display
        // name, so those can differ from one post to another.
        int index = post.getId();

        // Without an avatar view, the avatar, name and avatar click are left as they were on the
        // recycled holder; without a user they are reset.
        if (holder.avatarView == null) {
            return;
        }
        if (user == null) {
            holder.avatarView.displayResource(R.drawable.ic_item_head_bg);
            holder.nickView.setText("");
            holder.avatarView.setOnClickListener(null);
            return;
        }

        // 头像
        if (anonymous) {
            // An anonymous post never loads the real avatar. It shows a built-in icon chosen from
            // the user id and the post id.
            int headIcon = UserDataUtils.getAnonymousHeadIcon(user.getUid(), index);
            holder.avatarView.displayResource(headIcon);
        } else if (!TextUtils.isEmpty(user.getImgUrl())) {
            // Asks for the avatar at 38 dp square, and raises the load to high priority when the
            // view returns a request.
            ImageRequest urlRequest = new ImageRequest(user.getImgUrl(), DensityUtils.dpToPixels(38.0f), DensityUtils.dpToPixels(38.0f));
            LoadRequest loadTask = holder.avatarView.displayImage(urlRequest.resolveUrl());
            if (loadTask != null) {
                loadTask.setPriority(Priority.HIGH);
            }
        } else {
            holder.avatarView.displayResource(R.drawable.ic_item_head_bg);
        }

        // 姓名
        holder.nickView.setText(UserDataUtils.getDisplayName(user, index, anonymous));
        // The listener captures this post's anonymous flag and user, so a recycled row opens the
        // right user.
        holder.avatarView.setOnClickListener(v -> onAvatarClicked(anonymous, user, v));
    }

    private void onAvatarClicked(boolean anonymous, User user, View v) {
        if (anonymous) {
            // For an anonymous author, one of two error toasts is shown, depending on whether the
            // current session uid equals the author's uid. No user card opens.
            ToastManager.showError(UserSession.getUid().equals(user.getUid()) ? "你已匿名" : "对方匿名");
        } else if (!TextUtils.isEmpty(user.getUid())) {
            new UserCardDialog(activity, user).show();
        }
    }

    /**
     * 点赞
     */
    private void bindLikeButton(final BaseViewHolder holder, final PostBean post) {
        boolean up = post.isUp();

        // 点赞
        holder.admireIcon.setSelected(up);

        // 点赞数
        holder.admireCountView.setNumber(post.getUpCount(), false);
        holder.admireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tapped view goes to ViewUtils.disableClickTemporarily with a 500 ms window
                // before any state changes.
                ViewUtils.disableClickTemporarily(v, 500L);

                if (!NetworkUtils.isConnected(context)) {
                    ToastManager.showErrorRes(R.string.toast_net_error);
                    return;
                }

                boolean isUp = post.isUp();
                // Optimistic toggle: the post and the views change before the request is sent. For
                // example, not liked with 10 likes becomes liked with 11, and the request asks for
                // !isUp.
                final int upCount = isUp ? post.getUpCount() - 1 : post.getUpCount() + 1;
                post.setUp(!isUp);
                post.setUpCount(upCount);
                holder.admireCountView.setNumber(upCount, true);
                holder.admireIcon.setSelected(!isUp);

                ApiTask task = taskFactory.setForumUp(post.getId(), !isUp);
                task.startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        // Only a successful toggle is broadcast, with change type 1 and this
                        // adapter's source.
                        EventBus.getDefault().post(new PostChangeEvent(post, 1, source));
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean anonymous) {
                        // The default failure handling receives true as its second argument only
                        // for codes 50003 and 21104; the incoming flag is ignored.
                        super.onFailure(result, result.getCode() == 50003 || result.getCode() == 21104);

                        // 回滚
                        boolean isUp = post.isUp();
                        int upCount = isUp ? post.getUpCount() - 1 : post.getUpCount() + 1;
                        post.setUpCount(upCount);
                        post.setUp(!isUp);
                        holder.admireCountView.setNumber(upCount, true);
                        holder.admireIcon.setSelected(!isUp);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        activity.removeRequest(task);
                    }
                });
                // The task is started and then registered with the activity; onFinish above
                // removes it again.
                activity.addRequest(task);
            }
        });
    }

    /**
     * 标签
     */
    private void bindLabel(BaseViewHolder holder, final PostBean post) {
        List<PostLabelBean> labelList = post.getLabels();
        // Only the first label is shown, and only when it has content. A null or empty list, or a
        // blank first label, hides the view.
        if (labelList == null || labelList.size() <= 0 || TextUtils.isEmpty(labelList.get(0).getContent())) {
            holder.labelView.setVisibility(View.GONE);
            return;
        }

        holder.labelView.setVisibility(View.VISIBLE);
        final PostLabelBean labels = labelList.get(0);
        holder.labelView.setText(labels.getContent());
        holder.labelView.setOnClickListener(v -> openLabel(labels, v));
    }

    private void openLabel(PostLabelBean labels, View v) {
        Intent intent = new Intent(context, PostLabelDetailsActivity.class);
        // The label object is passed whole under the "extra_label" key to
        // PostLabelDetailsActivity.
        intent.putExtra("extra_label", labels);
        context.startActivity(intent);
        ((BaseActivity) context).enterFromTop();
    }

    /**
     * 图片
     */
    private void bindMultiImages(MultiImageViewHolder holder, PostBean post) {
        List<PostPhotoBean> photos = post.getPhotos();
        // This row kind is chosen only for two or more photos, so fewer is reported as an error
        // and the image area is hidden.
        if (photos == null || photos.size() < 2) {
            ErrorLogger.reportMessage("bindImages不应该出现单张图片，或者没有图片");
            holder.imageContainer.setVisibility(View.GONE);
            return;
        }

        holder.imageContainer.setVisibility(View.VISIBLE);

        int size = photos.size();
        // The total count badge appears only when there are more photos than the three slots, e.g.
        // 5 photos shows "5 图" over the first three. INVISIBLE keeps its space in the layout.
        if (size > 3) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(String.format(Locale.getDefault(), "%d 图", size));
        } else {
            holder.countView.setVisibility(View.INVISIBLE);
        }

        int i = 0;
        int childCount = holder.imageContainer.getChildCount();
        // Fills as many child views as there are both photos and children. The multi-image holder
        // creates three children, so at most three photos are drawn.
        for (; i < size && i < childCount; i++) {
            AdoreImageView iv = (AdoreImageView) holder.imageContainer.getChildAt(i);
            final PostPhotoBean photoBean = photos.get(i);
            final String url = photoBean.getUrl();

            int width = imageSize;
            int height = imageSize;

            int rowWidth = photoBean.getWidth();
            int rowHeight = photoBean.getHeight();
            ImageRequest imageRequest = new ImageRequest(url);
            // GIFs are requested at original size; other photos use a resolved url sized to the
            // square slot, with the photo's own size given as the source size.
            imageRequest.setForceOriginal(photoBean.isGif())
                    .setRowSize(rowWidth, rowHeight)
                    .setSize(width, height);

            // These three tags are what photoClickListener reads: the full url, the url actually
            // shown, and the whole photo list.
            iv.setTag(R.id.url, url);
            iv.setTag(R.id.thumb, imageRequest.resolveUrl());
            iv.setTag(R.id.object, photos);
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(photoClickListener);
            // The decode options are capped and resized to a width by width square, matching the
            // square slot.
            iv.getOptions().setMaxSize(width, width).setResize(width, width).setThumbnailMode(true);
            iv.displayImage(imageRequest.resolveUrl());
        }

        // hide the unused image views and clear their tags
        for (; i < childCount; i++) {
            View view = holder.imageContainer.getChildAt(i);
            view.setVisibility(View.INVISIBLE);
            view.setTag(R.id.url, null);
            view.setTag(R.id.thumb, null);
            view.setTag(R.id.object, null);
        }
    }

    private void bindSingleImage(SingleImageViewHolder holder, PostBean post) {
        // A post with no photos hides the image area; the single-image row also serves posts
        // without images.
        if (post.getPhotos() == null || post.getPhotos().isEmpty()) {
            holder.imageContainer.setVisibility(View.GONE);
            return;
        }

        holder.imageContainer.setVisibility(View.VISIBLE);

        PostPhotoBean photo = post.getPhotos().get(0);
        ImageRequest imageRequest = new ImageRequest(photo.getUrl());

        int width = photo.getWidth();
        int height = photo.getHeight();
        imageRequest.setForceOriginal(photo.isGif());
        imageRequest.setRowSize(width, height);

        // Static images get a wide fit against the grid size. GIFs use their own size, halved and
        // converted from dp to pixels, e.g. 400x300 at density 3 becomes 600x450.
        if (!imageRequest.isForceOriginal()) {
            fitImageWide(holder.photoView, width, height, imageRequest);
        } else {
            width = DensityUtils.dpToPixels(width / 2.0f);
            height = DensityUtils.dpToPixels(height / 2.0f);
            // When the GIF size is unknown (zero or below), a square of one third of
            // THUMB_MAX_WIDTH is fitted instead.
            if (width > 0 && height > 0) {
                fitImageTall(holder.photoView, width, height, imageRequest);
            } else {
                fitImageTall(holder.photoView, ImageRequest.THUMB_MAX_WIDTH / 3, ImageRequest.THUMB_MAX_WIDTH / 3, imageRequest);
            }
        }

        // The max and resize values here are the local width and height: the photo's own size for
        // static images, and the converted size for GIFs.
        holder.photoView.getOptions().setMaxSize(width, height).setResize(width, height).setThumbnailMode(true);
        holder.photoView.displayImage(imageRequest.resolveUrl());
        holder.photoView.setTag(R.id.url, photo.getUrl());
        holder.photoView.setTag(R.id.thumb, imageRequest.resolveUrl());
        holder.photoView.setTag(R.id.object, post.getPhotos());
        holder.photoView.setOnClickListener(photoClickListener);
    }

    private void fitImageTall(ImageView imageView, int imageWidth, int imageHeight, ImageRequest imageRequest) {
        // The view is sized by DensityUtils.calculateFitRect. The request then copies the layout
        // params, so the requested size matches the size the view was given.
        Rect fitRect = DensityUtils.calculateFitRect(imageWidth, imageHeight);
        ViewUtils.setViewSize(imageView, fitRect.width(), fitRect.height());
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        imageRequest.setHeight(lp.height);
        imageRequest.setWidth(lp.width);
    }

    private void fitImageWide(ImageView imageView, int imageWidth, int imageHeight, ImageRequest imageRequest) {
        // The calculator gets the photo size and two bounds, imageSize * 2 and imageSize * 2 / 3,
        // e.g. 536 and 178 for an imageSize of 268. Its destination rect then sizes the view and
        // the request.
        ImageRegionCalculator imageInfo = new ImageRegionCalculator(imageWidth, imageHeight, imageSize * 2, imageSize * 2 / 3);
        ViewUtils.setViewSize(imageView, imageInfo.getDstRect().width(), imageInfo.getDstRect().height());
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        imageRequest.setWidth(lp.width);
        imageRequest.setHeight(lp.height);
    }

    protected void bindMoreButton(BaseViewHolder holder, final PostBean post) {
        // Layouts without a more button skip the menu entirely.
        if (holder.moreButton == null) {
            return;
        }

        holder.moreButton.setOnClickListener(v -> onMoreClicked(post, v));
    }

    private void onMoreClicked(PostBean post, View v) {
        showShareMenu(post);
    }

    private void notifyPostClicked(PostBean post, int position, View v) {
        ViewUtils.disableClickTemporarily(v);

        // Row clicks are passed on only when a listener was set on the base adapter; otherwise the
        // tap does nothing beyond the click throttle.
        if (itemClickListener != null) {
            itemClickListener.onClick(post, v, position);
        }
    }

    /**
     * 图片点击，浏览器
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the photo list stored as a tag at bind time, and takes sibling image views
            // from the clicked view's parent to use as thumbnails for the preview.
            List<PostPhotoBean> photoBeanList = (List<PostPhotoBean>) v.getTag(R.id.object);
            ViewGroup container = (ViewGroup) v.getParent();
            int count = container.getChildCount();

            PreviewConfig.Builder builder = new PreviewConfig.Builder()
                    .setEnterAnimType(0)
                    .setExitAnimType(0);

            for (int i = 0; i < photoBeanList.size(); i++) {
                String imageUrl;
                String thumbUrl;
                ImageView thumbView;
                PostPhotoBean photoBean = photoBeanList.get(i);

                // Photos with a matching child view pass that view and its shown url as the
                // thumbnail. Later photos, e.g. the fourth and fifth of five, get no view and no
                // thumbnail url.
                if (i < count) {
                    thumbView = (ImageView) container.getChildAt(i);
                    // The preview starts at the tapped view's index, e.g. 1 for the second of
                    // three images.
                    if (thumbView == v) {
                        builder.setPosition(i);
                    }

                    imageUrl = photoBean.getUrl();
                    thumbUrl = (String) thumbView.getTag(R.id.thumb);
                } else {
                    thumbView = null;
                    thumbUrl = null;
                    imageUrl = photoBeanList.get(i).getUrl();
                }

                // The photo's width and height are passed twice, once for each size pair the
                // previewer asks for.
                builder.setPreviewInfo(imageUrl, thumbUrl, thumbView, photoBean.isGif(), photoBean.getWidth(), photoBean.getHeight(), photoBean.getWidth(), photoBean.getHeight());
            }

            AdoreImagePreview.showPreview(activity, builder.build());
        }
    };

    /**
     * 投票
     */
    VoteLayout.OnItemVoteListener voteListener = new VoteLayout.OnItemVoteListener() {
        @Override
        public void onItemVote(VoteLayout layout, final PostVoteBean vote) {
            ApiTask task = taskFactory.setVote(vote);
            task.startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    onVoteSuccess(layout, vote.getId(), vote.getPostId());
                }

                @Override
                public void onFailure(ApiResult result, boolean anonymous) {
                    // Every vote failure passes true as the second argument to the default
                    // handling.
                    super.onFailure(result, true);

                    // 已经投过票了
                    if (result.getCode() == 50004) {
                        onVoteSuccess(layout, result.getInt("voteId"), vote.getPostId());
                    }
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    activity.removeRequest(task);
                }
            });
            activity.addRequest(task);
        }
    };

    private void onVoteSuccess(VoteLayout layout, int voteId, int postId) {
        // Finds the post by id and stores the chosen vote on it, so a rebind shows the vote. The
        // event is posted only when a matching post is found.
        if (posts != null) {
            PostBean post = null;
            for (PostBean postBean : posts) {
                if (postBean.getId() == postId) {
                    postBean.setVoteId(voteId);
                    post = postBean;
                    break;
                }
            }
            if (post != null) {
                EventBus.getDefault().post(new PostChangeEvent(post, 1, source));
            }
        }
        // The layout is updated even when no post matched. The count label comes from the tag set
        // in onBindDataViewHolder.
        layout.vote(voteId, true);
        TextView descTextView = (TextView) layout.getTag();
        descTextView.setText(String.format(Locale.getDefault(), "%d人参与投票", layout.getVoteCount()));
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    @Override
    public int getDataItemViewType(int position) {
        PostBean post = getPost(position);
        // Post type 1 is always a vote row, whatever photos it has.
        if (post.getType() == 1) {
            return 2;
        }

        // Two or more photos use the grid; one or none use the single-image row.
        if (post.getPhotos() != null && post.getPhotos().size() >= 2) {
            return 1;
        }

        return 0;
    }

    protected PostBean getPost(int position) {
        // Out-of-range positions yield a new empty PostBean instead of an exception.
        return position < posts.size() ? posts.get(position) : new PostBean();
    }

    private void sharePost(PostBean postBean) {
        final ShareFragment shareFragment = ShareFragment.newPostShare(postBean);

        final List<PostPhotoBean> photoBeanList = postBean.getPhotos();
        // Without photos, the dialog opens at once with a built-in icon.
        if (photoBeanList == null || photoBeanList.size() == 0) {
            shareFragment.setIconResource(activity, R.drawable.ic_community_share);
            shareFragment.showDialog(activity.getSupportFragmentManager());
        } else {
            PostPhotoBean bean = photoBeanList.get(0);
            // The share image is a thumbnail url built from the first photo's url and size, with
            // the numbers 200 and 60 as given.
            final String imgUrl = StringUtils.buildThumbUrl(bean.getUrl(), 200, bean.getWidth(), bean.getHeight(), 60);
            activity.showLoading();

            DiskCacheEntry cacheEntry = ImageLoader.getCacheEntry(imgUrl);
            // A cached, non-empty file is used right away. Otherwise the thumbnail is downloaded
            // and the dialog opens once the download's state changes.
            if (cacheEntry == null || FileUtils.isEmptyFile(cacheEntry.getFile())) {
                ImageEngine.with(context).download(imgUrl, new ImageLoadListener() {
                    @Override
                    public void onCompleted(LoadResult response) {
                        if (response.getDiskCacheEntry().getFile() != null) {
                            shareFragment.setImage(activity, response.getDiskCacheEntry().getFile(), imgUrl);
                        }
                        super.onCompleted(response);
                    }

                    @Override
                    public void onStateChanged() {
                        super.onStateChanged();
                        // The loading indicator is hidden and the dialog shown only while the
                        // activity still exists; a destroyed activity skips both.
                        if (!activity.isDestroyed()) {
                            activity.hideLoading();
                            shareFragment.showDialog(activity.getSupportFragmentManager());
                        }
                    }
                }).commit();
            } else {
                activity.hideLoading();
                shareFragment.setImage((Activity) context, cacheEntry.getFile(), imgUrl);
                shareFragment.showDialog(activity.getSupportFragmentManager());
            }

            // This tracking event is sent only on the path with a photo.
            EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_POST_SHARE);
        }
    }

    /**
     * 举报
     */
    private void reportPost(final int id) {
        BottomListDialog dialog = new BottomListDialog(context);
        // The tapped item's index in the report reason array is sent as the reason, with type 1 as
        // the last argument.
        dialog.setItems(activity.getResources().getStringArray(R.array.report));
        dialog.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // startWithListener returns the task, so the chained result is what gets
                // registered and later removed.
                ApiTask task = taskFactory.reportPostOrComment(id, position, 1).startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        ToastManager.showRes(R.string.toast_others_center_report_success);
                        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_POST_REPORT);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        activity.removeRequest(task);
                    }
                });
                activity.addRequest(task);
            }
        });
        dialog.show();
    }

    /**
     * 更多菜单：分享、删除或举报
     */
    private void showShareMenu(final PostBean postBean) {
        // The viewer owns the post only when the post has a user whose uid equals the session uid.
        // Posts without a user always offer report.
        final boolean isOwner = postBean.getUser() != null && UserSession.getUid().equals(postBean.getUser().getUid());
        BottomListDialog dialog = new BottomListDialog(activity);
        dialog.setItems(new String[]{"分享", isOwner ? "删除" : "举报"});
        int colorBlack = activity.getResources().getColor(R.color.theme_color);
        // The second item is drawn in a fixed red only when it is the delete option; otherwise it
        // uses the theme color.
        int colorDelete = isOwner ? 0xffdf2424 : colorBlack;
        dialog.setColors(colorBlack, colorDelete);
        dialog.setItemClickListener(index -> handleMenuChoice(postBean, isOwner, index));
        dialog.show();
    }

    /**
     * 分享、删除或举报
     */
    private void handleMenuChoice(PostBean postBean, boolean isOwner, int index) {
        // Index 0 is always share. Index 1 is delete for the owner and report for anyone else,
        // matching the item order set in showShareMenu.
        if (index == 0) {
            sharePost(postBean);
        } else if (index == 1) {
            if (isOwner) {
                ViewUtils.showDeletePostDialog(activity, postBean);
            } else {
                reportPost(postBean.getId());
            }
        }
    }

    /**
     * Shared base for image rows: it finds the image container and count label and can add image
     * views to the container.
     */
    private static class ImageContainerViewHolder extends BaseViewHolder {

        LinearLayout imageContainer;
        TextView countView;

        public ImageContainerViewHolder(View itemView) {
            super(itemView);
            countView = (TextView) itemView.findViewById(R.id.tv_image_count);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.layout_image);
        }

        /**
         * Each call appends a new center-cropped, rounded image view to the container. The order
         * of calls sets each view's child index, which bindMultiImages and the preview rely on.
         */
        protected AdoreImageView createImageView(int width, int height) {
            AdoreImageView imageView = new AdoreImageView(itemView.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOptionsByName(ImageShape.ROUND_RECT);
            imageView.getOptions().setLoadingImage(ImageLoader.loadingDrawable).setErrorImage(ImageLoader.loadingDrawable);
            imageView.setShowImageFrom(false);
            imageContainer.addView(imageView, lp);
            return imageView;
        }
    }

    /**
     * Finds every common view by id. Any of them can be absent from a layout; the adapter checks
     * only avatarView and moreButton for null.
     */
    protected static class BaseViewHolder extends RecyclerView.ViewHolder {
        AdoreImageView avatarView;
        TextView nickView;
        TextView contentView;
        TextView commentCountView;
        TextView labelView;
        ScrollNumberView admireCountView;
        ImageView admireIcon;
        View admireLayout;
        View moreButton;

        public BaseViewHolder(View itemView) {
            super(itemView);
            avatarView = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            if (avatarView != null) {
                avatarView.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            }
            nickView = (TextView) itemView.findViewById(R.id.tv_nick);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            commentCountView = (TextView) itemView.findViewById(R.id.tv_comment_count);
            labelView = (TextView) itemView.findViewById(R.id.tv_label);
            admireCountView = (ScrollNumberView) itemView.findViewById(R.id.iv_admire_count);
            admireIcon = (ImageView) itemView.findViewById(R.id.iv_admire);
            admireLayout = itemView.findViewById(R.id.layout_admire);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }

    static class SingleImageViewHolder extends ImageContainerViewHolder {
        AdoreImageView photoView;

        public SingleImageViewHolder(View itemView) {
            super(itemView);
            // Starts at 0x0; bindSingleImage sets the real size on each bind.
            photoView = createImageView(0, 0);
        }
    }

    static class MultiImageViewHolder extends ImageContainerViewHolder {
        ImageView photoView1;
        ImageView photoView2;
        ImageView photoView3;

        public MultiImageViewHolder(View itemView, int photoWidth, int photoHeight) {
            super(itemView);

            // The container height is fixed to the slot height before the three equal slots are
            // added.
            ViewGroup.LayoutParams lp = imageContainer.getLayoutParams();
            lp.height = photoHeight;
            imageContainer.setLayoutParams(lp);
            photoView1 = createImageView(photoWidth, photoHeight);
            photoView2 = createImageView(photoWidth, photoHeight);
            photoView3 = createImageView(photoWidth, photoHeight);
        }
    }

    /**
     * Vote rows add the vote layout and its participant count label to the common views.
     */
    static class VoteViewHolder extends BaseViewHolder {
        private VoteLayout voteLayout;
        private TextView voteCountView;

        public VoteViewHolder(View itemView) {
            super(itemView);
            voteLayout = (VoteLayout) itemView.findViewById(R.id.vl_vote);
            voteCountView = (TextView) itemView.findViewById(R.id.tv_vote_count);
        }
    }
}
