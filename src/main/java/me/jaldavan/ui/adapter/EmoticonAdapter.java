/*
 * Fills one page of an emoticon panel with a grid of image cells. Each cell is either a small
 * emoji drawn from a bitmap that EmojiManager supplies, or a large emoticon loaded from its
 * resource path. The constructor works out one cell size and one inner image size from the screen
 * width, the given total height and the category's column and row counts, and every cell created
 * later shares them. Binding picks the emoji or large-emoticon path by category type, reattaches
 * handlers, and forwards taps to the listeners held by BaseRecyclerAdapter.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.service.audio.UiSoundPlayer;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.emoticon.model.EmojiBean;
import me.jaldavan.widget.emoticon.model.EmoticonBean;
import me.jaldavan.widget.emoticon.model.EmoticonCategoryBean;
import me.jaldavan.widget.emoticon.model.LargeEmoticonBean;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 表情适配器，支持普通表情和大表情
 */
public class EmoticonAdapter extends BaseRecyclerAdapter {

    /**
     * A fully transparent drawable (ARGB 0) shared by all instances, used to blank an emoji cell.
     */
    public static final ColorDrawable EMPTY_DRAWABLE = new ColorDrawable(0);

    private EmojiManager emoticonManager;

    private List<EmoticonBean> emoticons;

    private ViewGroup.LayoutParams itemLayoutParams;
    private int type;
    private int paddingX, paddingY;
    /**
     * Edge length of the image inside each cell; paddingX and paddingY centre a square of this
     * size in the cell.
     */
    private int itemSize;

    public EmoticonAdapter(RecyclerView recyclerView, Context context, EmoticonCategoryBean emoticonCategoryBean,
            int totalHeight) {
        super(context, recyclerView);

        this.context = context;
        this.emoticons = emoticonCategoryBean.getEmoticonBeen();
        this.type = emoticonCategoryBean.getType();
        this.emoticonManager = EmojiManager.getInstance(context);

        final int col = emoticonCategoryBean.getColumn();
        final float row = emoticonCategoryBean.getRow();

        // Example: with a 1080px screen where dp2px(10) is 30 and 7 columns, each cell is (1080 -
        // 30) / 7 = 150px wide; with totalHeight 600, dp2px(5) of 15 and 3 rows, it is (600 - 15)
        // / 3 = 195px tall.
        int emoticonWidth = (int) (1.0f * (ViewUtils.getScreenWidthDefault() - DensityUtils.dp2px(10)) / col);
        int emoticonHeight = (int) (1.0f * (totalHeight - DensityUtils.dp2px(5)) / row);

        // 真实图片的大小
        if (emoticonCategoryBean.getType() == EmoticonBean.EMOJI) {
            // The image takes the smaller cell side less a margin; in the example above, 150 -
            // dp2px(22) gives 84 at three pixels per dp.
            int itemSize = Math.min(emoticonWidth, emoticonHeight);
            itemSize -= DensityUtils.dp2px(22);
            this.itemSize = itemSize;
        } else {
            int itemSize = Math.min(emoticonWidth, emoticonHeight);
            itemSize -= DensityUtils.dp2px(20);
            this.itemSize = itemSize;

            // For large emoticons, a panel scale below 1 can shrink the image further, to the
            // first emoticon's bound width times the scale passed through dp2px; a non-positive
            // result or an empty list keeps the margin-reduced size.
            float scale = emoticonCategoryBean.getPanelScale();
            if (emoticons.size() > 0 && scale < 1) {
                String bmp = emoticons.get(0).getResource();

                Rect rect = BitmapUtils.getImageBounds(bmp);
                Logger.log("真实图片大小：%s,%s， 当前大小mFaceSize：%s mFaceLayoutWidth:%s mFaceLayoutHeight:%s",
                        rect.width(), rect.height(), itemSize, "" + emoticonWidth, "" + emoticonHeight);
                int size = DensityUtils.dp2px(rect.width() * scale);
                if (size > 0) {
                    this.itemSize = Math.min(itemSize, size);
                }
            }
        }

        // Reads the field, so any clamp applied above counts; a 150x195 cell with an 84px image
        // gets 33px horizontal and 55px vertical padding.
        paddingX = (emoticonWidth - itemSize) / 2;
        paddingY = (emoticonHeight - itemSize) / 2;

        itemLayoutParams = new ViewGroup.LayoutParams(emoticonWidth, emoticonHeight);
    }

