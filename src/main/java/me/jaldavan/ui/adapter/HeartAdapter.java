/*
 * Lists users in one of three modes chosen by type. In mode 0, when the current user is not a
 * member and there are at least two users, a membership tip row is inserted at position 1.
 * getDataCount, getDataItemViewType, getUser and getDataItemId all apply that same position
 * mapping and must stay in step. In modes 1 and 2 each row shows a heart toggle whose checked
 * state comes from the user's heart state. Taps on the row go to itemClickListener and taps on the
 * toggle go to secondaryClickListener, both from the base class.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.widget.check.CheckedTextView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class HeartAdapter extends LoadMoreAdapter {

    /**
     * Only null-checked and asked whether it is a member; it decides whether the tip row exists.
     */
    private User currentUser;

    private List<User> users = null;

    /**
     * Mode chosen at construction: 0 has no toggle and may have the tip row; 1 and 2 show the
     * heart toggle.
     */
    private int type;

    public HeartAdapter(Context context, RecyclerView recyclerView, List<User> users, int type, User currentUser) {
        super(context, recyclerView);

        this.users = users;

        this.type = type;

        this.currentUser = currentUser;

    }

    @Override
    public int getDataItemViewType(int position) {
        // Only mode 0 can ever contain the tip row.
        if (type != 0) {
            return 0;
        }

        // The size check is not repeated here: with a single user the count stays 1, so position 1
        // is never asked for.
        if (null != currentUser && !currentUser.isMember() && position == 1) {
            return 1;
        }

        return 0;
    }

    @Override
    public int getDataCount() {
        // Without a current user or a list, nothing is shown at all.
        if (null == currentUser || null == users) {
            return 0;
        }
        int size = users.size();
        if (type != 0) {
            return size;
        } else {
            if (currentUser.isMember()) {
                return size;
            } else {
                // The tip slot is added only when there are at least two users. For example, 5
                // users give 6 rows: a user at 0, the tip at 1, and list items 1 to 4 at positions
                // 2 to 5. With exactly one user the count stays 1.
                return (size > 1) ? size + 1 : size;
            }
        }
    }

    @Override
    public long getDataItemId(int position) {
        // The type check below calls getUser, so an empty adapter falls back to the base id first.
        if (getDataCount() == 0) {
            return super.getDataItemId(position);
        }

        // User rows use the user's object id as their stable id. The tip row falls back to the
        // base id because getUser returns null for it.
        if (getDataItemViewType(position) == 0) {
            return getUser(position).getObjectId();
        }

        return super.getDataItemId(position);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // The tip row is built in code rather than inflated: a centered 35dp strip holding the tip
        // text with the member badge on its left.
        if (viewType == 1) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundColor(0xFFECEDF2);

            TextView tip = new TextView(context);
            tip.setText(R.string.heart_plus_v_tip);
            tip.setTextAppearance(context, R.style.font_black_small);
            tip.setCompoundDrawablePadding(DensityUtils.dp2px(5.0F));
            tip.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_plus_v_new), null, null, null);

            linearLayout.addView(tip);

            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(35.0F)));

            vh = new TipHolder(linearLayout);
        } else {
            View view = inflater.inflate(R.layout.item_heart, parent, false);
            vh = new UserHolder(view, type);
        }

        return vh;
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder vh, int position) {
        int itemViewType = vh.getItemViewType();

        // The tip row has fixed content and needs no binding.
        if (itemViewType == 1) {
            return;
        }

        UserHolder userHolder = (UserHolder) vh;

        // getUser maps the adapter position to a list index, skipping the tip slot.
        final User user = getUser(position);

        userHolder.nick.setText(user.getNick());
        Drawable drawable = user.isMember() ? context.getResources().getDrawable(R.drawable.ic_plus_v_new) : null;
        userHolder.nick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        userHolder.city.setText(UserDataUtils.getDistrictName(user.getAddress()));

        userHolder.age.setText(context.getResources().getString(R.string.unit_age, String.valueOf(user.getAge())));

        userHolder.income.setText(context.getResources().getString(R.string.prefix_income, UserDataUtils.getIncomeName(user.getIncome())));

        userHolder.time.setText(StringUtils.formatTime(user.getActionTime()));

        // Mode 1 checks the heart only for state 3; mode 2 checks it for state 1 or 3. Mode 0
        // leaves it alone because its toggle is hidden.
        if (type == 1) {
            userHolder.checkHeart.setChecked(user.getHeartState() == 3);
        } else if (type == 2) {
            userHolder.checkHeart.setChecked(user.getHeartState() == 1 || user.getHeartState() == 3);
        }
        // The listeners receive the adapter position, which includes the tip offset, not the list
        // index.
        userHolder.checkHeart.setOnClickListener(v -> onCheckClick(user, position, v));

        if (StringUtils.isNotEmpty(user.getImgUrl())) {
            ImageRequest imageRequest = new ImageRequest(user.getImgUrl(),
                    DensityUtils.dp2px(38.0F), DensityUtils.dp2px(38.0F));

            userHolder.photo.displayImage(imageRequest.resolveUrl());
        } else {
            userHolder.photo.displayResource(R.drawable.ic_item_head_bg);
        }

        userHolder.itemView.setOnClickListener(v -> onItemClick(user, position, v));
    }

    private void onItemClick(User user, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(user, view, position);
        }
    }

    private void onCheckClick(User user, int position, View view) {
        if (secondaryClickListener != null) {
            secondaryClickListener.onClick(user, view, position);
        }
    }

    /**
     * Returns a new empty User when data is missing, but returns null for the tip slot, so callers
     * must check the view type first. For a non-member in mode 0, position 0 gives users.get(0),
     * position 1 gives null, and position 4 gives users.get(3).
     */
    public User getUser(int position) {
        if (null == currentUser || null == users) {
            return new User();
        }
        if (type != 0) {
            return users.get(position);
        } else {
            if (currentUser.isMember()) {
                return users.get(position);
            } else {
                if (position == 0) {
                    return users.get(position);
                } else {
                    if (position == 1) {
                        return null;
                    } else {
                        return users.get(position - 1);
                    }
                }
            }
        }
    }

    private static class UserHolder extends RecyclerView.ViewHolder {

        private TextView nick;

        private TextView city;

        private AdoreImageView photo;

        private TextView age;

        private TextView income;

        private TextView time;

        private CheckedTextView checkHeart;

        private int heartType;

        public UserHolder(View itemView, int type) {
            super(itemView);

            heartType = type;

            photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            photo.setOptionsByName(ImageShape.ROUND_MINI_RECT);

            nick = (TextView) itemView.findViewById(R.id.tv_nick);
            city = (TextView) itemView.findViewById(R.id.tv_city);
            age = (TextView) itemView.findViewById(R.id.tv_age);
            income = (TextView) itemView.findViewById(R.id.tv_income);
            time = (TextView) itemView.findViewById(R.id.tv_time);

            checkHeart = (CheckedTextView) itemView.findViewById(R.id.check_heart);

            // Shows the default avatar until a bind loads a real one.
            photo.setImageResource(R.drawable.ic_item_head_bg);

            // The toggle setup is chosen once per holder, which works because type is fixed for
            // the adapter. Mode 1 puts the heart_both icon below the text; mode 2 puts the
            // heart_from_me icon there.
            if (type == 0) {
                checkHeart.setVisibility(View.GONE);
            } else {
                checkHeart.setVisibility(View.VISIBLE);

                int drawableRes = R.drawable.ic_heart_from_me;

                if (type == 1) {
                    drawableRes = R.drawable.ic_heart_both;
                }

                checkHeart.setCompoundDrawablesWithIntrinsicBounds(null, null, null, App.appContext.getResources().getDrawable(drawableRes));
            }
        }
    }

    private static class TipHolder extends RecyclerView.ViewHolder {
        public TipHolder(View itemView) {
            super(itemView);
        }
    }
}
