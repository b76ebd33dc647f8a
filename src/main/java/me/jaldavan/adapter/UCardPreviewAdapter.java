/*
 * Feeds a ViewPager of user cards and scales the cards next to the centred one while the user
 * swipes, so the selected card is full size and the next one sits at 90%. The constructor builds
 * one top-rounded placeholder bitmap. Pages show it while their photo loads and get it back when
 * they are unbound. onCreateView, onBindView and onUnBindView override RecyclerPageAdapter hooks,
 * and each finds its holder again through the view tag that ViewHolder's constructor sets. Tapping
 * the photo offers registration in a dialog, and tapping the video button starts playback.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.activity.RegActivity;
import me.jaldavan.activity.VideoPlayActivity;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.entity.UCard;
import me.jaldavan.entity.User;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.FlowLayout;
import me.jaldavan.view.TipDialog;
import me.jaldavan.view.emoji.EmojiTextView;
import me.jaldavan.view.font.TextView;

public class UCardPreviewAdapter extends RecyclerPageAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<UCard> cards = null;
    /**
     * Pixel budget for the ellipsized "to say" text: screen width minus 140dp.
     */
    private int textLength = -1;
    /**
     * Single placeholder shared by every page, used both before a photo loads and after a page is
     * unbound.
     */
    private Bitmap defaultBm;
    /**
     * Side length in pixels of the square photo, the same size UserViewHolder gives ivPhoto.
     */
    private final int imageWidth;

    public UCardPreviewAdapter(Context context, ViewPager viewPager, List<UCard> cards) {
        super(viewPager);
        this.context = context;
        this.cards = cards;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = new ImageLoader(context);
        textLength = ViewUtils.getScreenWidth() - Utils.d2p(140f);
        Bitmap bitmap = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.ic_card_pic_bg);
        imageWidth = ViewUtils.getScreenWidth() - Utils.d2p(50);
        // Scale the 8dp corner radius to the bitmap's own pixel size
        int corner = (int)(Utils.d2p(8f) * bitmap.getWidth() * 1.0f / imageWidth);
        defaultBm = BitmapUtils.getTopRoundedBitmap(bitmap, corner);
        // Only the rounded result defaultBm is kept; the decoded resource is not used after this.
        bitmap.recycle();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // getItemView can return null for a page that has no view yet, so each lookup is
                // null-checked before its tag is cast.
                View v = getItemView(position);
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // positionOffset runs from 0 to 1. The current card shrinks from 1.0 to 0.9
                    // and the next grows from 0.9 to 1.0; at offset 0.4 they are 0.96 and 0.94.
                    holder.card.setScaleX(1f - (0.1f * positionOffset));
                    holder.card.setScaleY(1f - (0.1f * positionOffset));
                    v = getItemView(position + 1);
                    if (v != null) {
                        holder = (ViewHolder) v.getTag();
                        holder.card.setScaleX(0.9f + (0.1f * positionOffset));
                        holder.card.setScaleY(0.9f + (0.1f * positionOffset));
                    }
                }
            }
            @Override
            public void onPageSelected(int position) {
                // Snaps the selected card to full size so it does not keep a partial scale left by
                // the last scroll callback.
                View v = getItemView(position);
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    holder.card.setScaleX(1f);
                    holder.card.setScaleY(1f);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected View onCreateView(ViewGroup container, final int position) {
        ViewHolder holder = new UserViewHolder(inflater.inflate(R.layout.ucard_preview_item, container, false));
        // Pages other than the first start at 0.9, which matches the scale onPageScrolled gives a
        // card that is not yet centred.
        if (position > 0) {
            holder.card.setScaleX(0.9f);
            holder.card.setScaleY(0.9f);
        }
        return holder.itemView;
    }

    @Override
    protected void onViewHide(View view, int position) {
    }

    @Override
    protected void onBindView(View v, int position) {
        UserViewHolder holder = (UserViewHolder) v.getTag();
        final User user = cards.get(position).getUser();
        // With a null user, nothing on the page is overwritten, so it keeps whatever it showed
        // before.
        if (user != null) {
            // Width is measured with the text view's own paint, so the cut at textLength pixels
            // matches what is drawn.
            String say = (String) TextUtils.ellipsize(user.getToSay(), holder.tvToSay.getPaint(), textLength, TextUtils.TruncateAt.END);
            holder.tvToSay.setTextForEmoji(say);
            holder.tvCity.setText(DataUtils.getUserLocationAndOccupation(user));
            setImage(holder, user);
            setNick(holder, user);
            ViewUtils.createCardInfoFlowLayout(holder.flowInfo, user);
            // Hidden when there is no video URL; the click listener is attached either way.
            holder.btnVideo.setVisibility(StringUtils.isEmpty(user.getVideo()) ? View.GONE : View.VISIBLE);
            holder.btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VideoPlayActivity.class);
                    intent.putExtra("video", user.getVideo());
                    context.startActivity(intent);
                    ((BaseActivity)context).overridePendingTransitionBottomEnter();
                }
            });
        }
    }

    @Override
    protected void onUnBindView(View v, int position) {
        if (getItemType(position) == 0) {
            UserViewHolder holder = (UserViewHolder)v.getTag();
            // Drops the reference to the loaded photo so an unbound type-0 page shows the
            // placeholder again.
            holder.ivPhoto.setImageBitmap(defaultBm);
        }
    }

    private void setNick(UserViewHolder holder, User user) {
        holder.tvNick.setText(user.getNick());
        Drawable drawable = null;
        if (user.isMember()) {
            drawable = context.getResources().getDrawable(R.drawable.ic_card_member);
        }
        // A null drawable clears the member badge, which a reused view could otherwise keep from
        // an earlier member.
        holder.tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private void setImage(UserViewHolder holder, final User user) {
        // Requested image width is capped at 900 pixels.
        String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), Math.min(imageWidth, 900));
        holder.ivPhoto.setTag(url);
        // An image state of 0 selects the blurred variant. The memory lookup below is keyed by
        // both type and URL.
        Type type = user.getImgUrlState() == 0 ? Type.TOP_ROUND_BLUR : Type.TOP_ROUND;
        Bitmap bm = imageLoader.getBitmapFromMemory(type, url);
        // On a memory miss the placeholder is shown first, then loadImage is given the view to
        // fill.
        if (bm == null) {
            holder.ivPhoto.setImageBitmap(defaultBm);
            imageLoader.loadImage(url, holder.ivPhoto, type);
        } else {
            holder.ivPhoto.setImageBitmap(bm);
        }

        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = context.getResources().getString(R.string.register_message);
                String btnText = context.getResources().getString(R.string.create_user_card);
                TipDialog tipDialog = new TipDialog(context, text, btnText, "") {
                    @Override
                    public void onConfirm(View v) {
                        // The dialog's own confirm handling runs before registration opens with
                        // the clearTop extra.
                        super.onConfirm(v);
                        Intent intent = new Intent(context, RegActivity.class);
                        intent.putExtra("clearTop", true);
                        context.startActivity(intent);
                        ((BaseActivity)context).overridePendingTransitionBottomEnter();
                    }
                };
                tipDialog.show();
            }
        });
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return cards == null ? 0 : cards.size();
    }

    static class UserViewHolder extends ViewHolder {
        EmojiTextView tvToSay;
        ImageView ivPhoto;
        TextView tvNick;
        TextView tvCity;
        ImageView btnVideo;
        FlowLayout flowInfo;

        public UserViewHolder(View itemView) {
            super(itemView);
            tvToSay = (EmojiTextView) itemView.findViewById(R.id.to_say);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            tvNick = (TextView) itemView.findViewById(R.id.tv_nick);
            tvCity = (TextView) itemView.findViewById(R.id.tv_city);
            btnVideo = (ImageView) itemView.findViewById(R.id.btn_video);
            flowInfo = (FlowLayout) itemView.findViewById(R.id.tv_info);

            flowInfo.setHorizontalSpacing(Utils.d2p(10f));
            flowInfo.setVerticalSpacing(Utils.d2p(10f));
            ViewGroup.LayoutParams params = ivPhoto.getLayoutParams();
            // Square photo of screen width minus 50dp, the same value as imageWidth, so the corner
            // scaling below matches the constructor's.
            params.height = ViewUtils.getScreenWidth() - Utils.d2p(50);
            params.width = ViewUtils.getScreenWidth() - Utils.d2p(50);
            ivPhoto.setLayoutParams(params);
            // Each holder decodes and rounds its own copy of the card background with the same
            // corner formula as the constructor.
            Bitmap bitmap = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.ic_card_pic_bg);
            int corner = (int)(Utils.d2p(8f) * bitmap.getWidth() * 1.0f / (ViewUtils.getScreenWidth() - Utils.d2p(50)));
            Bitmap bm = BitmapUtils.getTopRoundedBitmap(bitmap, corner);
            bitmap.recycle();
            ivPhoto.setBackgroundDrawable(new BitmapDrawable(bm));
        }
    }

    static class ViewHolder {

        View itemView;
        RelativeLayout card;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            // On SDK 23 and above the top padding also clears the status bar height. Bottom
            // padding is forced to 0 in both branches.
            if (Utils.getSdkLevel() >= 23) {
                int statusBarH = Utils.getStatusBarHeight(App.appContext.getResources());
                this.itemView.setPadding(itemView.getPaddingLeft(), statusBarH + Utils.d2p(10f), itemView.getPaddingRight(), 0);
            } else {
                this.itemView.setPadding(itemView.getPaddingLeft(), Utils.d2p(10f), itemView.getPaddingRight(), 0);
            }
            card = (RelativeLayout)itemView.findViewById(R.id.card);
            // The adapter and its page listener recover the holder from a view only through this
            // tag.
            itemView.setTag(this);
        }
    }

}
