/*
 * Shows post notices in a RecyclerView, with paging to load more items handled by the
 * LoadMoreAdapter base class. Each row gets one of two holders, chosen by whether its post has
 * only photos. Both holders inflate the same layout: the text holder shows the post content, and
 * the photos holder adds three thumbnail slots. Binding fills a row in a fixed order: the post
 * preview, the author, the reply and comment lines, the action and time, and then a row click that
 * is forwarded to itemClickListener. The caller's list is read directly, so counts and positions
 * follow whatever that list holds.
 */
package me.jaldavan.ui.adapter.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.image.request.Priority;
import com.allaren.image.request.LoadRequest;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostCommentBean;
import me.jaldavan.model.bean.community.PostNoticeBean;
import me.jaldavan.model.bean.community.PostPhotoBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.ui.dialog.UserCardDialog;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

public class NoticeAdapter extends LoadMoreAdapter {

    /**
     * The caller's list, read on every count, id, type and bind call.
     */
    private final List<PostNoticeBean> notices;
    /**
     * Pixel size for 25dp, taken from the context once in the constructor. It sets the thumbnail
     * view size, the decode limit and the size passed in thumbnail URLs.
     */
    private int avatarSize;

    public NoticeAdapter(Context context, RecyclerView recycler, List<PostNoticeBean> notices) {
        super(context, recycler);
        this.notices = notices;

        this.avatarSize = DensityUtils.dpToPx(context, 25.0F);
    }

    @Override
    public int getDataCount() {
        return notices.size();
    }

    @Override
    public long getDataItemId(int position) {
        // An object id of 0 counts as missing, so the base adapter supplies the id instead.
        long id = notices.get(position).getObjectId();
        return id == 0 ? super.getDataItemId(position) : id;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Type 2 comes from getDataItemViewType for photo-only posts, and every other type gets a
        // TextHolder. Both holders inflate item_post_notice and differ only in how they set it up.
        if (viewType == 2) {
            return new PhotosHolder(inflater.inflate(R.layout.item_post_notice, parent, false), avatarSize);
        } else {
            return new TextHolder(inflater.inflate(R.layout.item_post_notice, parent, false));
        }
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoticeHolder mHolder = (NoticeHolder) holder;

        PostNoticeBean data = notices.get(position);
        PostBean post = data.getPost();

        PostCommentBean replyComment = data.getReplyComment();
        PostCommentBean comment = data.getComment();

        bindPost(mHolder, post, position);
        // The post id, not the adapter position, is passed as bindUser's "position", so the
        // display name and anonymous icon stay the same for one post wherever the row appears.
        // When bindPost returned early on a null post, the adapter position is passed instead.
        bindUser(mHolder, data.getUser(), data.isAnonymous(), post != null ? post.getId() : position);

        // For notice type 3, the comment goes into the reply line and the plain comment line is
        // hidden. Other types use both fields in their own lines.
        if (data.getType() == 3) {
            bindReplyComment(mHolder, comment);
            bindComment(mHolder, null);
        } else {
            bindReplyComment(mHolder, replyComment);
            bindComment(mHolder, comment);
        }

        bindAction(mHolder, data);

        // The listener captures the position at bind time, so clicks report the position this row
        // had when it was last bound.
        mHolder.itemView.setOnClickListener(v -> onItemClick(data, mHolder, position, v));
    }

    @Override
    public int getDataItemViewType(int position) {
        PostBean post = notices.get(position).getPost();
        if (post == null) {
            return super.getDataItemViewType(position);
        }

        List<PostPhotoBean> photos = post.getPhotos();

        // A post is photo-only (type 2) when its content is null or empty and it has at least one
        // photo. For example, empty text with two photos gives 2, while any text, or no photos,
        // gives 1.
        return ((TextUtils.isEmpty(post.getContent())) && photos != null && photos.size() > 0) ? 2 : 1;
    }

    private void onItemClick(PostNoticeBean data, NoticeHolder holder, int position, View v) {
        // Turns off clicks on the view for a short time so a quick double tap isn't handled twice.
        ViewUtils.disableClickTemporarily(v);
        if (itemClickListener != null) {
            itemClickListener.onClick(data, holder.itemView, position);
        }
    }

