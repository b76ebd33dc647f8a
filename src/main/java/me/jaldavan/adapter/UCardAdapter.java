/*
 * Shows user cards in a ViewPager with view reuse from RecyclerPageAdapter: type 0 cards show one
 * user, and a type 10 card ends the deck with a notice for the logged-in user. A scroll listener
 * shrinks the leaving card and grows the next so the centered card is full size and its neighbours
 * sit at 90 percent. Binding fills a card from its User and attaches listeners for the video, chat
 * and profile actions, each of which starts an activity; chat and profile first call a server API
 * and act in its callback. Photos come from the image loader's memory cache or are loaded in the
 * background behind a shared rounded placeholder, which unbinding puts back. The context must be a
 * BaseActivity, since the click handlers cast it to one.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.activity.ChatActivity;
import me.jaldavan.activity.OthersCenterActivity;
import me.jaldavan.activity.PlusVActivity;
import me.jaldavan.activity.VideoPlayActivity;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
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

public class UCardAdapter extends RecyclerPageAdapter {

    /**
     * Pixel width the declaration text is cut to: screen width minus 140 dp.
     */
    private int textLength = -1;                // 宣言长度
    /**
     * Displayed photo side in pixels, screen width minus 50 dp, the same size ViewHolder gives the
     * photo view.
     */
    private final int imageWidth;               // 用户头像的长度
    private List<UCard> cards           = null; // 数据集合
    private LayoutInflater inflater;
    private ImageLoader    imageLoader;
    private Context        context;
    private ViewPager      viewPager;
    /**
     * Rounded placeholder shared by all user cards while their photo loads and after they are
     * unbound.
     */
    private Bitmap         defaultBm;
    private OpenPlusVListener openPlusVListener;

    /** 点击开通PlusV回调接口 */
    public static interface OpenPlusVListener {
        public void onToOpen();
    }

    public UCardAdapter(Context context, ViewPager viewPager, List<UCard> cards) {
        super(viewPager);
        this.context = context;
        this.cards = cards;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = new ImageLoader(context);
        this.viewPager = viewPager;
        this.textLength = ViewUtils.getScreenWidth() - Utils.d2p(140);
        Bitmap bitmap = BitmapFactory.decodeResource(App.appContext.getResources(),
                R.drawable.default_portrait);
        imageWidth = ViewUtils.getScreenWidth() - Utils.d2p(50);
        // Scales an 8 dp corner on the displayed photo to the bitmap's own pixels; say 8 dp is 24
        // px, the bitmap is 300 px wide and imageWidth is 1030 px, then 24 * 300 / 1030 = 6.99,
        // cut to a radius of 6.
        int roundRadius = (int)(Utils.d2p(8) * bitmap.getWidth() * 1.0f / imageWidth);
        defaultBm = BitmapUtils.getTopRoundedBitmap(bitmap, roundRadius);
        bitmap.recycle();
        // Scale follows the drag: at offset 0.5 the card being left is at 1 - 0.05 = 0.95 and the
        // next card at 0.9 + 0.05 = 0.95, so they meet halfway.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                View v = getItemView(position);
                if (v != null) {
                    // The tag is the ViewHolder the holder's constructor stores on the view; every
                    // page view has one.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    holder.card.setScaleX(1.0f - positionOffset * 0.1f);
                    holder.card.setScaleY(1.0f - positionOffset * 0.1f);
                    View v2 = getItemView(position + 1);
                    if (v2 != null) {
                        ViewHolder holder2 = (ViewHolder) v2.getTag();
                        holder2.card.setScaleX(0.9f + positionOffset * 0.1f);
                        holder2.card.setScaleY(0.9f + positionOffset * 0.1f);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                View v = getItemView(position);
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    holder.card.setScaleX(1.0f);
                    holder.card.setScaleY(1.0f);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    @Override
    protected int getItemType(int position) {
        // 10 marks the end card and 0 a user card; onCreateView builds the user layout for any
        // type but 10, and onBindView fills only types 0 and 10.
        return cards.get(position).getType();
    }

    @Override
    protected View onCreateView(ViewGroup container, int position) {
        ViewHolder holder;
        if (getItemType(position) == 10) {
            View v = inflater.inflate(R.layout.item_card_end, container, false);
            holder = new EndViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.item_card, container, false);
            holder = new UserViewHolder(v);
        }
        // Cards made off-screen start at 90 percent, the size the scroll listener expects for a
        // neighbour.
        if (position != viewPager.getCurrentItem()) {
            holder.card.setScaleX(0.9f);
            holder.card.setScaleY(0.9f);
        }
        return holder.itemView;
    }

    @Override
    protected void onBindView(View v, int position) {
        switch (getItemType(position)) {
            case 0:
                final UserViewHolder holder = (UserViewHolder)v.getTag();
                final User user = cards.get(position).getUser();
                // The declaration is cut with an ending ellipsis once it would need more than
                // textLength pixels.
                String shortToSay = (String)TextUtils.ellipsize(user.getToSay(),
                        holder.tvToSay.getPaint(), textLength, TextUtils.TruncateAt.END);
                holder.tvToSay.setTextForEmoji(shortToSay);
                holder.tvCity.setText(DataUtils.getUserLocationAndOccupation(user));
                setImage(holder, user);
                setNick(holder, user);
                ViewUtils.createCardInfoFlowLayout(holder.flowInfo, user);
                // The video button shows only when the user has a non-empty video.
                holder.btnVideo.setVisibility(StringUtils.isEmpty(user.getVideo()) ?
                        View.GONE : View.VISIBLE);
                // Listeners are replaced on each bind because a reused view may now show another
                // user.
                holder.btnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, VideoPlayActivity.class);
                        intent.putExtra("video", user.getVideo());
                        context.startActivity(intent);
                        ((BaseActivity)context).overridePendingTransitionBottomEnter();
                    }
                });
                holder.btnTalk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toTalk(user);
                    }
                });
                break;
            case 10:
                EndViewHolder endViewHolder = (EndViewHolder)v.getTag();
                ViewGroup.LayoutParams params = endViewHolder.ivPhoto.getLayoutParams();
                User loginUser = UserApi.getLoginUser();
                // The end photo is as wide as the card photos, also before its first layout.
                float photoWidth = imageWidth;
                // The height keeps the picture's proportions, 510 wide by 517 high for members or
                // 444 high otherwise; with imageWidth 1030 that is 517 * 1030 / 510 = 1044 or 444
                // * 1030 / 510 = 896 pixels.
                params.height = (int)((loginUser.isMember() ? 517.0f : 444.0f) * photoWidth / 510.0f);
                // The end picture is decoded and rounded again on every bind, with the same corner
                // scaling as the placeholder.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                        loginUser.isMember() ? R.drawable.default_v : R.drawable.default_nv);
                int roundRadius = (int)(Utils.d2p(8) * bitmap.getWidth() * 1.0f / imageWidth);
                Bitmap bm = BitmapUtils.getTopRoundedBitmap(bitmap, roundRadius);
                bitmap.recycle();
                endViewHolder.ivPhoto.setImageBitmap(bm);
                endViewHolder.ivPhoto.setLayoutParams(params);
                endViewHolder.tvTip.setText(loginUser.isMember() ? R.string.ucard_vend_tip :
                        R.string.ucard_nvend_tip);
                // The button to open membership only shows for users who are not members.
                endViewHolder.btnPlusV.setVisibility(loginUser.isMember() ? View.GONE :View.VISIBLE);
                endViewHolder.btnPlusV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (openPlusVListener != null) {
                            openPlusVListener.onToOpen();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 检查能否私聊，能则进入聊天，否则提示开通会员
     */
    private void toTalk(final User user) {
        // The server decides whether chat is allowed; the chat screen or the prompt only appears
        // once its answer arrives.
        new MsgApi(context).canChat(user.getUid()).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // A missing canChat counts as not allowed; maxTimes is shown in the dialog's
                // second button.
                boolean canChat = apiResult.getBoolean("canChat", false);
                int maxCount = apiResult.getInt("maxTimes");
                if (canChat) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("user", user);
                    context.startActivity(intent);
                    ((BaseActivity) context).overridePendingTransitionEnter();
                } else {
                    SpannableString titleSpan = new SpannableString(context.getString(R.string.msg_first_tip));
                    // The span covers one character, at index 4 of the title string, which is
                    // drawn as the icon, so that string must be at least five characters long.
                    titleSpan.setSpan(new ImageSpan(context, R.drawable.text_icon, ImageSpan.ALIGN_BASELINE), 4, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    String btn = context.getString(R.string.msg_first_tip_btn);
                    String subBtn = context.getString(R.string.msg_first_tip_sub_btn, String.valueOf(maxCount));
                    new TipDialog(context, titleSpan, btn, subBtn) {
                        @Override
                        public void onConfirm(View v) {
                            super.onConfirm(v);
                            // Confirming fetches the membership products first and passes them,
                            // with the permission list, to the membership screen.
                            new PayApi(context).getMemberProduct()
                                    .exec(new BaseCallBack() {
                                        @Override
                                        public void onComplete(ApiResult apiResult) {
                                            super.onComplete(apiResult);
                                            TrackerEvent.payEnter(context, TrackerEvent.PayEnter.CHAT);
                                            Intent intent = new Intent(context, PlusVActivity.class);
                                            intent.putParcelableArrayListExtra("products",
                                                    apiResult.getParcelableArrayList("products"));
                                            intent.putStringArrayListExtra("memberPermList",
                                                    apiResult.getStringArrayList("memberPermList"));
                                            context.startActivity(intent);
                                            ((BaseActivity) context).overridePendingTransitionEnter();
                                        }
                                    });
                        }
                    }.show();
                }
            }
        });
    }

    public void setOpenPlusVListener(OpenPlusVListener openPlusVListener) {
        this.openPlusVListener = openPlusVListener;
    }

    /**
     * Members get the icon at the end of their nickname; a null drawable clears any icon a reused
     * view had.
     */
    private void setNick(final UserViewHolder holder, final User user) {
        holder.tvNick.setText(user.getNick());
        Drawable drawable = null;
        if (user.isMember()) {
            drawable = context.getResources().getDrawable(R.drawable.text_icon);
        }
        holder.tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private void setImage(final UserViewHolder holder, final User user) {
        // The photo is requested at the displayed size but at most 900.
        final String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), Math.min(imageWidth, 900));
        holder.ivPhoto.setTag(url);
        // An image state of 0 picks the blurred rounded variant, any other state the plain rounded
        // one.
        Type type = user.getImgUrlState() == 0? Type.TOP_ROUND_BLUR : Type.TOP_ROUND;
        // A memory-cache hit is shown at once; otherwise the placeholder is shown and the loader
        // fills the view later.
        Bitmap bm = imageLoader.getBitmapFromMemory(type, url);
        if (bm == null) {
            holder.ivPhoto.setImageBitmap(defaultBm);
            imageLoader.loadImage(url, holder.ivPhoto, type);
        } else {
            holder.ivPhoto.setImageBitmap(bm);
        }
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full profile is fetched from the server before the other user's page opens.
                new UserApi(context).getOtherUserInfo(user.getUid())
                        .exec(new BaseCallBack() {
                            @Override
                            public void onComplete(ApiResult apiResult) {
                                Intent intent = new Intent(context, OthersCenterActivity.class);
                                intent.putExtra("user", apiResult.getParcelable("user"));
                                context.startActivity(intent);
                                ((BaseActivity)context).overridePendingTransitionEnter();
                            }
                        });
            }
        });
    }

    /**
     * Nothing happens when a card stops being the selected one.
     */
    @Override
    protected void onViewHide(View view, int position) {

    }

    @Override
    protected void onUnBindView(View v, int position) {
        // Only user cards get the placeholder back; the end card keeps its picture.
        if (getItemType(position) == 0 && v != null && v.getTag() instanceof UserViewHolder) {
            UserViewHolder holder = (UserViewHolder) v.getTag();
            holder.ivPhoto.setImageBitmap(defaultBm);
        }
    }

    @Override
    public int getCount() {
        // A null card list gives an empty pager.
        return cards == null ? 0 : cards.size();
    }

    /**
     * Shared holder for both card layouts; it keeps itself as the view's tag, which every getTag
     * cast in this adapter relies on.
     */
    static class ViewHolder{
        ViewGroup card;
        View itemView;
        ImageView ivPhoto;
        public ViewHolder(View itemView) {
            this.itemView = itemView;
            card = (ViewGroup) itemView.findViewById(R.id.card);
            // From API 23 the top padding also leaves room for the status bar, on top of the 40 dp
            // gap.
            if (Utils.getSdkLevel() >= 23) {
                int barH = Utils.getStatusBarHeight(App.appContext.getResources());
                this.itemView.setPadding(itemView.getPaddingLeft(), barH + Utils.d2p(40),
                        itemView.getPaddingRight(), 0);
            } else {
                this.itemView.setPadding(itemView.getPaddingLeft(),Utils.d2p(40),
                        itemView.getPaddingRight(), 0);
            }
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            ViewGroup.LayoutParams params = ivPhoto.getLayoutParams();
            // The photo is made square, matching imageWidth.
            params.height = ViewUtils.getScreenWidth() - Utils.d2p(50);
            params.width = ViewUtils.getScreenWidth() - Utils.d2p(50);
            ivPhoto.setLayoutParams(params);
            itemView.setTag(this);
        }
    }

    /**
     * Holder for a user card; its ivPhoto is looked up from the same id as the base class's field.
     */
    static class UserViewHolder extends ViewHolder{
        EmojiTextView tvToSay;
        ImageView ivPhoto;
        TextView tvNick, tvCity;
        ImageView btnVideo, btnTalk;
        FlowLayout flowInfo;
        public UserViewHolder(View itemView) {
            super(itemView);
            tvToSay = (EmojiTextView) itemView.findViewById(R.id.tv_to_say);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            tvNick = (TextView) itemView.findViewById(R.id.tv_nick);
            tvCity = (TextView) itemView.findViewById(R.id.tv_city);
            btnVideo = (ImageView) itemView.findViewById(R.id.btn_video);
            btnTalk = (ImageView) itemView.findViewById(R.id.btn_talk);
            // The talk button is always made visible on user cards.
            btnTalk.setVisibility(View.VISIBLE);
            flowInfo = (FlowLayout) itemView.findViewById(R.id.flow_info);
            flowInfo.setHorizontalSpacing(Utils.d2p(10));
            flowInfo.setVerticalSpacing(Utils.d2p(10));
        }
    }
    /**
     * Holder for the end card, whose layout also contains a photo, a tip and a membership button.
     */
    static class EndViewHolder extends ViewHolder{
        ImageView ivPhoto;
        TextView tvTip;
        TextView btnPlusV;
        public EndViewHolder(View itemView) {
            super(itemView);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            tvTip = (TextView) itemView.findViewById(R.id.tv_tip);
            btnPlusV = (TextView) itemView.findViewById(R.id.btn_plus_v);
        }
    }
}
