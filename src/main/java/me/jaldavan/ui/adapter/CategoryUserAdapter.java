/*
 * Shows user profile cards in a ViewPager, one page per user, and scales the pages during a swipe
 * so the centred card grows toward full size and its neighbour shrinks toward 90%. The pager base
 * class calls createItemView to build a page, bindItemView to fill it and onItemDetached to
 * release its photo. Every callback recovers the page's UserViewHolder from the view tag. A single
 * shadowed round-rect bitmap is built in the constructor and set as the card background of every
 * page. The video button opens a player when the network is available.
 */
package me.jaldavan.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.VideoPlayActivity;
import me.jaldavan.ui.adapter.base.BasePagerAdapter;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.EmojiTextView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 精选分类数据对应的适配器
 */

public class CategoryUserAdapter extends BasePagerAdapter {

    private final List<User> users;

    /**
     * Built once and shared by every card, because each UserViewHolder constructor sets this same
     * drawable as its card background.
     */
    private final BitmapDrawable bgDrawable;

    public CategoryUserAdapter(ViewPager viewPager, List<User> users) {
        super(viewPager);
        this.users = users;
        // Must be assigned before any page is created, since UserViewHolder reads bgDrawable in
        // its constructor.
        this.bgDrawable = generateBg();

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // If no cached view exists for the page, nothing is scaled for this scroll event.
                View v = getCachedView(position);
                if (v == null) {
                    return;
                }
                UserViewHolder holder = (UserViewHolder) v.getTag();
                // The left page shrinks linearly from 1.0 at offset 0 toward 0.9 as the offset
                // nears 1. For example, an offset of 0.5 gives 0.95.
                holder.root.setScaleX(1 - 0.1f * positionOffset);
                holder.root.setScaleY(1 - 0.1f * positionOffset);

                // The left page has already been scaled, so a missing right page, such as past the
                // last item, only stops the second half.
                View nextV = getCachedView(position + 1);
                if (nextV == null) {
                    return;
                }

                holder = (UserViewHolder) nextV.getTag();
                // The right page grows from 0.9 toward 1.0 over the same offset. The two scales
                // always sum to 1.9, so at offset 0.5 both pages are 0.95.
                holder.root.setScaleX(0.9f + 0.1f * positionOffset);
                holder.root.setScaleY(0.9f + 0.1f * positionOffset);
            }
        });
    }

    @Override
    protected int getPageCount() {
        return users.size();
    }

    @Override
    protected View createItemView(ViewGroup parent, int position) {
        View view = inflater.inflate(R.layout.item_category_user, parent, false);
        UserViewHolder holder = new UserViewHolder(view);
        return holder.root;
    }

    @Override
    protected void bindItemView(View convertView, int position) {
        // A freshly bound page starts at the scale the scroll listener leaves at rest: 1 for the
        // current item and 0.9 for every other.
        convertView.setScaleX(position == viewPager.getCurrentItem() ? 1 : 0.9f);
        convertView.setScaleY(position == viewPager.getCurrentItem() ? 1 : 0.9f);

        final User user = users.get(position);
        final UserViewHolder holder = (UserViewHolder) convertView.getTag();

        holder.userInfo.setText(UserDataUtils.getIdentityText(user));
        holder.city.setText(UserDataUtils.getLocationAndOccupation(user, " · "));
        holder.toSay.setText(user.getToSay());
        holder.age.setText(user.getAge() + "岁");
        holder.income.setText(UserDataUtils.getIncomeName(user.getIncome()));
        holder.constellation.setText(UserDataUtils.getConstellationName(user.getConstellation()));
        holder.height.setText(user.getHeight() + "cm");
        bindImage(holder, user);
        bindName(holder, user);

        // The button is shown only when a video URL exists and the video state equals 1. INVISIBLE
        // rather than GONE keeps its space, so the card layout does not shift between users.
        if (StringUtils.isEmpty(user.getVideo()) || user.getVideoState() != 1) {
            holder.videoButton.setVisibility(View.INVISIBLE);
        } else {
            holder.videoButton.setVisibility(View.VISIBLE);
        }

        holder.videoButton.setOnClickListener(v -> openVideo(user, v));
    }

    private void bindName(UserViewHolder holder, User user) {
        holder.nick.setText(user.getNick());
        // Non-members get null, which also clears a badge left from the previous user on a reused
        // page.
        Drawable drawable = user.isMember() ? App.appContext.getResources().getDrawable(R.drawable.ic_plus_v_new) : null;
        holder.nick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private void bindImage(UserViewHolder holder, User user) {
        // A state of 0 selects the blurred shape and a request a quarter of DEFAULT_WIDTH on each
        // side. For example, if DEFAULT_WIDTH were 640, the request would be 160 by 160.
        boolean blur = user.getImgUrlState() == 0;
        int w = ImageRequest.DEFAULT_WIDTH;
        if (blur) {
            w = ImageRequest.DEFAULT_WIDTH / 4;
        }
        ImageRequest request = new ImageRequest(user.getImgUrl(), w, w);

        holder.photo.setOptionsByName(blur ? ImageShape.RECT_BLUR : ImageShape.RECT);

        // The same square w by w drives the shape size and the maximum decode size, so the
        // processed image matches the requested size.
        holder.photo.getOptions().setCacheProcessedImageInDisk(true).setShapeSize(w, w).setMaxSize(w, w);

        holder.photo.setShowImageFrom(false);
        holder.photo.setClickRetryOnPauseDownload(true);
        holder.photo.displayImage(request.resolveUrl());
    }

    @Override
    protected void onItemDetached(View convertView, int position) {
        UserViewHolder viewHolder = (UserViewHolder) convertView.getTag();
        // Dropping the drawable releases the page's hold on its bitmap. bindImage loads it again
        // when the page is bound.
        viewHolder.photo.setImageDrawable(null);
    }

    @Override
    protected void onItemDeselected(View convertView, int position) {

    }

    private void openVideo(User user, View v) {
        // Without a network connection, an error toast is shown and the player is never launched.
        if (!NetworkUtils.isNetworkAvailable(App.appContext)) {
            ToastManager.showErrorRes(R.string.toast_net_error);
            return;
        }
        // The cast requires the context to be a BaseActivity.
        VideoPlayActivity.launch((BaseActivity) context, user.getVideo(), user.getVideoThumbnail());
    }

    /**
     * The background is the screen width minus 30dp, with a 2:3 aspect ratio. At a density where
     * 1dp is 3px on a 1080px screen, this gives 990 by 1485 with 36px corners and a 12px shadow
     * radius.
     */
    private BitmapDrawable generateBg() {
        int w = ViewUtils.getScreenWidthDefault() - DensityUtils.dp2px(30.0f);
        int h = w * 3 / 2;
        int r = DensityUtils.dp2px(12.0f);
        int shadowRadius = DensityUtils.dp2px(4.0f);
        int bgColor = context.getResources().getColor(R.color.gray_44);
        Bitmap bgBitmap = BitmapUtils.createRoundRectWithShadow(w, h, r, shadowRadius, 0, 0, bgColor, Color.WHITE);

        return new BitmapDrawable(bgBitmap);
    }

    private class UserViewHolder {
        View root;
        AdoreImageView photo;
        TextView nick;
        TextView city;
        TextView age;
        EmojiTextView toSay;
        TextView userInfo;

        TextView income;
        TextView height;
        TextView constellation;

        ViewGroup cardLayout;
        ImageView videoButton;

        UserViewHolder(View v) {
            root = v;
            photo = (AdoreImageView) v.findViewById(R.id.iv_photo);
            city = (TextView) v.findViewById(R.id.tv_city);
            videoButton = (ImageView) v.findViewById(R.id.btn_video);
            cardLayout = (ViewGroup) v.findViewById(R.id.iv_card_layout);

            nick = (TextView) v.findViewById(R.id.tv_nick);
            userInfo = (TextView) v.findViewById(R.id.tv_user_info);
            toSay = (EmojiTextView) v.findViewById(R.id.tv_to_say);
            age = (TextView) v.findViewById(R.id.tv_age);
            height = (TextView) v.findViewById(R.id.tv_height);
            income = (TextView) v.findViewById(R.id.tv_income);
            constellation = (TextView) v.findViewById(R.id.tv_constellation);

            // bindItemView, onItemDetached and the page-change listener all cast this tag back to
            // a UserViewHolder.
            v.setTag(this);

            cardLayout.setBackgroundDrawable(bgDrawable);
            //小屏幕处理
            if (ViewUtils.isSmallScreen()) {
                age.setTextSize(10);
                height.setTextSize(10);
                income.setTextSize(10);
                constellation.setTextSize(10);
            }
        }
    }
}
