/*
 * Binds a list of chat Message objects into a RecyclerView, using one of seven row layouts picked
 * from each message's type plus 4 when the message was sent by me. onCreateViewHolder builds a
 * holder for each view type. onBindViewHolder sends each row to a binder for its kind (text,
 * image, voice or tip), which fills the content, sets the optional timestamp and, for my own
 * messages, shows send progress or failure. Images come through the shared ImageLoader: memory
 * first, then disk when not scrolling, then an asynchronous load. Voice files are looked up at
 * their cache path and fetched through VoiceLoader while empty. Clicks and long clicks go to
 * listeners held by BaseRecyclerViewAdapter.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.cache.Cache;
import me.jaldavan.entity.message.ImageMessage;
import me.jaldavan.entity.message.Message;
import me.jaldavan.entity.message.TextMessage;
import me.jaldavan.entity.message.TipMessage;
import me.jaldavan.entity.message.VoiceMessage;
import me.jaldavan.loader.ChatImageParams;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.loader.VoiceLoader;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.view.emoji.EmojiTextView;
import me.jaldavan.view.font.TextView;

/*********************************************************
 *  聊天记录的Adapter
 *  视图类型 = 消息类型 + (自己发送 ? 4 : 0)
 *********************************************************/
public class ChatAdapter extends BaseRecyclerViewAdapter{

	/* Views and Adapters*/
	private LayoutInflater layoutInflater;
	/**
	 * Used for the inflater, drawable lookups, cache paths and the fallback ImageLoader.
	 */
	private Context context;

	//数据列表
	private List<Message> messages;

	//图片加载器
	private ImageLoader imageLoader;
	//音频加载器
	private VoiceLoader voiceLoader;


	/**
	 * The list is stored by reference, so changes to it appear after a notify call. A null
	 * imageLoader is replaced by a new ImageLoader built on the context. VoiceLoader receives this
	 * adapter and a Handler bound to the constructing thread's looper.
	 */
	public ChatAdapter(Context context, RecyclerView recyclerView, List<Message> messages, ImageLoader imageLoader) {
		super(recyclerView);
		this.context = context;
		this.messages = messages;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
		if(this.imageLoader == null) this.imageLoader = new ImageLoader(context);
		this.voiceLoader = new VoiceLoader(context, new Handler(), this);
	}

	/**
	 * Each view type gets its own layout and holder: 0–3 are received text, image, voice and tip
	 * rows, and 4–6 are my text, image and voice rows, whose Right holders add a progress bar and
	 * a failure icon. Any other type matches no case and returns null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		View view;
		RecyclerView.ViewHolder viewHolder = null;
		switch (viewType){
			case 0:
				view = layoutInflater.inflate(2130903129, parent, false);
				viewHolder = new TextViewHolder(view);
				break;
			case 1:
				view = layoutInflater.inflate(2130903127, parent, false);
				viewHolder = new ImageViewHolder(view);
				break;
			case 2:
				view = layoutInflater.inflate(2130903132, parent, false);
				viewHolder = new VoiceViewHolder(view);
				break;

			case 3:
				view = layoutInflater.inflate(2130903131, parent, false);
				viewHolder = new TipViewHolder(view);
				break;

			case 4:
				view = layoutInflater.inflate(2130903130, parent, false);
				viewHolder = new TextRightViewHolder(view);
				break;
			case 5:
				view = layoutInflater.inflate(2130903128, parent, false);
				viewHolder = new ImageRightViewHolder(view);
				break;
			case 6:
				view = layoutInflater.inflate(2130903133, parent, false);
				viewHolder = new VoiceRightViewHolder(view);
				break;
		}
		return viewHolder;
	}

	/**
	 * The view type is recomputed from the message, so each cast depends on getType() agreeing
	 * with the object's class; for example, type 1 or 5 must be an ImageMessage.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Message msgEntity = getItem(position);
		int type = getItemViewType(position);
		switch (type){
			case 0:
			case 4:
				bindTextMsgView(holder, (TextMessage) msgEntity, type, position);
				break;
			case 1:
			case 5:
				bindImageMsgView(holder, (ImageMessage) msgEntity, type, position);
				break;
			case 2:
			case 6:
				bindVoiceMsgView(holder, (VoiceMessage) msgEntity, type, position);
				break;

			case 3:
				bindTipMsgView(holder, (TipMessage) msgEntity, position);
				break;
		}
	}

	/**
	 * Tip rows get only text, timestamp and long click; they have no send state and no child-view
	 * click.
	 */
	private void bindTipMsgView(RecyclerView.ViewHolder holder, TipMessage entity, int position) {
		TipViewHolder viewHolder = (TipViewHolder) holder;
		viewHolder.tvTip.setText(entity.getText());
		setTime(viewHolder.tvTime, entity);
		setOnItemLongClickListener(viewHolder.tvTip, entity, position);
	}

