/*
 * Lists area codes as clickable rows built in code. Each row is a horizontal LinearLayout with the
 * code in a fixed 80dp column and the name beside it. A click passes the bound AreaCodeBean and
 * the row's adapter position to the shared itemClickListener.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.model.bean.AreaCodeBean;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.font.TextView;

public class AreaCodeAdapter extends BaseRecyclerAdapter {

    /**
     * Held by reference; the adapter reads it on every count and bind, so callers must notify it
     * after changing the list.
     */
    private ArrayList<AreaCodeBean> areaCodes;

    public AreaCodeAdapter(Context context, RecyclerView recyclerView, ArrayList<AreaCodeBean> areaCodes) {
        super(context, recyclerView);

        this.areaCodes = areaCodes;
    }

    private void onItemClicked(AreaCodeBean areaCode, AreaCodeViewHolder holder, View view) {
        if (itemClickListener != null) {
            // The position is read from the holder at click time rather than captured at bind
            // time.
            itemClickListener.onClick(areaCode, holder.itemView, holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return DensityUtils.sizeOf(areaCodes);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AreaCodeViewHolder itemHolder = (AreaCodeViewHolder) holder;
        AreaCodeBean areaCode = areaCodes.get(position);

        itemHolder.codeView.setText(areaCode.getCode());
        itemHolder.nameView.setText(areaCode.getName());

        // The listener is replaced on every bind, so a recycled row reports the bean bound last,
        // not one from an earlier position.
        itemHolder.itemView.setOnClickListener(v -> onItemClicked(areaCode, itemHolder, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);

        TextView tv1 = new TextView(context);
        tv1.setTextAppearance(context, R.style.font_black);
        // The fixed 80dp width keeps codes aligned in one column whatever their length; tv2 keeps
        // the default params from addView.
        tv1.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.dp2px(80f), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tv2 = new TextView(context);
        tv2.setTextAppearance(context, R.style.font_black);

        layout.addView(tv1);
        layout.addView(tv2);

        layout.setBackgroundResource(R.drawable.btn_bg_white_light_gray);
        layout.setPadding(DensityUtils.dp2px(16f), DensityUtils.dp2px(10f), DensityUtils.dp2px(16f), DensityUtils.dp2px(10f));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new AreaCodeViewHolder(layout);
    }

    private static class AreaCodeViewHolder extends RecyclerView.ViewHolder {
        private TextView codeView;
        private TextView nameView;

        public AreaCodeViewHolder(ViewGroup parent) {
            super(parent);

            // Children are read by index, so the order of the addView calls above, code first and
            // name second, must stay in step with this.
            codeView = (TextView) parent.getChildAt(0);
            nameView = (TextView) parent.getChildAt(1);
        }
    }
}
