/*
 * Lists profile visitors in a RecyclerView and inserts a membership tip row for users who are not
 * members. getCount, getItemType and getUser share one position mapping: for a non-member with
 * more than one visitor, position 1 is the tip row (type 1) and later positions read
 * users[position - 1]. For members the positions read the list directly. Rows are created in
 * onCreateItemViewHolder and filled in onBindItemViewHolder, which takes avatars from the memory
 * cache, then the disk cache, and otherwise starts a load.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.entity.User;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.view.font.TextView;

public class VisitorAdapter extends GetMoreAdapter {

    private List<User> users = null;
    /**
     * Decides whether the tip row exists; when it is null, getCount returns 0.
     */
    private User currentUser;

    public VisitorAdapter(Context context, RecyclerView recyclerView, List<User> users, User currentUser) {
        super(context, recyclerView);
        this.users = users;
        this.currentUser = currentUser;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The type-1 tip row is built in code: full width, 35dp high, with the member icon to the
        // left of the tip text.
        if (1 == viewType) {
            LinearLayout headerView = new LinearLayout(mContext);
            headerView.setGravity(Gravity.CENTER);
            headerView.setBackgroundColor(0xffecedf2);
            TextView tv = new TextView(mContext);
            tv.setText(R.string.memberTips);
            tv.setTextAppearance(mContext, R.style.visitor_other_city);
            tv.setCompoundDrawablePadding(Utils.d2p(5f));
            tv.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_card_member), null, null, null);
            headerView.addView(tv);
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.d2p(35f)));
            holder = new TIPViewHolder(headerView);
        } else {
            View v = layoutInflater.inflate(R.layout.visitor_item, parent, false);
            holder = new MyViewHolder(v);
        }
        return holder;
    }

    @Override
    protected void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The tip row has no user data, so binding is skipped for it.
        if (getItemType(position) != 1) {
            final MyViewHolder viewHolder = (MyViewHolder) holder;
            final User user = getUser(position);
            if (user != null) {
                viewHolder.tvNick.setText(user.getNick());
                viewHolder.tvCity.setText(DataUtils.getCity(user.getAddress()));
                viewHolder.tvAge.setText(user.getAge() + "岁");
                viewHolder.tvIncome.setText("年薪:" + DataUtils.getIncome(user.getIncome()));
                viewHolder.tvTime.setText(StringUtils.formatTime(user.getActionTime()));
                // bm stays null when there is no image URL, so setImageBitmap(null) clears an
                // avatar left in a reused row while the shared headBg background stays.
                Bitmap bm = null;
                if (StringUtils.isNotEmpty(user.getImgUrl())) {
                    String downLoadUrl = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(38f));
                    viewHolder.ivPhoto.setTag(downLoadUrl);
                    Type roundRectangle = Type.ROUND_RECTANGLE;
                    bm = imageLoader.getBitmapFromMemory(roundRectangle, downLoadUrl);
                    if (bm == null) {
                        // While isScrolling is true the disk cache is not read, and a memory miss
                        // goes straight to loadImage.
                        if (!isScrolling) {
                            bm = imageLoader.getBitmapFromDiskCache(roundRectangle, downLoadUrl);
                        }
                        if (bm == null) {
                            imageLoader.loadImage(downLoadUrl, viewHolder.ivPhoto, roundRectangle);
                        }
                    }
                }
                // When loadImage was started, bm is still null here and the view shows only its
                // background until the load completes.
                viewHolder.ivPhoto.setImageBitmap(bm);
                viewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onClick(user, viewHolder.item, position);
                        }
                    }
                });
            }
        }
    }

    // For non-members a tip row sits at position 1, shifting later users down by one
    public User getUser(int position) {
        // If either list is missing, a blank User is returned instead of null, so binding still
        // runs with empty fields.
        if (currentUser == null || users == null) {
            return new User();
        }
        if (currentUser.isMember()) {
            return users.get(position);
        }
        // Example for a non-member with users [A, B, C]: count is 4, and positions 0, 1, 2 and 3
        // map to A, the tip row, B and C.
        if (position == 0) {
            return users.get(position);
        } else if (position == 1) {
            return null;
        } else {
            return users.get(position - 1);
        }
    }

    @Override
    public int getItemType(int position) {
        if (currentUser != null && !currentUser.isMember() && 1 == position) {
            return 1;
        }
        return 0;
    }

    @Override
    protected int getCount() {
        int size = 0;
        if (currentUser != null && users != null) {
            size = users.size();
            // With 0 or 1 visitors no tip row is added, so position 1, which getItemType would
            // mark as a tip, is never requested.
            if (!currentUser.isMember() && size > 1) {
                size += 1;
            }
        }
        return size;
    }

    static class TIPViewHolder extends RecyclerView.ViewHolder {
        public TIPViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Static, so one rounded default head background is built by the first holder and shared
         * by every row.
         */
        private static Drawable headBg;
        private View item;
        private ImageView ivPhoto;
        private TextView tvNick;
        private TextView tvCity;
        private TextView tvAge;
        private TextView tvIncome;
        private TextView tvTime;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.item = itemView;
            ivPhoto = (ImageView)item.findViewById(R.id.iv_photo);
            tvNick = (TextView)item.findViewById(R.id.tv_nick);
            tvCity = (TextView)item.findViewById(R.id.tv_city);
            tvAge = (TextView)item.findViewById(R.id.tv_age);
            tvIncome = (TextView)item.findViewById(R.id.tv_income);
            tvTime = (TextView)item.findViewById(R.id.tv_time);
            if (headBg == null) {
                headBg = new BitmapDrawable(BitmapUtils.getRoundedRectangleBitmap(R.drawable.ic_head_default_bg, 0));
            }
            ivPhoto.setBackgroundDrawable(headBg);

        }
    }

}
