/*
 * Shows one gift as a header row, followed by one row for each person who gave it, in a
 * RecyclerView whose load-more handling comes from the base class. Position 0 is always the header
 * (view type 0), and each later position p reads givers.get(p - 1). getDataCount,
 * getDataItemViewType and onBindDataViewHolder all depend on that one-slot offset, so they must
 * change together. Tapping a giver row opens that giver's profile screen.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Locale;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.GiverBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class GiftAdapter3 extends LoadMoreAdapter {

    /**
     * Held by reference, not copied, so the owner's later changes to the list are what the next
     * bind reads.
     */
    private final List<GiverBean> givers;

    private final GiftBean gift;

    public GiftAdapter3(Context context, RecyclerView recyclerView, List<GiverBean> givers,
                        @NonNull GiftBean gift) {
        super(context, recyclerView);

        this.givers = givers;

        this.gift = gift;
    }

    @Override
    public int getDataCount() {
        // The extra slot is the header, so an empty givers list still gives a count of 1 and the
        // header always shows.
        return givers.size() + 1;
    }

    @Override
    public int getDataItemViewType(int position) {
        // Only the first position is the header; every other position is a giver row.
        if (position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_center_gift, parent, false);
            vh = new GiftHeaderHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_gift_giver, parent, false);
            vh = new GiverHolder(view);
        }

        return vh;
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (vh.getItemViewType() == 0) {
            GiftHeaderHolder giftHeaderHolder = (GiftHeaderHolder) vh;

            // The header text is the received count followed by the unit character, so a count of
            // 12 shows as "12件".
            giftHeaderHolder.title.setText(String.format(Locale.getDefault(), "%d件", gift.getReceivedCount()));

            giftHeaderHolder.cover.displayImage(gift.getIconUrl());
        } else {
            GiverHolder giverHolder = (GiverHolder) vh;

            // Subtract one to skip the header slot; for example, position 3 reads givers.get(2).
            final GiverBean giver = givers.get(position - 1);

            final User user = giver.getUser();

            // A giver with no user is hidden rather than removed, so positions still line up with
            // the list. The VISIBLE branch is needed because a recycled holder may have been
            // hidden by an earlier bind.
            if (user == null) {
                giverHolder.itemView.setVisibility(View.GONE);
                return;
            } else {
                giverHolder.itemView.setVisibility(View.VISIBLE);
            }

            giverHolder.nick.setText(user.getNick());

            // The member badge is drawn at the right of the nick. Passing null for non-members
            // clears a badge left over from a recycled holder.
            Drawable drawable = user.isMember() ? context.getResources().getDrawable(R.drawable.ic_plus_v_new) : null;

            giverHolder.nick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            giverHolder.city.setText(UserDataUtils.getDistrictName(user.getAddress()));

            giverHolder.age.setText(String.format(Locale.getDefault(), "%s 岁", user.getAge()));
            giverHolder.time.setText(StringUtils.formatTime(giver.getCreateTime()));

            if (StringUtils.isNotEmpty(user.getImgUrl())) {
                // The avatar URL is resolved for a 38dp square, matching the size at which it is
                // shown.
                ImageRequest imageRequest = new ImageRequest(user.getImgUrl(),
                        DensityUtils.dp2px(38.0F), DensityUtils.dp2px(38.0F));

                giverHolder.photo.displayImage(imageRequest.resolveUrl());
            } else {
                giverHolder.photo.displayResource(R.drawable.ic_item_head_bg);
            }

            // The listener is set again on every bind so it captures this row's user and not the
            // user from a previous binding of the same holder.
            giverHolder.itemView.setOnClickListener(v -> openUserCenter(user, v));
        }
    }

    /**
     * Passes the user and a refresh flag. With SINGLE_TOP, Android reuses the profile activity if
     * it is already on top instead of stacking a new one. The cast below requires the adapter's
     * context to be a BaseActivity, or it throws ClassCastException. enterFromRight runs after
     * startActivity so the transition applies to the new screen.
     */
    private void openUserCenter(User user, View view) {
        Intent intent = new Intent(context, OthersCenterActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("isrefresh", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        ((BaseActivity) context).enterFromRight();
    }

    /**
     * Fixes the cover height at 120dp and caps the decoded image at twice that height in each
     * dimension. A failed load shows the loading placeholder.
     */
    private class GiftHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        private final AdoreImageView cover;

        public GiftHeaderHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.tv_title);
            resetTitleSize(title);

            cover = (AdoreImageView) itemView.findViewById(R.id.iv_cover);

            ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
            layoutParams.height = DensityUtils.dp2px(120.0F);
            cover.setLayoutParams(layoutParams);
            cover.getOptions().setMaxSize(layoutParams.height * 2, layoutParams.height * 2).setErrorImage(ImageLoader.loadingPlaceholder);
        }

        /**
         * getDimension returns pixels, so the size must be set with COMPLEX_UNIT_PX. Passing it as
         * sp would scale it a second time.
         */
        private void resetTitleSize(TextView title) {
            float textSize = title.getContext().getResources().getDimension(R.dimen.text_size_14);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * The view lookups and the avatar shape are done once when the holder is created, not on each
     * bind.
     */
    private static class GiverHolder extends RecyclerView.ViewHolder {

        private TextView nick;

        private TextView city;

        private AdoreImageView photo;

        private TextView age;

        private TextView time;

        public GiverHolder(View itemView) {
            super(itemView);

            photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            photo.setOptionsByName(ImageShape.ROUND_MINI_RECT);

            nick = (TextView) itemView.findViewById(R.id.tv_nick);
            city = (TextView) itemView.findViewById(R.id.tv_city);
            age = (TextView) itemView.findViewById(R.id.tv_age);

            time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