	private void bindVoiceMsgView(RecyclerView.ViewHolder holder, VoiceMessage entity, int type, int position) {
		final VoiceViewHolder viewHolder = (VoiceViewHolder) holder;
		// Integer division truncates, so a 2500 ms clip shows as 2 seconds.
		int seconds = entity.getDuration() / 1000;

		// A message with no local path is given the cache path for its URL, written back onto the
		// message so later binds reuse it.
		if (StringUtils.isEmpty(entity.getFilePath())) {
			entity.setFilePath(Cache.getCachePath(context, entity.getUrl()));
		}
		File voiceFile = new File(entity.getFilePath());

		// While the file is empty, the row shows an ellipsis at width 0 and asks voiceLoader to
		// fetch the URL. Once the file has content, the row shows the seconds and a width scaled
		// to them.
		if (IOUtils.isEmpty(voiceFile)) {
			viewHolder.tvVoice.setText("…");
			viewHolder.tvVoice.setWidth(0);

			//开始加载音频
			voiceLoader.load(entity.getUrl());
		} else {
			viewHolder.tvVoice.setText(seconds + "\"");
			viewHolder.tvVoice.setWidth(getVoiceViewWidth(seconds));
		}

		// Drawable choice uses the same file check, so a clip that is still loading shows no play
		// icon.
		setPlayState(entity, type, viewHolder, voiceFile);

		setTime(viewHolder.tvTime, entity);
		setChildViewOnClick(entity, position, viewHolder.tvVoice);
		setOnItemLongClickListener(viewHolder.tvVoice, entity, position);

		// Types 4 and above were built as VoiceRightViewHolder in onCreateViewHolder, so this cast
		// matches.
		if (type >= 4) {
			VoiceRightViewHolder rightViewHolder = (VoiceRightViewHolder) holder;
			setSendState(entity, rightViewHolder.progressSending, rightViewHolder.ivSendFail);
			setChildViewOnClick(entity, position, rightViewHolder.ivSendFail);
		}
	}

