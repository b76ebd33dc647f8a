/*
 * Shows a list of notices through the load-more base adapter. The base class asks for the data
 * count, stable ids, holders and bindings, and this class answers all of them from the list given
 * to the constructor. Each row shows the notice text, its formatted creation time and an icon.
 * Rows with type 1 also show a button, and taps on it go to the base's secondary click listener.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.NoticeBean;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.StringUtils;
import me.jaldavan.widget.font.TextView;

public class NoticeAdapter extends LoadMoreAdapter {

	/**
	 * Kept as the same reference passed to the constructor, so changes to that list show up here.
	 * A null list counts as empty in getDataCount.
	 */
	private List<NoticeBean> notices = null;

	public NoticeAdapter(Context context, RecyclerView recyclerView, List<NoticeBean> notices) {
		super(context, recyclerView);
		this.notices = notices;
	}

	@Override
	public int getDataCount() {
		return notices == null ? 0 : notices.size();
	}

	@Override
	public long getDataItemId(int position) {
		int count = getDataCount();
		if (count == 0) {
			return super.getDataItemId(position);
		}
		long id = notices.get(position).getObjectId();
		return id == 0 ? super.getDataItemId(position) : id;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.item_notice, parent, false);
		return new NoticeHolder(itemView);
	}

	@Override
	protected void onBindDataViewHolder(RecyclerView.ViewHolder h, int position) {
		final NoticeHolder holder = (NoticeHolder) h;
		final NoticeBean notice = notices.get(position);
		holder.content.setText(notice.getContent());
		holder.time.setText(StringUtils.formatDate(notice.getCreateTime()));
		// Type 1 picks the member icon and shows the button; any other type gets the normal icon
		// and hides the button.
		holder.icon.setImageResource(notice.getType() == 1 ? R.drawable.ic_plus_v_new : R.drawable.ic_notice_normal);
		holder.button.setVisibility(notice.getType() == 1 ? View.VISIBLE : View.GONE);
		// The lambda captures this notice and its position at bind time, so a tap reports the row
		// as it was last bound.
		holder.button.setOnClickListener(view -> dispatchClick(notice, holder, position, view));
	}

	private void dispatchClick(NoticeBean notice, NoticeHolder holder, int position, View view) {
		// The tap is dropped when no secondary listener is set. The listener receives the button
		// view, not the whole row.
		if (secondaryClickListener != null) {
			secondaryClickListener.onClick(notice, holder.button, position);
		}
	}

	private static class NoticeHolder extends RecyclerView.ViewHolder {

		private ImageView icon;
		private TextView content;
		private TextView time;
		private TextView button;

		public NoticeHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.iv_photo);
			content = (TextView) itemView.findViewById(R.id.tv_content);
			// Auto-linking is turned on once when the holder is built, so recycled rows keep it.
			content.setAutoLink(true);
			time = (TextView) itemView.findViewById(R.id.tv_time);
			button = (TextView) itemView.findViewById(R.id.button);
		}
	}
}