    private void bindUser(NoticeHolder holder, User owner, boolean anonymous, int position) {
        holder.nickName.setText(UserDataUtils.getDisplayName(owner, position, anonymous));
        if (anonymous) {
            // An anonymous author gets an icon chosen from their uid and the passed position,
            // never their real avatar.
            holder.avatar.displayResource(UserDataUtils.getAnonymousHeadIcon(owner.getUid(), position));
        } else {
            if (!TextUtils.isEmpty(owner.getImgUrl())) {
                // The avatar is requested at 38dp square. resolveUrl builds the URL that is
                // loaded.
                ImageRequest request = new ImageRequest(
                        owner.getImgUrl(), DensityUtils.dpToPx(38.0F), DensityUtils.dpToPx(38.0F));
                LoadRequest task = holder.avatar.displayImage(request.resolveUrl());
                // displayImage can return no task, so the HIGH priority is set only when a load
                // request comes back.
                if (task != null) {
                    task.setPriority(Priority.HIGH);
                }
            } else {
                holder.avatar.displayResource(R.drawable.ic_item_head_bg);
            }
        }
        // The listener is replaced on every bind, so it always uses this row's owner and anonymous
        // flag.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anonymous) {
                    // Tapping an anonymous avatar never opens a card. The toast text depends on
                    // whether the session uid matches the owner's uid.
                    ToastManager.showError(
                            UserSession.getUid().equals(owner.getUid()) ? "你已匿名" : "对方匿名");
                } else if (!TextUtils.isEmpty(owner.getUid())) {
                    // The adapter's context must be a BaseActivity for this cast to work.
                    new UserCardDialog((BaseActivity) context, owner).show();
                }
            }
        });
    }

    private void bindPost(NoticeHolder holder, PostBean post, int position) {
        if (post == null) {
            return;
        }

        // The holder's view type is the one chosen in onCreateDataViewHolder, so each cast below
        // matches the holder class made for that type.
        int viewType = holder.getItemViewType();
        // Post type 1 gets the vote icon and every other type gets the default icon.
        if (post.getType() == 1) {
            holder.typeIcon.setImageResource(R.drawable.ic_notice_vote);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_notice_default);
        }
        //普通文本动态
        if (viewType == 1) {
            ((TextHolder) holder).contentText.setText(post.getContent().trim());
        }
        //图片动态
        else {
            // Photo-only rows get thumbnails in place of text.
            bindPhotos(((PhotosHolder) holder), post.getPhotos());
        }
    }

    private void bindComment(NoticeHolder holder, PostCommentBean comment) {
        if (comment == null) {
            // Visibility is set in both branches because holders are reused, and a row may still
            // show a comment from its last bind.
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(comment.getContent());
        }
    }

    private void bindAction(NoticeHolder holder, PostNoticeBean data) {
        // The action label depends only on the notice type, and the time comes from the notice's
        // create time.
        holder.actionText.setText(StringUtils.getNoticeActionText(data.getType()));
        holder.timeText.setText(StringUtils.formatTime(data.getCreateTime()));
    }

    private void bindPhotos(PhotosHolder holder, List<PostPhotoBean> photos) {
        // Only existing child views are filled, so photos beyond childCount are dropped. For
        // example, 5 photos with 3 slots shows 3, and 1 photo shows slot 0 while slots 1 and 2 are
        // hidden below.
        int childCount = holder.imageLayout.getChildCount();
        int i = 0;
        if (photos != null) {
            // Made visible again in case a reused holder had it hidden.
            holder.imageLayout.setVisibility(View.VISIBLE);
            for (int max = photos.size(); i < max && i < childCount; i++) {
                AdoreImageView thumb = ((AdoreImageView) holder.imageLayout.getChildAt(i));
                PostPhotoBean photo = photos.get(i);
                thumb.setVisibility(View.VISIBLE);
                // Each thumbnail URL is built from the photo's own width and height, avatarSize,
                // and 75.
                thumb.displayImage(StringUtils.getThumbUrl(photo.getUrl(), avatarSize, photo.getWidth(), photo.getHeight(), 75));
            }
        }
        // hide the image slots that have no photo
        for (; i < childCount; i++) {
            holder.imageLayout.getChildAt(i).setVisibility(View.GONE);
        }
    }

    private void bindReplyComment(NoticeHolder holder, PostCommentBean comment) {
        if (comment == null) {
            holder.selfCommentText.setVisibility(View.GONE);
        } else {
            holder.selfCommentText.setVisibility(View.VISIBLE);
            // The comment is wrapped in the reply-comment string resource, which becomes the
            // line's text.
            holder.selfCommentText.setText(context.getString(R.string.community_notice_reply_comment, "" + comment.getContent()));
        }
    }

    private static class NoticeHolder extends RecyclerView.ViewHolder {

        AdoreImageView avatar;
        TextView nickName;
        TextView actionText;
        TextView timeText;
        TextView commentText;
        TextView selfCommentText;
        ImageView typeIcon;
        LinearLayout imageLayout;


        /**
         * Looks up the views both row types share and sets the avatar to the rounded shape.
         */
        public NoticeHolder(View itemView) {
            super(itemView);
            avatar = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            avatar.setOptionsByName(ImageShape.ROUND_MINI_RECT);

            nickName = (TextView) itemView.findViewById(R.id.tv_nick);
            actionText = (TextView) itemView.findViewById(R.id.tv_action);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);
            selfCommentText = (TextView) itemView.findViewById(R.id.tv_self_comment);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_post_type);
            imageLayout = (LinearLayout) itemView.findViewById(R.id.layout_image);
        }
    }

    private static class TextHolder extends NoticeHolder {

        TextView contentText;

        public TextHolder(View itemView) {
            super(itemView);
            // Text rows never show thumbnails, so the image row is hidden once here and left
            // hidden.
            imageLayout.setVisibility(View.GONE);
            contentText = (TextView) itemView.findViewById(R.id.tv_post_content);
            contentText.setVisibility(View.VISIBLE);
        }
    }

    private static class PhotosHolder extends NoticeHolder {

        ImageView firstPhoto;
        ImageView secondPhoto;
        ImageView thirdPhoto;

        /**
         * The three thumbnails are appended to imageLayout here, so bindPhotos finds them as its
         * children.
         */
        public PhotosHolder(View itemView, int avatarSize) {
            super(itemView);
            firstPhoto = createThumb(avatarSize);
            secondPhoto = createThumb(avatarSize);
            thirdPhoto = createThumb(avatarSize);
        }

        protected ImageView createThumb(int avatarSize) {
            AdoreImageView thumb = new AdoreImageView(itemView.getContext());
            thumb.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            // The decode size is capped at avatarSize, and the same placeholder is shown while
            // loading and on error.
            thumb.getOptions()
                    .setMaxSize(avatarSize, avatarSize)
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder);
            // Each thumbnail is a fixed avatarSize square, cropped from the center to fill it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarSize, avatarSize);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLayout.addView(thumb, lp);
            return thumb;
        }
    }

}
