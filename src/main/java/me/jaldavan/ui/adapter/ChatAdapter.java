/*
 * Displays a chat conversation in a RecyclerView, with one layout for each message kind and side.
 * getItemViewType turns each message into a view type, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder hands the message to a bind method for its kind, so both switches
 * must agree on every type number. The bind methods share helpers for the time label, send state,
 * clicks and long clicks, and report to secondaryClickListener and itemLongClickListener from the
 * base adapter. Image messages are sized and loaded through an ImageRequest, and voice messages
 * without local audio are fetched through the shared VoiceLoader. The mode field is read only when
 * holders are built, and a non-zero value switches their text to white and changes some
 * backgrounds.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.allaren.image.state.DrawableStateImage;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ScaleOptions;

import java.io.File;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.app.AppFlags;
import me.jaldavan.component.imageloader.ImageRegionCalculator;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.component.voice.VoiceLoader;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.message.GiftMessage;
import me.jaldavan.model.bean.message.GiftTipMessage;
import me.jaldavan.model.bean.message.ImageMessage;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.TextMessage;
import me.jaldavan.model.bean.message.TipMessage;
import me.jaldavan.model.bean.message.UnknowMessage;
import me.jaldavan.model.bean.message.VoiceMessage;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SimpleImageListener;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.emoticon.EmoticonPackageManager;
import me.jaldavan.widget.emoticon.model.ImageDisplayParam;
import me.jaldavan.widget.font.EmojiTextView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.layout.ProgressLayout;

/**
 * 聊天 adapter
 */
public class ChatAdapter extends BaseRecyclerAdapter {
    /**
     * 数据源
     */
    private List<Message> messages;

    private LayoutInflater layoutInflater;

    private Context adapterContext;

    /**
     * Zero keeps the default look; any other value gives white text and alternate backgrounds, but
     * only to holders constructed after it is set.
     */
    private int mode;

    /**
     * Built with a Handler on the constructing thread, so the adapter must be created on a thread
     * with a Looper; bindVoice asks it for audio files that are not yet on disk.
     */
    private VoiceLoader audioLoader;

    public ChatAdapter(Context context, RecyclerView recyclerView, List<Message> messages) {
        super(context, recyclerView);

        adapterContext = context;
        this.messages = messages;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.audioLoader = new VoiceLoader(context, new Handler(), this);
    }


    /**
     * Returns this for chaining; call it before the RecyclerView creates holders, because the
     * holder constructors are the only readers of mode and existing holders keep their colors.
     */
    public ChatAdapter setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * 获取聊天会话
     */
    public Message getMessage(int position) {
        // The position must be within the list; this is the single lookup that every other method
        // uses.
        return messages.get(position);
    }

    /**
     * 聊天会话数量
     */
    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Message ids are used only when stable ids are enabled; otherwise the base adapter's id
        // is returned.
        if (!hasStableIds()) {
            return super.getItemId(position);
        }

        long id = getMessage(position).getObjectId();

        // A message with objectId 0 falls back to its position, for example 4 for the fifth row.
        return id == 0 ? position : id;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getMessage(position);

