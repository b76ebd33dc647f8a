/*
 * Lists question guide titles through the load-more base adapter, one title per row, from the list
 * given to the constructor. Tapping anywhere on a row sends the question, the row view and its
 * bind-time position to the base's item click listener, if one is set.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.QuestionGuideBean;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.widget.font.TextView;

public class QuestionGuideAdapter extends LoadMoreAdapter {

	private final List<QuestionGuideBean> questions;

	public QuestionGuideAdapter(Context ctx, RecyclerView recyclerView, List<QuestionGuideBean> questions) {
		super(ctx, recyclerView);
		this.questions = questions;
	}

	private void dispatchClick(QuestionGuideBean message, GuideHolder holder, int position, View view) {
		// Without an item listener the tap is ignored.
		if (itemClickListener != null) {
			itemClickListener.onClick(message, holder.itemView, position);
		}
	}


	@Override
	public int getDataCount() {
		return questions == null ? 0 : questions.size();
	}

	@Override
	public long getDataItemId(int position) {
		int count = getDataCount();
		if (count == 0) {
			return super.getDataItemId(position);
		}
		// Returns the objectId as it is, with no fallback when it is 0. Only an empty list defers
		// to the base id.
		return questions.get(position).getObjectId();
	}

	@Override
	protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.item_question_guide, parent, false);
		return new GuideHolder(itemView);
	}

	@Override
	protected void onBindDataViewHolder(RecyclerView.ViewHolder h, final int position) {

		final GuideHolder holder = (GuideHolder) h;
		final QuestionGuideBean question = questions.get(position);
		holder.title.setText(question.getTitle());
		// The whole row is the click target. Setting the listener again on every bind means a
		// recycled row never reports the question it showed before.
		holder.itemView.setOnClickListener(view -> dispatchClick(question, holder, position, view));
	}

	private static class GuideHolder extends RecyclerView.ViewHolder {

		private TextView title;

		public GuideHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.tv_title);
		}
	}
}
