/*
 * Shows a list of blocked users (nick, city, age, income, time and avatar) on top of
 * GetMoreAdapter, which supplies layoutInflater, imageLoader, isScrolling and the click listeners.
 * While the list scrolls, avatars come only from the memory cache; otherwise imageLoader loads
 * them into the view. The image view's tag holds the last requested avatar URL, and comparing it
 * with the new one decides whether the old bitmap must be cleared. Click and long click both
 * report the User, the row view and the position.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.entity.User;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.view.font.TextView;

/**
 * 自己定义的黑名单Adapter
 *
 */

public class BlackAdapter extends GetMoreAdapter {
    /**
     * May be null; getCount then reports zero rows.
     */
    private List<User> users = null;

    public BlackAdapter(Context mContext, RecyclerView recyclerView, List<User> users) {
        super(mContext, recyclerView);
        this.users = users;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_black, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder viewHolder = (MyViewHolder) holder;
        final User user = users.get(position);

        viewHolder.tvNick.setText(user.getNick());
        viewHolder.tvCity.setText(DataUtils.getCity(user.getAddress()));
        // Appends the age unit; the next line prefixes the income with an annual-salary label.
        viewHolder.tvAge.setText(user.getAge() + "岁");
        viewHolder.tvIncome.setText("年薪:" + DataUtils.getIncome(user.getIncome()));
        viewHolder.tvTime.setText(StringUtils.formatTime(user.getActionTime()));

        Bitmap bm = null;
        // Starts true so the old bitmap is cleared unless the row is being rebound to the same
        // avatar URL.
        boolean tagChange = true;
        if (StringUtils.isNotEmpty(user.getImgUrl())) {
            String downLoadUrl = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(38));
            // 对tag进行比较
            if (downLoadUrl.equals(viewHolder.ivPhoto.getTag())) {
                tagChange = false;
            }
            viewHolder.ivPhoto.setTag(downLoadUrl);

            // While scrolling, only the memory cache is checked so no loads start; a cache miss
            // leaves bm null.
            if (isScrolling) {
                bm = imageLoader.getBitmapFromMemory(Type.ROUND_RECTANGLE, downLoadUrl);
            } else {
                // When not scrolling, the loader sets the image itself, so bm stays null here.
                imageLoader.loadImage(downLoadUrl, viewHolder.ivPhoto, Type.ROUND_RECTANGLE);
            }
        } else {
            // Without an avatar URL the tag is cleared and, since tagChange stays true, the image
            // is set to null below.
            viewHolder.ivPhoto.setTag(null);
        }

        // Trace: a new URL while not scrolling clears the view until the loader fills it; the same
        // URL with nothing cached leaves the view untouched; a cache hit while scrolling shows bm.
        if (tagChange || bm != null) {
            viewHolder.ivPhoto.setImageBitmap(bm);
        }

        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.onClick(user, viewHolder.item, position);
            }
        });

        viewHolder.item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null)
                    onItemLongClickListener.onLongClick(user, viewHolder.item, position);
                // The long click is consumed when a listener handled it.
                return onItemLongClickListener != null;
            }
        });
    }

    @Override
    protected int getCount() {
        return users == null ? 0 : users.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so every holder shares one rounded background, built by the first holder
         * created.
         */
        private static Drawable headBg;
        private ImageView ivPhoto;
        private TextView tvNick;
        private TextView tvAge;
        private TextView tvIncome;
        private TextView tvCity;
        private TextView tvTime;
        private View item;

        public MyViewHolder(View itemView) {
            super(itemView);
            item = itemView;
            ivPhoto = (ImageView) item.findViewById(R.id.iv_photo);
            tvNick = (TextView) item.findViewById(R.id.tv_nick);
            tvCity = (TextView) item.findViewById(R.id.tv_city);
            tvAge = (TextView) item.findViewById(R.id.tv_age);
            tvIncome = (TextView) item.findViewById(R.id.tv_income);
            tvTime = (TextView) item.findViewById(R.id.tv_time);
            if (headBg == null) {
                // Builds the rounded-rectangle background from the resource with 0 passed as the
                // second argument.
                headBg = new BitmapDrawable(BitmapUtils.getRoundedRectangleBitmap(R.drawable.black_head_bg, 0));
            }
            ivPhoto.setBackgroundDrawable(headBg);
        }
    }

}
