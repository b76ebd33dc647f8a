/*
 * Binds a list of User records into preview cards in a RecyclerView through HeaderFooterAdapter's
 * data hooks. onCreateDataViewHolder inflates item_u_preview into a PreviewViewHolder, and
 * onBindDataViewHolder fills it field by field, handing the nick, photo, basic info and
 * verification text to the private bind helpers. Every card gets the same click behaviour: a
 * TipDialog built from the card-login strings, whose confirm button opens RegActivity. The users
 * list is held by reference, so each bind reads whatever the caller's list holds at that moment.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.RegActivity;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.check.CheckStateView;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.font.EmojiTextView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class UserPreviewAdapter extends HeaderFooterAdapter {
    private Context context;
    /**
     * Pixel width that emoji-bearing toSay text is cut to: screen width minus
     * DensityUtils.dp2px(100). For example, a 1080 px screen where dp2px(100) is 300 gives 780.
     * The -1 is replaced in the constructor.
     */
    private int maxTextWidth = -1;
    private List<User> users = null;

    public UserPreviewAdapter(Context context, RecyclerView recyclerView, List<User> users) {
        super(context, recyclerView);
        // The caller's list is stored, not copied, and getDataCount and binding read it live. It
        // must therefore be non-null, and changes to it need a notify call before they show.
        this.users = users;
        this.context = context;
        maxTextWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dp2px(100.0F);
    }

    private void bindNick(PreviewViewHolder holder, User user) {
        holder.nick.setText(user.getNick());
        // Members get the plus-v icon at the end of the nick; passing null otherwise clears an
        // icon left on a recycled holder.
        Drawable drawable = user.isMember() ?
                context.getResources().getDrawable(R.drawable.ic_plus_v_new) : null;
        holder.nick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private void bindLoginClick(PreviewViewHolder holder, User user) {
        // Replaces the row's listener on each bind, so any tap shows the login tip dialog whatever
        // user the row holds.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = context.getResources().getString(R.string.dialog_card_login_title);
                String button = context.getResources().getString(R.string.dialog_card_login_btn);
                new TipDialog(context, title, button, "") {
                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                        // The following line casts the adapter's context, so the adapter must be
                        // built with a BaseActivity or the confirm click throws
                        // ClassCastException.
                        Intent intent = new Intent(UserPreviewAdapter.this.context, RegActivity.class);
                        UserPreviewAdapter.this.context.startActivity(intent);
                        ((BaseActivity) UserPreviewAdapter.this.context).enterFromTop();
                    }
                }.show();
            }
        });
    }

    private void bindImage(PreviewViewHolder holder, User user, int position) {
        // Image state 0 selects the blurred rendering; any other value shows the photo sharp.
        boolean shouldBlur = user.getImgUrlState() == 0;
        int screenWidth = ViewUtils.getScreenWidthDefault();
        // Blurred photos request a quarter-size image: on a 1080 px screen that is 270 x 270
        // instead of 1080 x 1080.
        int imageSize = screenWidth;
        if (shouldBlur) {
            // 模糊显示时只需加载较小的图片
            imageSize = screenWidth / 4;
        }

        ImageRequest request = new ImageRequest(user.getImgUrl(), imageSize, imageSize);
        AdoreImageView imageView = holder.photo;
        // The shape is set on every bind because holders are recycled and the previous row may
        // have used the other shape. The display size cap stays at full screen width either way.
        imageView.setOptionsByName(shouldBlur ? ImageShape.RECT_BLUR : ImageShape.RECT);
        holder.photo.getOptions().setMaxSize(screenWidth, screenWidth);
        holder.photo.displayImage(request.resolveUrl());
        holder.photo.setShowImageFrom(false);
        holder.photo.setClickRetryOnPauseDownload(true);
    }

    private void bindUserInfo(PreviewViewHolder holder, User user) {
        holder.userInfo.setText(UserDataUtils.getBasicInfo(user));
    }


    private void bindVerifyInfo(PreviewViewHolder holder, User user) {
        String verifyInfo = UserDataUtils.getVerifiedText(user);
        if (!TextUtils.isEmpty(verifyInfo)) {
            holder.verifyInfo.setText(verifyInfo);
            holder.verifyInfo.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the line's space, so cards with and without verification text keep
            // the same layout, unlike toSay, which uses GONE.
            holder.verifyInfo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getDataCount() {
        return users.size();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_u_preview, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        PreviewViewHolder phoneViewHolder = (PreviewViewHolder) holder;
        User user = users.get(position);
        // A null entry returns early and leaves the recycled holder showing whatever it held
        // before.
        if (user == null) return;
        // Line breaks become spaces so the text sits on one line before emptiness is checked;
        // getToSay must not return null.
        String toSay = user.getToSay().replaceAll("\n", " ");
        if (TextUtils.isEmpty(toSay)) {
            phoneViewHolder.toSay.setVisibility(View.GONE);
        } else {
            String ellipsis = toSay;
            // Only text containing emoji is cut by hand to maxTextWidth with a trailing ellipsis;
            // plain text goes to the view unchanged.
            if (EmojiManager.getInstance(context).containsEmoji(toSay)) {
                ellipsis = (String) TextUtils.ellipsize(toSay, phoneViewHolder.toSay.getPaint(), maxTextWidth, TextUtils.TruncateAt.END);
            }
            phoneViewHolder.toSay.setText(ellipsis);
            phoneViewHolder.toSay.setVisibility(View.VISIBLE);
        }

        phoneViewHolder.city.setText(UserDataUtils.getAddressText(user));
        phoneViewHolder.heartCount.setText("" + user.getHeartCount());
        bindImage(phoneViewHolder, user, position);
        bindNick(phoneViewHolder, user);
        bindUserInfo(phoneViewHolder, user);


        bindVerifyInfo(phoneViewHolder, user);
        // The video button shows only when a video URL is present and its state is 1; INVISIBLE
        // keeps the button's slot.
        if (!StringUtils.isEmpty(user.getVideo()) && user.getVideoState() == 1) {
            phoneViewHolder.videoButton.setVisibility(View.VISIBLE);
        } else {
            phoneViewHolder.videoButton.setVisibility(View.INVISIBLE);
        }

        // Resets the heart check on every bind so a recycled holder does not show the previous
        // row's state.
        phoneViewHolder.heartCheck.setCheckedAnimated(false, false);

        bindLoginClick(phoneViewHolder, user);
    }

    private static class PhotoViewHolder extends RecyclerView.ViewHolder {
        AdoreImageView photo;
        View photoLayout;
        View rootView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            photoLayout = itemView.findViewById(R.id.iv_photo_layout);
            itemView.setTag(this);
        }
    }

    private static class PreviewViewHolder extends PhotoViewHolder {
        private TextView userInfo, verifyInfo, nick, city, heartCount;
        private EmojiTextView toSay;
        private ImageView videoButton, talkButton;
        private CheckStateView heartCheck;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            userInfo = (TextView) itemView.findViewById(R.id.tv_user_info);
            verifyInfo = (TextView) itemView.findViewById(R.id.tv_verify_info);
            nick = (TextView) itemView.findViewById(R.id.tv_nick);
            city = (TextView) itemView.findViewById(R.id.tv_city);
            toSay = (EmojiTextView) itemView.findViewById(R.id.tv_to_say);
            heartCount = (TextView) itemView.findViewById(R.id.tv_heart_count);
            videoButton = (ImageView) itemView.findViewById(R.id.btn_video);
            talkButton = (ImageView) itemView.findViewById(R.id.btn_talk);
            heartCheck = (CheckStateView) itemView.findViewById(R.id.check_heart);
            ViewUtils.setDefaultTouchFeedback(videoButton);
            ViewUtils.setDefaultTouchFeedback(talkButton);
        }
    }
}
