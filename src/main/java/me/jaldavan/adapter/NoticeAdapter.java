/*
 * Binds notices, each with content, a formatted creation time, an icon and an optional button,
 * under the load-more footer from GetMoreAdapter. Notice type 1 gets icn_no_read_note_red and a
 * visible button, while other types get icn_has_read_note_gray and the button is hidden. Button
 * taps go to the base adapter's child-view listener with the notice and its index.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.entity.message.Notice;
import me.jaldavan.util.StringUtils;
import me.jaldavan.view.font.TextView;

/**
 * 消息通知适配器
 */
public class NoticeAdapter extends GetMoreAdapter {

	private List<Notice> notices = null;

	public NoticeAdapter(Context context, RecyclerView recyclerView, List<Notice> notices) {
		super(context, recyclerView);
		this.notices = notices;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		// Every item uses one layout, because getItemType is not overridden and stays 0.
		View itemView = layoutInflater.inflate(R.layout.listitem_notice, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final MyViewHolder viewHolder = (MyViewHolder) holder;
		// position already has any header removed, so it indexes notices directly.
		final Notice notice = notices.get(position);
		viewHolder.tvContent.setText(notice.getContent());
		viewHolder.tvTime.setText(StringUtils.formatTime(notice.getCreateTime()));
		viewHolder.ivPhoto.setImageResource(notice.getType() == 1? R.drawable.icn_no_read_note_red : R.drawable.icn_has_read_note_gray);
		viewHolder.button.setVisibility(notice.getType() == 1?View.VISIBLE:View.GONE);
		// Each bind sets a new listener and replaces the one from the holder's previous row, so a
		// tap reports this row's notice.
		viewHolder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onItemChildViewClickListener != null){
					onItemChildViewClickListener.onClick(notice, viewHolder.button, position);
				}
			}
		});
	}

	@Override
	protected int getCount() {
		// A null list counts as empty, which leaves only the footer row.
		return notices == null ? 0 : notices.size();
	}

	static class MyViewHolder extends RecyclerView.ViewHolder {
		private ImageView ivPhoto;
		private TextView tvContent;
		private TextView tvTime;
		private TextView button;

		public MyViewHolder(View itemView) {
			super(itemView);
			ivPhoto = (ImageView) itemView.findViewById(R.id.item_head);
			tvContent = (TextView) itemView.findViewById(R.id.notice_content);
			tvTime = (TextView) itemView.findViewById(R.id.item_time);
			button = (TextView) itemView.findViewById(R.id.btn_goto_notice);
		}
	}
}
