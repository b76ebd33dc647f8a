/*
 * Shows the visitors list for an owner user, with paging from LoadMoreAdapter. When the owner is
 * not a member and there are at least two visitors, a tip row is slipped in at position 1. For
 * that reason getDataCount, getDataItemViewType, getVisitor and getDataItemId all shift positions
 * the same way: a row past the tip maps to visitor position - 1. Clicks go to the base class's
 * itemClickListener with the visitor, the row view and the bind-time position.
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

public class VisitorAdapter2 extends LoadMoreAdapter {

    private List<User> visitors = null;
    /**
     * The owner's membership decides whether the tip row exists; a null owner makes the list
     * empty.
     */
    private User owner;

    public VisitorAdapter2(Context context, RecyclerView recyclerView, List<User> visitors,
                           User owner) {
        super(context, recyclerView);
        this.visitors = visitors;
        this.owner = owner;
    }

    private void dispatchItemClick(User item, VisitorViewHolder holder, int position, View view) {
        // Nothing happens when no listener is set.
        if (itemClickListener != null) {
            itemClickListener.onClick(item, holder.itemView, position);
        }
    }

    @Override
    public int getDataCount() {
        if (owner == null || visitors == null) {
            return 0;
        }
        int count = visitors.size();
        if (owner.isMember()) {
            return count;
        }
        // Non-members get one extra row for the tip, but only with two or more visitors: 3
        // visitors give 4 rows, while 1 visitor gives 1 row and no tip.
        return count > 1 ? count + 1 : count;
    }

    @Override
    public long getDataItemId(int position) {
        if (getDataCount() == 0) return super.getDataItemId(position);
        if (getDataItemViewType(position) == 0) {
            User user = getVisitor(position);
            long id = user.getObjectId();
            // Visitor rows use the user's objectId as item id; tip rows and an objectId of 0 fall
            // back to the base id.
            return id == 0 ? super.getDataItemId(position) : id;
        }
        return super.getDataItemId(position);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the membership tip row, built in code: a centred LinearLayout of height
        // dp2px(35) holding one text with the plus-v icon on its left.
        if (1 == viewType) {
            LinearLayout root = new LinearLayout(context);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xffecedf2);
            TextView tv = new TextView(context);
            tv.setText(R.string.heart_plus_v_tip);
            tv.setTextAppearance(context, R.style.font_black_small);
            tv.setCompoundDrawablePadding(DensityUtils.dp2px(5.0F));
            tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                    .getDrawable(R.drawable.ic_plus_v_new), null, null, null);
            root.addView(tv);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(35.0F)));
            return new PlusVTipHolder(root);
        }
        View view = inflater.inflate(R.layout.item_visitor, parent, false);
        return new VisitorViewHolder(view);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The tip row is static, so there is nothing to bind.
        if (holder.getItemViewType() == 1) {
            return;
        }
        final VisitorViewHolder visitorHolder = (VisitorViewHolder) holder;
        final User user = getVisitor(position);
        if (user == null) return;
        visitorHolder.nick.setText(user.getNick());
        Drawable drawable = user.isMember() ?
                context.getResources().getDrawable(R.drawable.ic_plus_v_new) : null;
        visitorHolder.nick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        visitorHolder.city.setText(UserDataUtils.getDistrictName(user.getAddress()));
        visitorHolder.age.setText(context.getResources().
                getString(R.string.unit_age, String.valueOf(user.getAge())));
        String incomeText = context.getResources().getString(R.string.prefix_income,
                UserDataUtils.getIncomeName(user.getIncome()));
        visitorHolder.income.setText(incomeText);
        visitorHolder.time.setText(StringUtils.formatTime(user.getActionTime()));
        if (StringUtils.isNotEmpty(user.getImgUrl())) {
            ImageRequest request = new ImageRequest(user.getImgUrl(),
                    DensityUtils.dp2px(38.0F), DensityUtils.dp2px(38.0F));
            visitorHolder.photo.displayImage(request.resolveUrl());
        } else {
            visitorHolder.photo.displayResource(R.drawable.ic_item_head_bg);
        }
        // The lambda captures this bind's position; if rows move without a rebind, the listener
        // still reports the old one.
        visitorHolder.itemView.setOnClickListener(v ->
                dispatchItemClick(user, visitorHolder, position, v));
        animateItem(holder, position);
    }

    /**
     * 非会员时第二行为开通会员的提示行
     */
    @Override
    public int getDataItemViewType(int position) {
        // Position 1 is the tip row only for a non-member owner; for members every row is type 0.
        if (owner != null && !owner.isMember() && position == 1) return 1;
        return 0;
    }

    public User getVisitor(int position) {
        // No owner or list yields a new empty User rather than null.
        if (owner == null || visitors == null)
            return new User();
        if (owner.isMember()) {
            return visitors.get(position);
        }

        // For non-members, position 0 is visitor 0, position 1 is the tip and has no user, and
        // later positions step back one: position 3 returns visitors.get(2).
        if (position == 0) {
            return visitors.get(position);
        }
        if (position == 1) return null;
        else {
            return visitors.get(position - 1);
        }
    }

    private static class VisitorViewHolder extends RecyclerView.ViewHolder {
        private AdoreImageView photo;
        private TextView nick, city, age, income, time;

        public VisitorViewHolder(View itemView) {
            super(itemView);
            photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
            // All visitor photos use the same small rounded shape, so it is set once per created
            // holder rather than on each bind.
            photo.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            nick = (TextView) itemView.findViewById(R.id.tv_nick);
            city = (TextView) itemView.findViewById(R.id.tv_city);
            age = (TextView) itemView.findViewById(R.id.tv_age);
            income = (TextView) itemView.findViewById(R.id.tv_income);
            time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    private class PlusVTipHolder extends RecyclerView.ViewHolder {
        public PlusVTipHolder(View itemView) {
            super(itemView);
        }
    }
}
