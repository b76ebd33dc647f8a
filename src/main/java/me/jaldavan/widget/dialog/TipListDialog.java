/*
 * Tip-list dialog on BaseDialog. createContentView fills tv_title and a RecyclerView in
 * dialog_list_tip. The inner adapter renders each string in tips through ViewUtils.buildBadgedText
 * into a TipHolder row. The list is stored as given, not copied, so rows show its contents at bind
 * time, and the row count comes from DensityUtils.size.
 */
package me.jaldavan.widget.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * 提示列表
 * <p/>
 *
 */
public class TipListDialog extends BaseDialog {

    private String title;
    /**
     * The caller's list object itself; the adapter reads from it each time a row is bound.
     */
    private final List<String> tips;

    private TextView titleView;

    public TipListDialog(Context context, String title, List<String> data) {
        super(context);
        this.title = title;
        this.tips = data;
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.dialog_list_tip;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View content = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);

        titleView = (TextView) content.findViewById(R.id.tv_title);
        if (titleView != null) {
            // The plain title is immediately replaced by its badged form on the next line.
            titleView.setText(title);
            titleView.setText(ViewUtils.buildBadgedText(title));
        }

        RecyclerView tipView = (RecyclerView) content.findViewById(R.id.recycler_view);
        tipView.setLayoutManager(new FixLinearLayoutManager(getContext()));

        tipView.setAdapter(adapter);

        return content;
    }

    /**
     * Created as a field initializer, before the constructor body assigns tips; this works because
     * tips is only read when rows are counted or bound.
     */
    RecyclerView.Adapter<TipHolder> adapter = new RecyclerView.Adapter<TipHolder>() {
        @Override
        public TipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(TipHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return DensityUtils.size(tips);
        }

        public TipHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout params declared on the row's root in XML are
            // not applied.
            return new TipHolder(getLayoutInflater().inflate(R.layout.dialog_list_tip_item, null));
        }

        public void bindHolder(TipHolder holder, int position) {
            // The position is always below getItemCount, so it stays inside the list.
            String text = tips.get(position);
            holder.textView.setText(ViewUtils.buildBadgedText(text));
        }
    };

    /**
     * Caches the row's tv_text view so binding does not repeat findViewById.
     */
    private class TipHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public TipHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }
}