        // View type is the message type plus 5 for messages sent by me, so each type gets a left
        // layout (0-4) and a right layout (5-9). Types 3, 101 and 1001 use one layout for both
        // sides, so they get no offset.
        int type = message.getType();
        // For example, a type-1 message sent by me yields 6 and the right-hand image layout, while
        // a type-3 message sent by me stays 3.
        return type + (message.isSendByMe() && type != Message.MESSAGE_TYPE_TIP && type != Message.MESSAGE_TYPE_MATCH && type != Message.MESSAGE_TYPE_TIP_GIFT ? 5 : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Message message = getMessage(position);

        // Recomputed here because the bind methods need the side as well as the kind; any value of
        // 5 or more means the holder is a SendStatus variant.
        int viewType = getItemViewType(position);

        // Each case casts to the message subclass its type implies; a message whose type does not
        // match its class throws ClassCastException here. Any type without a case is cast to
        // UnknowMessage.
        switch (viewType) {
            case 0:
            case 5:
                bindText(viewHolder, (TextMessage) message, viewType, position);
                break;

            case 1:
            case 6:
                bindImage(viewHolder, (ImageMessage) message, viewType, position);
                break;

            case 2:
            case 7:
                bindVoice(viewHolder, (VoiceMessage) message, viewType, position);
                break;

            case 4:
            case 9:
                bindGift(viewHolder, (GiftMessage) message, viewType, position);
                break;

            // Types 3 and 101 share bindTip and the one tip layout from onCreateViewHolder.
            case 3:
                bindTip(viewHolder, (TipMessage) message, position);
                break;

            case 1001:
                bindGiftTip(viewHolder, (GiftTipMessage) message, position);
                break;

            case 101:
                bindTip(viewHolder, (TipMessage) message, position);
                break;

            default:
                bindUnknown(viewHolder, (UnknowMessage) message, position);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Types 5 to 9 get SendStatus holders, which add a progress bar and a fail icon that the
        // bind methods reach by casting when viewType is 5 or more. A type without a case, such as
        // 8, gets the unknown layout, which matches the default branch of onBindViewHolder.
        switch (viewType) {
            default:
                return new UnknownHolder(layoutInflater.inflate(R.layout.item_chat_unknow, viewGroup, false));

            case 0:
                return new TextHolder(layoutInflater.inflate(R.layout.item_chat_text_left, viewGroup, false));

            case 5:
                return new SendStatusTextHolder(layoutInflater.inflate(R.layout.item_chat_text_right, viewGroup, false));

            case 1:
                return new ImageHolder(layoutInflater.inflate(R.layout.item_chat_img_left, viewGroup, false));

            case 6:
                return new SendStatusImageHolder(layoutInflater.inflate(R.layout.item_chat_img_right, viewGroup, false));

            case 2:
                return new VoiceHolder(layoutInflater.inflate(R.layout.item_chat_voice_left, viewGroup, false));

            case 7:
                return new SendStatusVoiceHolder(layoutInflater.inflate(R.layout.item_chat_voice_right, viewGroup, false));

            case 4:
                return new GiftHolder(layoutInflater.inflate(R.layout.item_chat_gift_left, viewGroup, false));

            case 9:
                return new SendStatusGiftHolder(layoutInflater.inflate(R.layout.item_chat_gift_right, viewGroup, false));

            case 3:
            case 101:
                return new TipHolder(layoutInflater.inflate(R.layout.item_chat_tip, viewGroup, false));

            case 1001:
                return new GiftTipHolder(layoutInflater.inflate(R.layout.item_chat_gift_tip, viewGroup, false));
        }
    }

    /**
     * Returns true only when a listener is set, so the long press is consumed only then and
     * otherwise passes to the view's default handling.
     */
    private boolean onItemLongClick(Message message, int position, View view) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(message, view, position);
        }

