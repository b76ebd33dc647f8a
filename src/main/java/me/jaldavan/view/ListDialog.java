/*
 * Shows an array of strings as a list dialog docked to the bottom of the screen and as wide as the
 * screen. Picking a row passes its position to an optional listener and then cancels the dialog;
 * the cancel button only cancels. setData and setItemClickListener only store their values. The
 * anonymous adapter reads the data field each time the list asks for a count or a row, so data set
 * before the dialog is first shown appears once onCreate binds the adapter.
 */
package me.jaldavan.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import me.jaldavan.R;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.TextView;

/**
 * A {@link ListDialog} display items list.
 */
public class ListDialog extends Dialog {

	/**
	 * Rows to show; a null array makes the adapter report zero rows.
	 */
	private String[] data;
	private Context context;
	/**
	 * Optional; when it is null, tapping a row still cancels the dialog.
	 */
	private OnItemClickListener itemClickListener;

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public ListDialog(final Context context) {
		super(context, R.style.ext_tr_dialog);
		init(context);
	}

	private void init(final Context context) {
		this.context = context;
	}

	/**
	 * Called when the dialog is created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is added, so this comes before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		// The transparent window background leaves only the inflated layout visible, held at the
		// bottom by the gravity above.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.dialog_list_layout, null);

		// init
		final ListView listView = (ListView) contentView
				.findViewById(R.id.lv_list);

		contentView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						cancel();
					}
				});

		// Field initialisers run before the constructor body, so the adapter already exists when
		// onCreate runs.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// The listener runs first, and the dialog is cancelled afterwards whatever the
				// listener does.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(position);
				}
				cancel();
			}
		});

		// set contentView
		final ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
				ViewUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

		// Width is the screen width from ViewUtils and height wraps the list, so a short array
		// gives a short dialog.
		setContentView(contentView, viewParams);
	}

	public void setItemClickListener(
			final OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setData(final String[] data) {
		this.data = data;
	}

	/**
	 * Inflates list_item only when no recycled row is passed in, then writes the item's text into
	 * that row's text view.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) { // 一个view的布局
			final String item = getItem(position);
			ViewGroup view = null;
			if (convertView == null) {
				view = (ViewGroup) getLayoutInflater().inflate(
						R.layout.list_item, null);
			} else {
				view = (ViewGroup) convertView;
			}
			final TextView textView = (TextView) view
					.findViewById(R.id.textTip);
			// Items that StringUtils counts as empty are shown as an empty string.
			textView.setText(StringUtils.isEmpty(item) ? "" : item);
			return view;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public String getItem(final int position) {
			// The getCount guard returns null for a missing array instead of indexing it; with
			// three items, position 2 returns data[2].
			return getCount() > 0 ? data[position] : null;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.length;
		}
	};

}