	/**
	 * The listener is read when the click happens, so one set after binding still receives it. The
	 * position passed is the one captured at bind time.
	 */
	private void setChildViewOnClick(final Message entity, final int position, View v) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onItemChildViewClickListener != null)
				onItemChildViewClickListener.onClick(entity, v, position);
			}
		});
	}

	/**
	 * Sent rows (type 4 and above) put the icon to the right of the text; received rows put it to
	 * the left and also show the unplayed marker unless isPlayed(). isPlaying() picks between two
	 * drawables. With an empty file no drawable is set, which clears any icon left from a recycled
	 * row.
	 */
	private void setPlayState(VoiceMessage entity, int type, VoiceViewHolder viewHolder, File voiceFile) {
		Drawable drawable = null;
		if (type >= 4) {
			if (!IOUtils.isEmpty(voiceFile)) {
				drawable = context.getResources().getDrawable(
						entity.isPlaying() ? 2130837695 : 2130837698);
			}
			viewHolder.tvVoice.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		} else {
			if (!IOUtils.isEmpty(voiceFile)) {
				drawable = context.getResources().getDrawable(
						entity.isPlaying() ? 2130837691 : 2130837694);
			}
			viewHolder.tvVoice.setCompoundDrawablesWithIntrinsicBounds(drawable,
					null, null, null);
			viewHolder.ivUnPlay.setVisibility(entity.isPlayed() ? View.GONE : View.VISIBLE);
		}

		// An AnimationDrawable is started from a posted Runnable, which runs after the current
		// bind returns, rather than started inline.
		if (drawable != null && drawable instanceof AnimationDrawable) {
			final AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					animationDrawable.start();
				}
			});
		}
	}

	/**
	 * Width grows linearly with duration: Utils.d2p(60f) as a base plus Utils.d2p(155f) spread
	 * over 60 seconds. At 30 seconds this is d2p(60f) + d2p(155f) / 2. Nothing caps it, so clips
	 * longer than 60 seconds keep widening.
	 */
	private int getVoiceViewWidth(int seconds) {
		int width = (int)(Utils.d2p(60f) + Utils.d2p(155f) / 60f * seconds);
		return width;
	}

	/**
	 * The photo view is sized from the message's width and height before loading, so the row has
	 * its final size even while the bitmap is missing.
	 */
	private void bindImageMsgView(RecyclerView.ViewHolder holder, ImageMessage entity, int type, int position) {
		ImageViewHolder viewHolder = (ImageViewHolder) holder;
		setImageSize(viewHolder.ivPhoto, entity.getWidth(), entity.getHeight());
		setTime(viewHolder.tvTime, entity);
		if (type >= 4) {
			ImageRightViewHolder rightViewHolder = (ImageRightViewHolder)holder;
			setSendState(entity, rightViewHolder.progressSending, rightViewHolder.ivSendFail);
			setChildViewOnClick(entity, position, rightViewHolder.ivSendFail);
		}
		setOnItemLongClickListener(viewHolder.ivPhoto, entity, position);
		setChildViewOnClick(entity, position, viewHolder.ivPhoto);
		setImage(entity, viewHolder.ivPhoto);
	}

	/**
	 * Returning false leaves the long press unconsumed, so Android still delivers the view's click
	 * when the finger lifts. Photo and voice views, which also have click listeners, get both
	 * events.
	 */
	private void setOnItemLongClickListener(View v, final Message message, final int position) {
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(onItemLongClickListener != null) onItemLongClickListener.onLongClick(message, v, position);
				return false;
			}
		});
	}

	/**
	 * Uses the local file when it exists and has content, keyed by its absolute path. Otherwise it
	 * uses the URL that StringUtils.getDownloadImageUrl builds from the message URL and 900.
	 * Either key is tried in the memory cache, then in the disk cache unless isScrolling is set,
	 * and only then passed to loadImage.
	 */
	private void setImage(ImageMessage entity, ImageView ivPhoto) {
		Type type;
		if(entity.isSendByMe()) type = Type.CHAT_RIGHT;
		else type = Type.CHAT_LEFT;

		Bitmap bitmap = null;
		File file = null;
		if(StringUtils.isNotEmpty(entity.getFilePath())) file = new File(entity.getFilePath());
		if(file != null && file.exists() && file.length() > 0) {
			String filePath = file.getAbsolutePath();
			// The tag records which key this recycled view was last asked to show.
			ivPhoto.setTag(filePath);
			bitmap = imageLoader.getBitmapFromMemory(type, filePath);
			if (bitmap == null) {
				// Disk reads are skipped during scrolling, so the image then comes from loadImage
				// instead.
				if(!isScrolling){
					bitmap = imageLoader.getBitmapFromDiskCache(type, filePath);
				}
				if (bitmap == null){
					imageLoader.loadImage(filePath, ivPhoto, type);
				}
			}
		} else {
			String img_url = StringUtils.getDownloadImageUrl(entity.getUrl(), 900);
			String url = img_url;
			ivPhoto.setTag(url);
			// An empty URL loads nothing and leaves bitmap null.
			if(StringUtils.isNotEmpty(url)) {
				bitmap = imageLoader.getBitmapFromMemory(type, url);
				if (bitmap == null){
					if(!isScrolling){
						bitmap = imageLoader.getBitmapFromDiskCache(type, url);
					}
					if (bitmap == null){
						imageLoader.loadImage(url, ivPhoto, type);
					}
				}
			}
		}
		// A null bitmap clears the image that a recycled view held from its previous message.
		ivPhoto.setImageBitmap(bitmap);
	}

	/**
	 * ChatImageParams turns the source width and height into a destination rectangle, and that
	 * rectangle's size becomes the view's layout size.
	 */
	private void setImageSize(ImageView ivPhoto, int width, int height) {

		ChatImageParams imageParams = new ChatImageParams(width, height);

		ViewGroup.LayoutParams params = ivPhoto.getLayoutParams();
		params.height = imageParams.getDstRect().height();
		params.width = imageParams.getDstRect().width();
		ivPhoto.setLayoutParams(params);
	}

	/**
	 * Text is set through setTextForEmoji on the EmojiTextView. Sent rows (type 4) also get send
	 * state and a click on the failure icon.
	 */
	private void bindTextMsgView(RecyclerView.ViewHolder holder, TextMessage entity, int type, int position) {
		TextViewHolder viewHolder = (TextViewHolder)holder;
		viewHolder.tvText.setTextForEmoji(entity.getText());
		setTime(viewHolder.tvTime, entity);

		if (type >= 4) {
			TextRightViewHolder rightViewHolder = (TextRightViewHolder)holder;
			setSendState(entity, rightViewHolder.progressSending, rightViewHolder.ivSendFail);
			setChildViewOnClick(entity, position, rightViewHolder.ivSendFail);

		}
		setOnItemLongClickListener(viewHolder.tvText, entity, position);
	}

	private void setTime(TextView tvTime, Message entity) {
		if (entity.isShowTime()) {
			tvTime.setText(StringUtils.formatChatTime(entity.getCreateTime()));
			tvTime.setVisibility(View.VISIBLE);
		} else {
			tvTime.setVisibility(View.GONE);
		}
	}

	/**
	 * Progress from 0 to 99 shows the spinner only. 100 or more hides both the spinner and the
	 * failure icon. Any negative value, such as -1, shows only the failure icon.
	 */
	private void setSendState(Message entity, ProgressBar progressSending, ImageView ivSendFail) {
		progressSending.setVisibility((entity.getSendProgress() >= 0 && entity
				.getSendProgress() < 100) ? View.VISIBLE : View.GONE);
		ivSendFail
				.setVisibility(entity.getSendProgress() >= 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reads straight from the list with no bounds or null handling. getItemCount returns 0 for a
	 * null list, so RecyclerView asks for no positions then.
	 */
	public Message getItem(int position) {
		return messages.get(position);
	}

	/**
	 * A received image (type 1) gives view type 1; the same image sent by me gives 5.
	 */
	@Override
	public int getItemViewType(int position) {
		Message message = getItem(position);
		int msg_type = message.getType();
		int viewType = msg_type + (message.isSendByMe() ? 4 : 0);
		return viewType;
	}

	@Override
	public int getItemCount() {
		return messages == null ? 0 : messages.size();
	}

	/**
	 * Base holder for text rows. TextRightViewHolder extends it, so bindTextMsgView treats both
	 * alike and casts only to reach the send-state views.
	 */
	static class TextViewHolder extends RecyclerView.ViewHolder {
		protected EmojiTextView tvText;
		protected TextView tvTime;

		public TextViewHolder(View itemView) {
			super(itemView);
			tvText = (EmojiTextView) itemView.findViewById(R.id.tv_text);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
		}
	}

	static class TextRightViewHolder extends TextViewHolder {
		private ProgressBar progressSending;
		private ImageView ivSendFail;

		public TextRightViewHolder(View itemView) {
			super(itemView);
			progressSending = (ProgressBar) itemView.findViewById(R.id.progress_sending);
			ivSendFail = (ImageView) itemView.findViewById(R.id.iv_send_fail);
		}
	}

	/**
	 * Adds the sending progress bar and failure icon to the image row, using the same ids as the
	 * text and voice variants.
	 */
	static class ImageRightViewHolder extends ImageViewHolder{
		private ProgressBar progressSending;
		private ImageView ivSendFail;

		public ImageRightViewHolder(View itemView) {
			super(itemView);
			progressSending = (ProgressBar) itemView.findViewById(R.id.progress_sending);
			ivSendFail = (ImageView) itemView.findViewById(R.id.iv_send_fail);
		}
	}

	static class ImageViewHolder extends RecyclerView.ViewHolder {
		protected TextView tvTime;
		protected ImageView ivPhoto;

		public ImageViewHolder(View itemView) {
			super(itemView);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
			ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
		}
	}

	static class VoiceRightViewHolder extends VoiceViewHolder{
		private ProgressBar progressSending;
		private ImageView ivSendFail;

		public VoiceRightViewHolder(View itemView) {
			super(itemView);
			progressSending = (ProgressBar) itemView.findViewById(R.id.progress_sending);
			ivSendFail = (ImageView) itemView.findViewById(R.id.iv_send_fail);
		}
	}

	/**
	 * ivUnPlay is changed only for received rows, in setPlayState.
	 */
	static class VoiceViewHolder extends RecyclerView.ViewHolder {
		protected TextView tvTime;
		protected TextView tvVoice;
		private ImageView ivUnPlay;

		public VoiceViewHolder(View itemView) {
			super(itemView);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
			tvVoice = (TextView) itemView.findViewById(R.id.tv_voice);
			ivUnPlay = (ImageView) itemView.findViewById(R.id.iv_un_play);
		}
	}

	static class TipViewHolder extends RecyclerView.ViewHolder {
		protected TextView tvTime;
		protected TextView tvTip;

		public TipViewHolder(View itemView) {
			super(itemView);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
			tvTip = (TextView) itemView.findViewById(R.id.tv_tip);
		}
	}
}
