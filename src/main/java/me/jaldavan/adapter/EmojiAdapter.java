/*
 * Shows one page of the emoji grid: square cells filled from EmojiManager's list, with the last
 * cell of each page acting as a delete key. The constructor computes the page count and cell size.
 * setCurrentPage picks which slice of the shared emoji list the page shows, and getItemCount and
 * onBindViewHolder use that page to size and fill the grid. Clicks go to the base class's
 * onItemClickListener, with a null item for delete.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.emoji.Emoji;
import me.jaldavan.view.emoji.EmojiManager;

public class EmojiAdapter extends BaseRecyclerViewAdapter {
	private final EmojiManager mManager;
	private final List<Emoji> mEmojiList;
	private final int mRow,mColumns;
	private int currentPage,lastPage;
	private int mFaceSize;
	private int size;
	private ViewGroup.LayoutParams mLayoutParams;
	private final LayoutInflater mInflater;

	public EmojiAdapter(RecyclerView recyclerView, Context context, int row, int columns, int page) {
		super(recyclerView);
		this.mContext = context;
		mManager = EmojiManager.getInstance(context);
		mEmojiList = mManager.getEmojiList();
		mRow = row;
		mColumns = columns;

		mFaceSize = Utils.d2p(16f);
		// Cells are square, each one column's share of the screen width; for example, 1080 px over
		// 7 columns gives 154 px.
		int screenWidth = ViewUtils.getScreenWidth();
		size = screenWidth / columns;
		mLayoutParams = new ViewGroup.LayoutParams(size, size);
		mInflater = LayoutInflater.from(context);

		// each page holds row * columns - 1 emojis plus the delete button
		int numForPage = row * columns - 1;
		// lastPage is the page count, rounded up. A 3 × 7 grid holds 20 emojis per page, so 45
		// emojis give 45 / 20 = 2, plus 1 for the remainder: 3 pages.
		lastPage = mEmojiList.size() / numForPage;
		if(mEmojiList.size() % numForPage != 0) lastPage++;

		setCurrentPage(page);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		EmojiViewHolder holder = new EmojiViewHolder(mInflater.inflate(2130903136, parent,
				false));
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final EmojiViewHolder viewHolder = (EmojiViewHolder) holder;

		// The last item is the delete cell whether the page is full or short.
		if(position >= getItemCount() - 1) {
			viewHolder.emojiImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onItemClickListener != null) {
						onItemClickListener.onClick(null, viewHolder.emojiImage, position);
					}
				}
			});

			viewHolder.emojiImage.setImageResource(2130837711);
		} else {
			// Each earlier page gave one cell to delete, so the index is currentPage × (rows ×
			// columns − 1) + position. On page 2 of a 3 × 7 grid, position 0 reads index 40.
			final Emoji currentData = mEmojiList.get(currentPage * mRow * mColumns + position - currentPage);

			Bitmap mBitmap = mManager.getFaceBitmap(mContext,currentData,mFaceSize);
			// If getFaceBitmap returns null, the image is cleared.
			if (mBitmap != null) {
				viewHolder.emojiImage.setImageBitmap(mBitmap);
			} else {
				viewHolder.emojiImage.setImageDrawable(null);
			}

			viewHolder.emojiImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onItemClickListener != null) {
						onItemClickListener.onClick(currentData, viewHolder.emojiImage, position);
					}
				}
			});
		}

	}

	/**
	 * A page at or beyond lastPage is ignored and the previous page stays.
	 */
	public void setCurrentPage(int page) {
		if(page < lastPage) {
			this.currentPage = page;
		}
	}

	/**
	 * Only a final page with a remainder is short: 45 emojis at 20 per page leave 5, so the last
	 * page has 6 items, 5 emojis and delete. Every other page returns all rows × columns cells.
	 */
	@Override
	public int getItemCount() {
		if(currentPage >= lastPage - 1) {
			int i = mEmojiList.size() % (mRow * mColumns - 1);
			if(i != 0){
				return i + 1;
			}
		}
		return mRow * mColumns;
	}

	private class EmojiViewHolder extends RecyclerView.ViewHolder{
		ImageView emojiImage;

		public EmojiViewHolder(View itemView) {
			super(itemView);
			emojiImage = (ImageView) itemView;
			emojiImage.setLayoutParams(mLayoutParams);
		}
	}
}
