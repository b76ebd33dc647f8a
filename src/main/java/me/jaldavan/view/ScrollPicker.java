/*
 * Holds a row of LoopView wheels in a dialog docked to the bottom of the screen and as wide as the
 * screen, with cancel and OK buttons that both cancel the dialog unless a subclass overrides their
 * handlers. Wheels can be added before or after the dialog is created. addLoopView stores each
 * wheel in loopViews and attaches it at once only if the container already exists; onCreate later
 * attaches every stored wheel that still has no parent. removeLoopView assumes the container's
 * children line up with loopViews by index.
 */
package me.jaldavan.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;

public class ScrollPicker extends Dialog implements View.OnClickListener {
	private Context context;
	/**
	 * Wheels in the order they were added; onCreate attaches them from this list.
	 */
	ArrayList<LoopView> loopViews = new ArrayList<LoopView>();
	LinearLayout loopContainer;

	public ScrollPicker(final Context context) {
		super(context, R.style.ext_tr_dialog);
		// Requested again in onCreate; both calls come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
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

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.scrollpicker_main, null);

		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_ok).setOnClickListener(this);

		loopContainer = (LinearLayout) rootView
				.findViewById(R.id.scrollpicker_loop_container);

		// set contentView
		final ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
				ViewUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(rootView, viewParams);

		// Runs after loopContainer is found, so wheels added before creation can be attached.
		init();
		setCanceledOnTouchOutside(true);
	}

	private void init() {
		for (final LoopView loopView : loopViews) {
			// Skips wheels that addLoopView already attached, since adding a view that already has
			// a parent throws.
			if (loopView.getParent() == null) {
				loopContainer.addView(loopView);
			}
		}
	}

	public void addLoopView(final LoopView loopView) {

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Equal weights share the container's width among all wheels.
		lp.weight = 1;
		loopView.setCurrentColor(Color.BLACK);

		loopView.setLayoutParams(lp);

		loopViews.add(loopView);

		// The container is null until onCreate runs; wheels added earlier wait for init() to
		// attach them.
		if (loopContainer != null) {
			loopContainer.addView(loopView);
		}
	}

	public void removeLoopView(final int index) {
		// Needs onCreate to have run, because loopContainer is null before that.
		loopContainer.removeViewAt(index);
		loopViews.remove(index);
	}

	public void invisibleLoopView(final int index) {
		final LoopView lv = loopViews.get(index);
		// INVISIBLE keeps the wheel's space in the row, so the other wheels do not widen.
		lv.setVisibility(View.INVISIBLE);
	}

	public LoopView getLoopViewAt(final int index) {
		return loopViews.get(index);
	}

	/**
	 * On Click
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			onCancelButtonClicked(ScrollPicker.this);
			break;
		case (R.id.btn_ok):
			onOkButtonClicked(ScrollPicker.this);
			break;
		}
	}

	/**
	 * Hook for subclasses; the default cancel and OK handlers both just cancel the dialog.
	 */
	protected void onCancelButtonClicked(final ScrollPicker ctDialog) {
		ctDialog.cancel();
	}

	protected void onOkButtonClicked(final ScrollPicker ctDialog) {
		ctDialog.cancel();
	}
}
