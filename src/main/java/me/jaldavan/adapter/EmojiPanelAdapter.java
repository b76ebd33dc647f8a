/*
 * Pages the full emoji list through a ViewPager, with each page a grid RecyclerView driven by its
 * own EmojiAdapter. onCreateView inflates the page and sets up a GridLayoutManager and the
 * adapter. It turns the inner click into onSelect for an emoji, or onDelete for the null delete
 * cell. onBindView reuses a page view by switching its adapter to another page and refreshing.
 * getCount uses the same rounded-up page math as EmojiAdapter, so both agree on the number of
 * pages.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.view.emoji.Emoji;
import me.jaldavan.view.emoji.EmojiManager;

public class EmojiPanelAdapter extends RecyclerPageAdapter {
	private final List<Emoji> mData;
	private Context mContext;
	private int mRow;
	private int mColumns;
	private final ViewPager mViewPager;
	private LayoutInflater mInflater;
	private OnItemClickListener mOnItemClickListener;

	public EmojiPanelAdapter(Context context, ViewPager viewPager, int row, int columns) {
		super(viewPager);
		mViewPager = viewPager;
		mContext = context;
		mRow = row;
		mColumns = columns;
		// The list is read here only for its size, to count pages.
		mData = EmojiManager.getInstance(context.getApplicationContext()).getEmojiList();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	protected View onCreateView(ViewGroup container, final int currentPage) {
		final ViewHolder holder = new ViewHolder(mInflater.inflate(2130903137,
				container, false));

		// The page index passed in chooses which slice of emojis this grid starts on.
		final EmojiAdapter adapter = new EmojiAdapter(holder.mRecyclerView, mContext, mRow, mColumns, currentPage);
		holder.mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, mColumns));
		holder.mRecyclerView.setAdapter(adapter);

		adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onClick(Object item, View itemView, int position) {
				if(mOnItemClickListener != null) {
					// EmojiAdapter reports the delete cell with a null item, so null maps to
					// onDelete.
					if(item == null) {
						mOnItemClickListener.onDelete();
					} else {
						final Emoji emoji = (Emoji) item;

						mOnItemClickListener.onSelect(emoji);
					}
				}
			}
		});

		return holder.mRecyclerView;
	}

	@Override
	protected void onBindView(View v, int currentPage) {
		// The holder was stored as the view's tag in ViewHolder's constructor, so this needs a
		// view built by onCreateView.
		ViewHolder holder = (ViewHolder) v.getTag();
		EmojiAdapter adapter = (EmojiAdapter) holder.mRecyclerView.getAdapter();
		adapter.setCurrentPage(currentPage);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onViewHide(View view, int position) {}

	@Override
	protected void onUnBindView(View v, int position) {}

	/**
	 * Returns 0 for a null list. Otherwise it returns size / (rows × columns − 1), rounded up; for
	 * example, 41 emojis at 20 per page give 3.
	 */
	@Override
	public int getCount() {
		if (mData == null) return 0;
		else {
			int numForPage = mRow * mColumns - 1;
			int lastPage = mData.size() / numForPage;
			if(mData.size() % numForPage != 0) lastPage++;
			return lastPage;
		}
	}

	static class ViewHolder
	{
		RecyclerView mRecyclerView;

		public ViewHolder(View itemView) {
			this.mRecyclerView = (RecyclerView) itemView;
			itemView.setTag(this);
		}
	}

	public interface OnItemClickListener {
		void onSelect(Emoji bean);
		void onDelete();
	}

	/**
	 * The listener is read at click time, so it can be set after pages already exist.
	 */
	public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
	}

	@Override
	public void setOnPageClickListener(OnPageClickListener onPageClickListener) {
		super.setOnPageClickListener(onPageClickListener);
	}

}
