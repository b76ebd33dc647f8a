/*
 * Lists users with an avatar, nickname, district, age, income and a formatted action time. It
 * extends a load-more base adapter that calls getDataCount, getDataItemId, onCreateDataViewHolder
 * and onBindDataViewHolder. A tap or long press on a row passes the user, the row view and the
 * position to the base class's listener fields when they are set. A null list is treated as having
 * no rows.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 谁看过我
 */

public class VisitorAdapter extends LoadMoreAdapter {

    /**
     * May be null. getDataCount turns null into zero, so no data rows are bound in that case.
     */
    private List<User> users = null;

    public VisitorAdapter(Context context, RecyclerView recyclerView, List<User> users) {
        super(context, recyclerView);
        this.users = users;
    }

    @Override
    public int getDataCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public long getDataItemId(int position) {
        // With no data, the base class supplies the id. Otherwise the user's object id keeps the
        // row's id stable across reloads.
        if (getDataCount() == 0) {
            return super.getDataItemId(position);
        }
        return users.get(position).getObjectId();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_visitor, parent, false);
        return new VisitorViewHolder(view);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        VisitorViewHolder visitorViewHolder = (VisitorViewHolder) holder;
        final User user = users.get(position);
        visitorViewHolder.nick.setText(user.getNick());
        visitorViewHolder.city.setText(UserDataUtils.getDistrictName(user.getAddress()));
        // Age and income are placed into string resources, so their wording and order come from
        // the resource text rather than this code.
        visitorViewHolder.age.setText(context.getResources().getString(R.string.unit_age, String.valueOf(user.getAge())));
        visitorViewHolder.income.setText(context.getResources().getString(R.string.prefix_income, UserDataUtils.getIncomeName(user.getIncome())));
        visitorViewHolder.time.setText(StringUtils.formatTime(user.getActionTime()));

        // A user without an image URL gets the local head placeholder. Otherwise a 38dp square is
        // requested, for example 114px where 1dp is 3px.
        if (StringUtils.isNotEmpty(user.getImgUrl())) {
            ImageRequest request = new ImageRequest(user.getImgUrl(), DensityUtils.dp2px(38.0f), DensityUtils.dp2px(38.0f));
            visitorViewHolder.photo.displayImage(request.resolveUrl());
        } else {
            visitorViewHolder.photo.displayResource(R.drawable.ic_item_head_bg);
        }

        // Both listeners capture the user and position from this bind and report holder.itemView,
        // which is the view they are set on.
        visitorViewHolder.itemView.setOnClickListener(v -> onItemClick(user, visitorViewHolder, position, v));
        visitorViewHolder.itemView.setOnLongClickListener(v -> onItemLongClick(user, visitorViewHolder, position, v));
    }


    private void onItemClick(User data, VisitorViewHolder holder, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(data, holder.itemView, position);
        }
    }

    private boolean onItemLongClick(User data, VisitorViewHolder holder, int position, View view) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(data, holder.itemView, position);
        }
        // Returning false leaves the long press unconsumed, so Android also delivers the normal
        // click when the finger lifts.
        return false;
    }

    private static class VisitorViewHolder extends RecyclerView.ViewHolder {
        private AdoreImageView photo;
        private TextView nick;
        private TextView city;
        private TextView age;
        private TextView income;
        private TextView time;

        public VisitorViewHolder(View itemView) {
            super(itemView);

            photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            // The avatar shape is set once per holder, so binding only supplies a URL or a
            // resource.
            photo.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            nick = (TextView) itemView.findViewById(R.id.tv_nick);
            city = (TextView) itemView.findViewById(R.id.tv_city);
            age = (TextView) itemView.findViewById(R.id.tv_age);
            income = (TextView) itemView.findViewById(R.id.tv_income);
            time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
