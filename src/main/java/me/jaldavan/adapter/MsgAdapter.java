package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.entity.message.MessageListItem;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.emoji.EmojiManager;
import me.jaldavan.view.font.TextView;

public class MsgAdapter extends HeaderAndFooterAdapter {

	private List<MessageListItem> items = null;
	protected ImageLoader imageLoader;
	private EmojiManager mEmojiManager;
	private int textLength = -1;

	public MsgAdapter(Context context, RecyclerView recyclerView, List<MessageListItem> items) {
		super(recyclerView);
		this.items = items;
		imageLoader = new ImageLoader(context);
		// Width available for the summary: screen width minus 140dp of fixed row content, in
		// pixels.
		textLength = ViewUtils.getScreenWidth() - Utils.d2p(80 + 60);
	}

	@Override
	protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = layoutInflater.inflate(R.layout.listitem_msg, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final MyViewHolder viewHolder = (MyViewHolder) holder;
		final MessageListItem item = items.get(position);
		
		viewHolder.tvNick.setText(item.getUser().getNick());
		setState(viewHolder.tvSummary, item);
		viewHolder.tvTime.setText(StringUtils.formatChatTime(item.getCreateTime()));
		viewHolder.tvCount.setText(StringUtils.formatNoticeUnreadCount(item.getUnreadCount()));
		viewHolder.tvCount.setVisibility(item.getUnreadCount() > 0?View.VISIBLE:View.GONE);

		Bitmap bm = null;
		// 客服账号使用本地头像
		if("A6UNX8894302203621GD".equals(item.getUser().getUid())){
			String tag = R.drawable.ic_customer_service + "" + "CUSTOMER_SERVICE";
			viewHolder.ivPhoto.setTag(tag);
			bm = BitmapUtils.getRoundedRectangleBitmap(R.drawable.ic_customer_service, 0);
		} else {
			if (StringUtils.isNotEmpty(item.getUser().getImgUrl())) {
				String downLoadUrl = StringUtils.getDownloadImageUrl(item.getUser().getImgUrl(), Utils.d2p(38));
				viewHolder.ivPhoto.setTag(downLoadUrl);
				bm = imageLoader.getBitmapFromMemory(Type.ROUND_RECTANGLE, downLoadUrl);
				if (bm == null) {
					// The disk cache is read only when not scrolling; otherwise the async load
					// fills the view.
					if(!isScrolling){
						bm = imageLoader.getBitmapFromDiskCache(Type.ROUND_RECTANGLE, downLoadUrl);
					}
					if (bm == null) {
						imageLoader.loadImage(downLoadUrl, viewHolder.ivPhoto, Type.ROUND_RECTANGLE);
					}
				}
			}
		}
		viewHolder.ivPhoto.setImageBitmap(bm);

		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onItemClickListener != null){
					onItemClickListener.onClick(item, viewHolder.itemView, position);
				}
			}
		});
		
		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(onItemLongClickListener != null){
					onItemLongClickListener.onLongClick(item, viewHolder.itemView, position);
				}
				// Returning false leaves the long press unconsumed, so the normal click may still
				// follow it.
				return false;
			}
		});
	}

	private void setState(TextView tvSummary, MessageListItem item) {
		int state = item.getState();
		// Any state other than 1, 2 or 3 gives an empty prefix; the span then covers 0..0 and
		// colours nothing.
		String prefix = "";
		switch (state) {
		case 1:
			prefix = "[草稿] ";
			break;
		case 2:
			prefix = "[发送中] ";
			break;
		case 3:
			prefix = "[发送失败] ";
			break;
		}
		
		if(mEmojiManager == null){
			mEmojiManager = EmojiManager.getInstance(tvSummary.getContext());
		}
		// Truncation happens before emoji spans are applied, so width is measured on the raw text;
		// a prefix longer than the width could itself be cut short, while the span still covers
		// the full prefix length.
		String ellipsizeStr = (String) TextUtils.ellipsize(prefix + item.getContent(), tvSummary.getPaint(), textLength, TextUtils.TruncateAt.END);
		Spannable text = mEmojiManager.getExpressionString(tvSummary.getContext(), ellipsizeStr, Utils.d2p(tvSummary.getTextSize()));
		// Colours only the state prefix, which starts at 0 because it is prepended before
		// ellipsizing.
		text.setSpan(new ForegroundColorSpan(0xfffb5233), 0, prefix.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvSummary.setText(text);
	}

	@Override
	protected int getCount() {
		return items == null ? 0 : items.size();
	}

	static class MyViewHolder extends RecyclerView.ViewHolder {
		private static Drawable headBg;

		private ImageView ivPhoto;
		private TextView tvNick;
		private TextView tvSummary;
		private TextView tvTime;
		private TextView tvCount;

		public MyViewHolder(View itemView) {
			super(itemView);
			ivPhoto = (ImageView) itemView.findViewById(R.id.item_head);
			tvNick = (TextView) itemView.findViewById(R.id.item_nick);
			tvSummary = (TextView) itemView.findViewById(R.id.item_summary);
			tvTime = (TextView) itemView.findViewById(R.id.item_time);
			tvCount = (TextView) itemView.findViewById(R.id.item_count);

			if (headBg == null) {
				headBg = new BitmapDrawable(BitmapUtils.getRoundedRectangleBitmap(R.drawable.ic_head_default, 0));
			}
			ivPhoto.setBackgroundDrawable(headBg);
		}
	}
}
