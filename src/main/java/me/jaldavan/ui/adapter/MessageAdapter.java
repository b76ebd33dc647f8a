package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.message.MessageListItem;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * Adapter for the message list; rows come from the caller's list and are indexed by adapter data
 * position.
 */
public class MessageAdapter extends HeaderFooterAdapter {

	private int maxTextWidth = -1;
	private List<MessageListItem> messages = null;

	public MessageAdapter(Context ctx, RecyclerView recyclerView, List<MessageListItem> messages) {
		super(ctx, recyclerView);
		this.messages = messages;
		// Width available for the summary text: screen width minus 140dp taken by the avatar, time
		// and badges. On a 1080px screen at 3x density that is 1080 - 420 = 660px.
		maxTextWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(140.0F);
	}

	/**
	 * 显示消息摘要，并在前面标出草稿、发送中或发送失败状态
	 */
	private void bindSummary(TextView holder, MessageListItem message) {
		// The prefix stays empty for any state other than 1, 2 or 3, so the coloured span below
		// then covers zero characters.
		String status = "";
		switch (message.getState()) {
			case 1:
				status = "[草稿] ";
				break;
			case 2:
				status = "[发送中] ";
				break;
			case 3:
				status = "[发送失败] ";
				break;
			default:
				break;
		}

		String summary = message.getContent();
		String text;
		SpannableString ss;

		// Only summaries with emoji are pre-ellipsized to maxTextWidth; other summaries are set
		// whole and left to the view to truncate.
		if (EmojiManager.getInstance(context).containsEmoji(summary)) {
			text = (String) TextUtils.ellipsize(status + summary, holder.getPaint(), maxTextWidth, TextUtils.TruncateAt.END);
			ss = new SpannableString(text);
		} else {
			ss = new SpannableString(status + summary);
		}
		// The span runs from 0 to the prefix length, so the prefix must come first in the text. If
		// ellipsizing cuts into the prefix itself, the end index can exceed the text length.
		ss.setSpan(new ForegroundColorSpan(0xFFFB5233), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.setText(ss);
	}

	private boolean dispatchLongClick(MessageListItem message, MessageHolder holder, int position, View view) {
		if (itemLongClickListener != null) {
			itemLongClickListener.onItemLongClick(message, holder.itemView, position);
		}
		// Returning false leaves the long press unconsumed, so a normal click handling can still
		// follow.
		return false;
	}

	private void dispatchClick(MessageListItem message, MessageHolder holder, int position, View view) {
		if (itemClickListener != null) {
			itemClickListener.onClick(message, holder.itemView, position);
		}
	}

	@Override
	public int getDataCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public long getDataItemId(int position) {
		int count = getDataCount();
		if (count == 0) {
			// With no data, the id falls back to the base adapter's own id for this position.
			return super.getDataItemId(position);
		}
		long id = messages.get(position).getObjectId();
		// An object id of 0 counts as unset, and the base id is used instead, so unsaved items
		// still get an id.
		return id == 0 ? super.getDataItemId(position) : id;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.item_msg, parent, false);
		return new MessageHolder(itemView);
	}

	@Override
	protected void onBindDataViewHolder(final RecyclerView.ViewHolder h, int position) {

		final MessageHolder holder = (MessageHolder) h;
		final MessageListItem message = messages.get(position);
		// Null entries leave the recycled row showing whatever it held before.
		if (message == null) return;
		holder.nickName.setText(message.getUser().getNick());
		bindSummary(holder.summary, message);
		holder.timeText.setText(StringUtils.formatTime(message.getCreateTime()));
		holder.countText.setText(StringUtils.formatNoticeUnreadCount(message.getUnreadCount()));

		// INVISIBLE rather than GONE keeps the row layout stable whether or not there is an unread
		// badge.
		holder.countText.setVisibility(message.getUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		holder.giftBadge.setVisibility(message.getGiftUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		// This one uid gets a fixed bundled avatar instead of its image URL.
		if ("A6UNX8894302203621GD".equals(message.getUser().getUid())) {
			holder.avatar.displayResource(R.drawable.ic_msg_customer_service);
		} else {
			if (StringUtils.isNotEmpty(message.getUser().getImgUrl())) {
				// Requests the avatar at its 38dp display size rather than full resolution.
				ImageRequest request = new ImageRequest(message.getUser().getImgUrl(), DensityUtils.dpToPx(38.0F), DensityUtils.dpToPx(38.0F));
				holder.avatar.displayImage(request.resolveUrl());
			} else {
				holder.avatar.displayResource(R.drawable.ic_item_head_bg);
			}
		}

		// The lambdas capture this bind's message and position, so they are replaced on every
		// rebind.
		holder.itemView.setOnClickListener(view -> dispatchClick(message, holder, position, view));
		holder.itemView.setOnLongClickListener(view -> dispatchLongClick(message, holder, position, view));
	}

	private static class MessageHolder extends RecyclerView.ViewHolder {

		private AdoreImageView avatar;
		private TextView nickName;
		private TextView summary;
		private TextView timeText;
		private TextView countText;
		private View giftBadge;

		public MessageHolder(View itemView) {
			super(itemView);
			avatar = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
			avatar.setOptionsByName(ImageShape.ROUND_MINI_RECT);
			nickName = (TextView) itemView.findViewById(R.id.tv_nick);
			summary = (TextView) itemView.findViewById(R.id.tv_summary);
			timeText = (TextView) itemView.findViewById(R.id.tv_time);
			countText = (TextView) itemView.findViewById(R.id.tv_count);
			giftBadge = itemView.findViewById(R.id.iv_notify_gift);
		}
	}
}
