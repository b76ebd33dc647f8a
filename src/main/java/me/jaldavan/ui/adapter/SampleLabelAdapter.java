/*
 * Shows a list that mixes section titles with selectable labels, and lets the user select at most
 * six labels. A label's selected state is kept both in its SampleLabelBean and in the view's
 * selected flag. onLabelClick keeps the two in step, and hasReachedLimit counts selections across
 * the whole list on every tap.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.SampleLabelBean;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

public class SampleLabelAdapter extends HeaderFooterAdapter {

    private final List<SampleLabelBean> labels;

    public SampleLabelAdapter(Context context, RecyclerView recyclerView,
                              List<SampleLabelBean> labels) {
        super(context, recyclerView);

        this.labels = labels;
    }

    private void onLabelClick(SampleLabelBean label, View view) {
        // Deselecting is always allowed; a new selection is refused once six labels are already
        // selected.
        if (hasReachedLimit() && !view.isSelected()) {
            ToastManager.showError("最多选择6个标签");
        } else {
            view.setSelected(!view.isSelected());

            // Copying the view state into the bean lets the selection survive recycling, because
            // each bind restores it from the bean.
            label.setSelected(view.isSelected());
        }
    }

    private boolean hasReachedLimit() {
        int selectedCount = 0;

        for (SampleLabelBean label : labels) {
            // Counting stops at the sixth selected label, so the method is true exactly when at
            // least six labels are selected.
            if (label.isSelected() && ++selectedCount >= 6) {
                break;
            }
        }

        return selectedCount >= 6;
    }

    @Override
    public int getDataCount() {
        return DensityUtils.getSize(labels);
    }

    @Override
    public long getDataItemId(int position) {
        // When the list is empty the base id is used; otherwise the label's object id is its
        // stable id.
        if (getDataCount() == 0) {
            return super.getDataItemId(position);
        }

        return labels.get(position).getObjectId();
    }

    @Override
    public int getDataItemViewType(int position) {
        // A title row gets view type 0 and a selectable label gets type 1.
        boolean isTitle = labels.get(position).isTitle();

        if (isTitle) {
            return 0;
        }

        return 1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Selectable labels are 40dp high, centered and bordered, with margins. Titles are 45dp
        // high and left-padded. Both use LabelHolder because the item view is the TextView itself.
        if (viewType == 1) {
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, R.style.font_select);

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(40.0F));

            layoutParams.setMargins(DensityUtils.dp2px(8.0F), DensityUtils.dp2px(5.0F), DensityUtils.dp2px(8.0F), DensityUtils.dp2px(5.0F));
            tv.setLayoutParams(layoutParams);

            tv.setBackgroundResource(R.drawable.select_bg_black_stroke);
            tv.setGravity(Gravity.CENTER);
            vh = new LabelHolder(tv);
        } else {
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, R.style.font_black);
            tv.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(45.0F)));

            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(DensityUtils.dp2px(8.0F), 0, 0, 0);

            vh = new LabelHolder(tv);
        }

        return vh;
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder vh, int position) {
        LabelHolder labelHolder = (LabelHolder) vh;

        final SampleLabelBean label = labels.get(position);

        labelHolder.label.setText(label.getName());

        labelHolder.label.setSelected(label.isSelected());

        // Title rows get no click action; only selectable labels toggle.
        if (vh.getItemViewType() == 0) {
            labelHolder.itemView.setOnClickListener(null);
        } else {
            labelHolder.itemView.setOnClickListener(v -> onLabelClick(label, v));
        }
    }

    private static class LabelHolder extends RecyclerView.ViewHolder {

        private final TextView label;

        public LabelHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView;
        }
    }
}