    private void bindLargeEmoticon(EmoticonViewHolder holder, int position) {
        final LargeEmoticonBean emoticon = (LargeEmoticonBean) emoticons.get(position);

        holder.image.getOptions().setDecodeGif(false);
        holder.image.displayImage(emoticon.getResource());

        // Handlers are replaced on every bind, so a recycled view reports the item and position it
        // currently shows.
        holder.image.setOnClickListener(v -> onLargeEmoticonClick(emoticon, holder, position, v));
        holder.image.setOnLongClickListener(v -> onLargeEmoticonLongClick(emoticon, holder, position, v));
    }

    private void bindEmoji(EmoticonViewHolder holder, int position) {
        final EmojiBean emoji = (EmojiBean) emoticons.get(position);

        Bitmap bmp = emoticonManager.loadBitmap(context, emoji, itemSize);
        // A null bitmap clears the recycled view's previous image.
        if (bmp != null) {
            holder.image.setImageBitmap(bmp);
        } else {
            holder.image.setImageDrawable(EMPTY_DRAWABLE);
        }

        // Emoji cells get only a click handler; no long-click handler is set on this path.
        holder.image.setOnClickListener(v -> onEmojiClick(emoji, holder, position, v));

    }

    private void onLargeEmoticonClick(LargeEmoticonBean emoji, EmoticonViewHolder holder, int position, View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(emoji, holder.image, position);
        }
    }

    /**
     * The listener's answer decides whether the long press is consumed; without a listener it is
     * not.
     */
    private boolean onLargeEmoticonLongClick(LargeEmoticonBean emoji, EmoticonViewHolder holder, int position, View v) {
        if (itemLongClickListener != null) {
            return itemLongClickListener.onItemLongClick(emoji, holder.image, position);
        }

        return false;
    }


    private void onEmojiClick(EmojiBean emoji, EmoticonViewHolder holder, int position, View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(emoji, holder.image, position);
        }
    }


    @Override
    public int getItemCount() {
        return emoticons == null ? 0 : emoticons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmoticonViewHolder emoticonViewHolder = (EmoticonViewHolder) holder;

        // Type 0 takes the emoji path and any other type binds as a large emoticon; the cast in
        // each bind method expects the list's beans to match.
        if (type == 0) {
            bindEmoji(emoticonViewHolder, position);
        } else {
            bindLargeEmoticon(emoticonViewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AdoreImageView iv = new AdoreImageView(context);

        iv.setLayoutParams(itemLayoutParams);
        iv.setPadding(paddingX, paddingY, paddingX, paddingY);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Below Lollipop a drawable resource supplies the background; newer versions get
        // ViewUtils' borderless background instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            iv.setBackgroundResource(R.drawable.btn_emoji_item);
        } else {
            ViewUtils.setBorderlessBackground(iv, true);
        }

        ViewUtils.scaleDownTo(iv, 0.99f);

        return new EmoticonViewHolder(iv);
    }

    private static class EmoticonViewHolder extends RecyclerView.ViewHolder {
        AdoreImageView image;

        public EmoticonViewHolder(View itemView) {
            super(itemView);

            this.image = (AdoreImageView) itemView;

            // While UiSoundPlayer reports it is enabled, the view's own click sound is turned off.
            if (UiSoundPlayer.isEnabled()) {
                image.setSoundEffectsEnabled(false);
            }
        }
    }

}