        return itemLongClickListener != null;
    }

    /**
     * Taps go to secondaryClickListener, not itemClickListener; with no listener set, the tap is
     * ignored.
     */
    private void onItemClick(Message message, int position, View view) {
        if (secondaryClickListener != null) {
            secondaryClickListener.onClick(message, view, position);
        }
    }

    /***
     * 设置长按监听
     *
     */
    private void setLongClick(View view, Message message, int position) {
        // Each bind replaces the previous listener, so a recycled view reports the message and
        // position it shows now.
        view.setOnLongClickListener(v -> onItemLongClick(message, position, v));
    }

    /***
     * 设置点击监听
     */
    private void setClick(Message message, int position, View view) {
        // Emoji images get no tap handling. The listener is cleared rather than left alone because
        // a recycled photo view may still hold one from an ordinary image.
        if (view.getId() == R.id.iv_photo && message instanceof ImageMessage && ((ImageMessage) message).getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_EMOJI) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(v -> onItemClick(message, position, v));
        }
    }

    private void updateSendState(Message message, ProgressBar progressBar, ImageView sendFailIcon) {
        // Send progress from 0 to 99 shows the spinner, 100 or more hides both views, and a
        // negative value shows only the fail icon; for example -1 leaves the spinner gone and the
        // fail icon visible.
        progressBar.setVisibility(message.getSendProgress() >= 0 && message.getSendProgress() < 100 ? View.VISIBLE : View.GONE);
        sendFailIcon.setVisibility(message.getSendProgress() >= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * 加载图片
     */
    private void loadImage(ImageMessage message, AdoreImageView view) {
        // Picks the source, sizes the view and request for the subtype, sets the shape and
        // placeholders, and only then displays, skipping the load when the view already shows the
        // same resolved URL. Emoji messages always use the remote URL, never a local file.
        String url = null;

        if (message.getSubType() != ImageMessage.IMAGE_MESSAGE_TYPE_EMOJI) {
            File file = !TextUtils.isEmpty(message.getFilePath()) ? new File(message.getFilePath()) : null;

            // A local file is used only when it exists and is non-empty; otherwise the message URL
            // is used.
            if (file != null && file.exists() && file.length() > 0) {
                url = file.getAbsolutePath();
            }
        }

        boolean isForceOriginal = false;
        // GIF images load at their original size, which also routes them away from the default
        // sizing branch below.
        isForceOriginal |= (message.getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_GIF);

        if (url == null) {
            url = message.getUrl();
        }

        // With neither a file nor a URL the method returns before touching the view, so a recycled
        // view keeps its earlier image and size.
        if (url == null) return;

        int imageWidth = message.getWidth();
        int imageHeight = message.getHeight();

        ImageRequest request = new ImageRequest(url)
                .setRowSize(imageWidth, imageHeight)
                .setForceOriginal(isForceOriginal);

        // Three sizing paths: default images use ImageRegionCalculator, emoji use a scale factor,
        // and everything else (GIFs included) uses half the stored size snapped by loadFixedImage.
        if (!isForceOriginal && message.getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_DEFAULT) {
            sizeImage(view, imageWidth, imageHeight, request);
        } else if (message.getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_EMOJI) {
            ImageDisplayParam displayParam = EmoticonPackageManager.getInstance().getDisplayParam(url);
            // The emoticon manager's display parameters replace the request URL with their own URI
            // before any sizing.
            request.setUrl(displayParam.getUri());

            float scale;
            int displayWidth;
            int displayHeight;

            // The package scale wins over the message scale, and each is used only when strictly
            // between 0 and 1; otherwise the size is divided by 3.375, so a 270 by 270 emoji
            // becomes dp2px(80) on each side.
            if ((scale = displayParam.getDisplayScale()) > 0 && scale < 1) {
                displayWidth = DensityUtils.dp2px(imageWidth * scale);
                displayHeight = DensityUtils.dp2px(imageHeight * scale);
            } else if ((scale = message.getDisplayScale()) > 0 && scale < 1) {
                displayWidth = DensityUtils.dp2px(imageWidth * scale);
                displayHeight = DensityUtils.dp2px(imageHeight * scale);
            } else {
                displayWidth = DensityUtils.dp2px(imageWidth / 3.375f);
                displayHeight = DensityUtils.dp2px(imageHeight / 3.375f);
            }

            // A message with no stored width or height gives zero here, so the square fallback of
            // a third of THUMB_MAX_WIDTH is used.
            if (displayWidth > 0 && displayHeight > 0) {
                applySize(view, displayWidth, displayHeight, request);
            } else {
                applySize(view, ImageRequest.THUMB_MAX_WIDTH / 3, ImageRequest.THUMB_MAX_WIDTH / 3, request);
            }
        } else {
            int displayWidth;
            int displayHeight;

            // Halves the stored size in dp, so 200 by 100 becomes dp2px(100) by dp2px(50) before
            // loadFixedImage snaps it.
            displayWidth = DensityUtils.dp2px(imageWidth / 2f);
            displayHeight = DensityUtils.dp2px(imageHeight / 2f);

            if (displayWidth <= 0 || displayHeight <= 0) {
                displayWidth = ImageRequest.THUMB_MAX_WIDTH / 3;
                displayHeight = ImageRequest.THUMB_MAX_WIDTH / 3;
            }

            loadFixedImage(view, displayWidth, displayHeight, request);
        }

        // Same test as the sizing branch above. The resize options read the layout params that
        // sizeImage just set, so sizing must run first.
        if (!isForceOriginal && message.getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_DEFAULT) {
            view.setOptionsByName(message.isSendByMe() ? ImageShape.CHAT_RIGHT : ImageShape.CHAT_LEFT);

            request.setSizeMode(true);

            view.getOptions().setResize(new ScaleOptions(view.getLayoutParams().width, view.getLayoutParams().height,
                    ImageView.ScaleType.FIT_CENTER));
        } else {
            // Every non-default image (GIF, emoji and any other subtype) is drawn as a plain
            // rectangle with GIF decoding on.
            view.setOptionsByName(ImageShape.RECT);
            view.getOptions().setDecodeGif(true);

            if (message.getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_EMOJI) {
                view.getOptions()
                        .setLoadingImage(R.drawable.ic_emoticon_default)
                        .setErrorImage(R.drawable.ic_emoticon_default)
                        .setEmptyImage(R.drawable.ic_emoticon_default);

                // Emoji decode into 100 by 100 options whatever size the view was given above.
                ViewUtils.setImageOptionsSize(view, 100, 100);
            } else {
                view.getOptions()
                        .setLoadingImage(message.isSendByMe() ? R.drawable.ic_chat_img_bg_right : R.drawable.ic_chat_img_bg_left)
                        .setErrorImage(message.isSendByMe() ? R.drawable.ic_chat_img_bg_right : R.drawable.ic_chat_img_bg_left)
                        .setEmptyImage(message.isSendByMe() ? R.drawable.ic_chat_img_bg_right : R.drawable.ic_chat_img_bg_left);
            }
        }

        // The URL is resolved after every request setting is in place and compared with the one
        // stored in the view's url tag, so rebinding an unchanged message does not reload the
        // image.
        String imageUrl = request.resolveUrl();
        String oldUrl = (String) view.getTag(R.id.url);

        if (!imageUrl.equals(oldUrl)) {
            if (AppFlags.isFlagOne()) {
                Logger.debug("chatAdapter bindImage: url %s,   oldUrl %s", imageUrl, oldUrl);
            }

            view.setTag(R.id.url, imageUrl);
            view.setShowImageFrom(false);

            view.setDisplayListener(new SimpleImageListener() {
                @Override
                public void onFailed(ImageLoadFailure failure) {
                    super.onFailed(failure);

                    // Clearing the tag on failure makes the next bind of this view try the load
                    // again instead of treating it as already shown.
                    view.setTag(R.id.url, "");
                }
            });

            view.displayImage(imageUrl);
        }
    }

    /**
     * Sets the view and the request to the same display size and turns off URL rewriting for the
     * request.
     */
    private void applySize(AdoreImageView view, int displayWidth, int displayHeight, ImageRequest request) {
        ViewUtils.setViewSize(view, displayWidth, displayHeight);

        request.setHeight(displayHeight);
        request.setWidth(displayWidth);
        request.setNoUrlRewrite(true);
    }

    /**
     * The request size is read back from the layout params after setViewSize rather than taken
     * from the computed rectangle, and URL rewriting stays enabled on this path.
     */
    private void sizeImage(AdoreImageView view, int imageWidth, int imageHeight, ImageRequest request) {
        ImageRegionCalculator imageRegionCalculator = new ImageRegionCalculator(imageWidth, imageHeight);

        int displayWidth = imageRegionCalculator.getDstRect().width();
        int displayHeight = imageRegionCalculator.getDstRect().height();

        ViewUtils.setViewSize(view, displayWidth, displayHeight);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        request.setHeight(lp.height);
        request.setWidth(lp.width);
    }

    private void loadFixedImage(AdoreImageView view, int displayWidth, int displayHeight, ImageRequest request) {
        // DensityUtils.getFixedSizeRect turns the halved size into the final view size.
        Rect targetSize = DensityUtils.getFixedSizeRect(displayWidth, displayHeight);

        ViewUtils.setViewSize(view, targetSize.width(), targetSize.height());

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        request.setHeight(lp.height);
        request.setWidth(lp.width);

        request.setNoUrlRewrite(true);
    }

    /**
     * 绑定控件文本消息
     */
    private void bindText(RecyclerView.ViewHolder viewHolder, TextMessage message, int viewType, int position) {
        TextHolder textHolder = (TextHolder) viewHolder;
        textHolder.textContent.setText(message.getText());

        bindTime(textHolder.timeText, message);

        // A view type of 5 or more means onCreateViewHolder built a SendStatusTextHolder, so this
        // cast holds.
        if (viewType >= 5) {
            SendStatusTextHolder sendStatusHolder = (SendStatusTextHolder) viewHolder;

            updateSendState(message, sendStatusHolder.progressBar, sendStatusHolder.sendFailIcon);

            // Taps on the fail icon go to the click listener with this message.
            setClick(message, position, sendStatusHolder.sendFailIcon);
        }

        setLongClick(textHolder.textContent, message, position);
    }

    /**
     * 绑定图片消息
     */
    private void bindImage(RecyclerView.ViewHolder viewHolder, ImageMessage message, int viewType, int position) {
        ImageHolder imageHolder = (ImageHolder) viewHolder;

        bindTime(imageHolder.timeText, message);

        if (viewType >= 5) {
            SendStatusImageHolder sendStatusHolder = (SendStatusImageHolder) viewHolder;

            int sendProgress = message.getSendProgress();
            // The progress layout always receives the progress. While it is strictly between 0 and
            // 100 both the spinner and the fail icon are hidden, so 40 shows only the layout; 0
            // still shows the spinner and -1 shows the fail icon.
            sendStatusHolder.progressLayout.setProgress(sendProgress);

            if (sendProgress > 0 && sendProgress < 100) {
                sendStatusHolder.sendFailIcon.setVisibility(View.GONE);
                sendStatusHolder.progressBar.setVisibility(View.GONE);
            } else {
                updateSendState(message, sendStatusHolder.progressBar, sendStatusHolder.sendFailIcon);
            }

            setClick(message, position, sendStatusHolder.sendFailIcon);
        }

        setLongClick(imageHolder.photoView, message, position);

        // setClick skips emoji, so only non-emoji photos respond to taps.
        setClick(message, position, imageHolder.photoView);

        loadImage(message, imageHolder.photoView);
    }

    /**
     * 绑定送礼物消息
     */
    private void bindGift(RecyclerView.ViewHolder viewHolder, GiftMessage message, int viewType, int position) {
        GiftHolder giftHolder = (GiftHolder) viewHolder;

        if (viewType >= 5) {
            SendStatusGiftHolder sendStatusHolder = (SendStatusGiftHolder) viewHolder;
            updateSendState(message, sendStatusHolder.progressBar, sendStatusHolder.sendFailIcon);

            setClick(message, position, sendStatusHolder.sendFailIcon);
        }

        // A load progress from 0 to 99 shows the loading view in place of the play button; 100 or
        // a negative value shows the play button.
        if (message.getLoadProgress() >= 0 && message.getLoadProgress() < 100) {
            giftHolder.loadingView.setVisibility(View.VISIBLE);
            giftHolder.playButton.setVisibility(View.GONE);
        } else {
            giftHolder.loadingView.setVisibility(View.GONE);
            giftHolder.playButton.setVisibility(View.VISIBLE);
        }

        GiftBean giftBean = message.getGiftBean();

        // A message without gift data hides its whole row and skips the rest of the bind; the
        // VISIBLE branch restores rows reused from such a message.
        if (giftBean == null) {
            giftHolder.itemView.setVisibility(View.GONE);
            return;
        } else {
            giftHolder.itemView.setVisibility(View.VISIBLE);
        }

        String text = giftBean.getName();

        giftHolder.nameText.setText(text);

        bindTime(giftHolder.timeText, message);

        setClick(message, position, giftHolder.coverImage);
        setClick(message, position, giftHolder.nameText);
        setClick(message, position, giftHolder.playButton);

        // The cover image decodes at 120 by 120.
        ViewUtils.setImageOptionsSize(giftHolder.coverImage, 120, 120);
        giftHolder.coverImage.displayImage(giftBean.getIconUrl());

        setLongClick(giftHolder.coverImage, message, position);
    }

    /***
     * 绑定语音消息
     */
    private void bindVoice(RecyclerView.ViewHolder viewHolder, VoiceMessage message, int viewType, int position) {
        VoiceHolder voiceHolder = (VoiceHolder) viewHolder;

        // 时长
        int duration = message.getDuration() / 1000;

        // With no file path, the path is filled in from the cache location for the URL. The
        // message itself is changed, so later binds reuse that path.
        if (StringUtils.isEmpty(message.getFilePath())) {
            message.setFilePath(CacheUtil.getCacheFile(adapterContext, message.getUrl()));
        }

        File file = new File(message.getFilePath());

        // While the cached file is empty, the label shows an ellipsis at zero width and a fetch of
        // the URL is requested; once the file has content, the label shows whole seconds, for
        // example 12500 ms as 12 followed by a double quote.
        if (FileUtils.isEmptyFile(file)) {
            voiceHolder.voiceText.setText("…");
            voiceHolder.voiceText.setWidth(0);
            audioLoader.load(message.getUrl());
        } else {
            voiceHolder.voiceText.setText(duration + "\"");
            voiceHolder.voiceText.setWidth(voiceWidth(duration));
        }

        updateVoiceDrawable(message, viewType, voiceHolder, file);

        bindTime(voiceHolder.timeText, message);

        setClick(message, position, voiceHolder.voiceText);

        setLongClick(voiceHolder.voiceText, message, position);

        if (viewType >= 5) {
            SendStatusVoiceHolder sendStatusHolder = (SendStatusVoiceHolder) viewHolder;

            updateSendState(message, sendStatusHolder.progressBar, sendStatusHolder.sendFailIcon);

            setClick(message, position, sendStatusHolder.sendFailIcon);
        }
    }

    /**
     * Width grows linearly from 60 dp by 155 dp for each 60 seconds, with no upper limit; 30
     * seconds gives dp2px(60) plus half of dp2px(155).
     */
    private int voiceWidth(int duration) {
        return (int) (DensityUtils.dp2px(60f) + (DensityUtils.dp2px(155f) / 60f) * duration);
    }

    /**
     * Sent messages put the icon on the right of the label and received ones on the left. No icon
     * is shown while the audio file is empty, and only received messages show the unread dot,
     * which is hidden once isPlayed is true.
     */
    private void updateVoiceDrawable(VoiceMessage message, int viewType, VoiceHolder voiceHolder, File file) {
        Drawable playIcon = null;

        if (viewType >= 5) {
            if (!FileUtils.isEmptyFile(file)) {
                playIcon = adapterContext.getResources().getDrawable(message.isPlaying() ? R.drawable.ic_chat_voice_play_right
                        : R.drawable.ic_chat_voice_play_right_3);
            }

            voiceHolder.voiceText.setCompoundDrawablesWithIntrinsicBounds(null, null, playIcon, null);

        } else {

            if (!FileUtils.isEmptyFile(file)) {
                playIcon = adapterContext.getResources().getDrawable(message.isPlaying() ? R.drawable.ic_chat_voice_play_left
                        : R.drawable.ic_chat_voice_play_left_3);
            }

            voiceHolder.voiceText.setCompoundDrawablesWithIntrinsicBounds(playIcon, null, null, null);
            voiceHolder.unreadDot.setVisibility(message.isPlayed() ? View.GONE : View.VISIBLE);
        }

        // An animated icon is started in a later post through ThreadUtils rather than during the
        // bind.
        if (playIcon != null && playIcon instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) playIcon;

            ThreadUtils.post(() -> startAnimation(anim));
        }
    }

    /**
     * 绑定tip消息
     */
    private void bindTip(RecyclerView.ViewHolder viewHolder, TipMessage message, int position) {
        // Also serves GiftTipMessage through bindGiftTip, since GiftTipHolder extends TipHolder.
        TipHolder tipHolder = (TipHolder) viewHolder;
        tipHolder.tipText.setText(message.getText());

        bindTime(tipHolder.timeText, message);

        setLongClick(tipHolder.tipText, message, position);
    }

    /**
     * 绑定包物品tip消息
     */
    private void bindGiftTip(RecyclerView.ViewHolder viewHolder, GiftTipMessage message, int position) {
        // bindTip fills in the text, time and long click first; this adds only the tap on the
        // extra text view.
        bindTip(viewHolder, message, position);

        GiftTipHolder giftTipHolder = (GiftTipHolder) viewHolder;

        setClick(message, position, giftTipHolder.expressText);
    }

    /**
     * 绑定非法消息(未知消息)
     */
    private void bindUnknown(RecyclerView.ViewHolder viewHolder, UnknowMessage message, int position) {
        // Only the time, a long press on the body and a tap on the update button are bound; the
        // message has no content to show.
        UnknownHolder unknownHolder = (UnknownHolder) viewHolder;

        bindTime(unknownHolder.timeText, message);

        setLongClick(unknownHolder.bodyView, message, position);
        setClick(message, position, unknownHolder.updateButton);
    }

    /**
     * ----------deal time----------
     */
    private void bindTime(TextView timeText, Message message) {
        // The label is hidden explicitly when isShowTime is false, so a recycled row never keeps
        // an earlier message's time.
        int visibility = View.GONE;

        if (message.isShowTime()) {
            timeText.setText(StringUtils.formatTime(message.getCreateTime()));
            visibility = View.VISIBLE;
        }

        timeText.setVisibility(visibility);
    }

    /**
     * 静态方法执行动画
     */
    private static void startAnimation(AnimationDrawable anim) {
        anim.start();
    }

    /**
     * holder base
     */
    private class BaseHolder extends RecyclerView.ViewHolder {
        /**
         * Every chat layout must contain tv_time, because bindTime updates it on every bind.
         */
        protected TextView timeText;

        public BaseHolder(View root) {
            super(root);

            timeText = (TextView) root.findViewById(R.id.tv_time);

            // The mode is read once here, at construction.
            if (mode != 0) {
                timeText.setTextColor(0xffffffff);
            }
        }
    }

    /**
     * 文本消息
     */
    private class TextHolder extends BaseHolder {
        protected EmojiTextView textContent;

        public TextHolder(View root) {
            super(root);

            textContent = (EmojiTextView) root.findViewById(R.id.tv_text);
            // Turns on auto-linking for the message text.
            textContent.setAutoLink(true);
        }
    }

    /**
     * 带发送状态的文本消息
     */
    private class SendStatusTextHolder extends TextHolder {

        private ProgressBar progressBar;
        private ImageView sendFailIcon;

        public SendStatusTextHolder(View root) {
            super(root);

            progressBar = (ProgressBar) root.findViewById(R.id.progress_sending);
            sendFailIcon = (ImageView) root.findViewById(R.id.iv_send_fail);
        }

    }

    /**
     * 图片消息
     */
    private class ImageHolder extends BaseHolder {

        protected AdoreImageView photoView;

        public ImageHolder(View root) {
            super(root);

            photoView = (AdoreImageView) root.findViewById(R.id.iv_photo);

        }
    }

    /**
     * 带状态的图片消息
     */
    private class SendStatusImageHolder extends ImageHolder {

        /**
         * Only image holders have a progress layout; it shows upload progress next to the spinner
         * and fail icon.
         */
        private ProgressBar progressBar;
        private ProgressLayout progressLayout;
        private ImageView sendFailIcon;

        public SendStatusImageHolder(View root) {
            super(root);

            progressBar = (ProgressBar) root.findViewById(R.id.progress_sending);
            progressLayout = (ProgressLayout) root.findViewById(R.id.layout_progress);
            sendFailIcon = (ImageView) root.findViewById(R.id.iv_send_fail);

        }
    }

    /**
     * 语音消息
     */
    private class VoiceHolder extends BaseHolder {
        protected TextView voiceText;
        private ImageView unreadDot;

        public VoiceHolder(View root) {
            super(root);

            voiceText = (TextView) root.findViewById(R.id.tv_voice);
            unreadDot = (ImageView) root.findViewById(R.id.iv_un_play);
        }
    }

    /**
     * 带状态的语音消息
     */
    private class SendStatusVoiceHolder extends VoiceHolder {
        private ProgressBar progressBar;
        private ImageView sendFailIcon;

        public SendStatusVoiceHolder(View root) {
            super(root);

            progressBar = (ProgressBar) root.findViewById(R.id.progress_sending);
            sendFailIcon = (ImageView) root.findViewById(R.id.iv_send_fail);
        }

    }

    /**
     * 礼物消息
     */
    private class GiftHolder extends BaseHolder {
        protected View loadingView;
        protected View playButton;
        protected TextView nameText;
        protected AdoreImageView coverImage;

        public GiftHolder(View root) {
            super(root);

            loadingView = root.findViewById(R.id.pb_loading);
            playButton = root.findViewById(R.id.btn_play);
            nameText = (TextView) root.findViewById(R.id.tv_gift_name);

            // A non-zero mode also makes the gift name white and picks a different placeholder
            // below.
            if (mode != 0) {
                nameText.setTextColor(0xffffffff);
            }

            coverImage = (AdoreImageView) root.findViewById(R.id.iv_gift_cover);
            coverImage.setOptionsByName(ImageShape.RECT);

            DrawableStateImage placeholder;

            if (mode != 0) {
                placeholder = new DrawableStateImage(R.drawable.bg_gift_match_default);
            } else {
                placeholder = new DrawableStateImage(R.drawable.bg_gift_default);
            }

            // One placeholder drawable covers the loading, error and empty states.
            coverImage.getOptions()
                    .setErrorImage(placeholder)
                    .setLoadingImage(placeholder)
                    .setEmptyImage(placeholder);

        }
    }

    /**
     * 带状态的礼物消息
     */
    private class SendStatusGiftHolder extends GiftHolder {
        private ProgressBar progressBar;
        private ImageView sendFailIcon;

        public SendStatusGiftHolder(View root) {
            super(root);

            progressBar = (ProgressBar) root.findViewById(R.id.progress_sending);
            sendFailIcon = (ImageView) root.findViewById(R.id.iv_send_fail);
        }
    }

    /**
     * 提示消息
     */
    private class TipHolder extends BaseHolder {
        protected TextView tipText;

        public TipHolder(View root) {
            super(root);

            tipText = (TextView) root.findViewById(R.id.tv_tip);


            // A non-zero mode gives tips white text on a different background.
            if (mode != 0) {
                tipText.setTextColor(0xffffffff);
                tipText.setBackgroundResource(R.drawable.ic_chat_tip_black);
            }
        }
    }

    /**
     * 送礼物提示
     */
    private class GiftTipHolder extends TipHolder {
        protected TextView expressText;

        public GiftTipHolder(View root) {
            super(root);

            expressText = (TextView) root.findViewById(R.id.btn_gift_express);

            // The gift tip takes the background off the tip text; in a non-zero mode the parent
            // gets the background that TipHolder put on the text instead.
            ViewCompat.setBackground(tipText, null);

            if (mode != 0) {
                ((View) tipText.getParent()).setBackgroundResource(R.drawable.ic_chat_tip_black);
            }
        }
    }

    /**
     * 非法消息(未知消息)
     */
    private class UnknownHolder extends BaseHolder {
        protected View bodyView;
        protected TextView textView;
        protected TextView updateButton;

        public UnknownHolder(View root) {
            super(root);

            bodyView = root.findViewById(R.id.layout_body);
            textView = (TextView) root.findViewById(R.id.tv_text);
            updateButton = (TextView) root.findViewById(R.id.btn_update);
            // The update button is underlined once, when the holder is built.
            updateButton.setUnderlined();
        }
    }

}
