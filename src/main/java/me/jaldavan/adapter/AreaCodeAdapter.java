/*
 * Lists area codes in a RecyclerView, building each row in code as a horizontal LinearLayout that
 * holds a fixed-width code text followed by a name text. MyViewHolder finds the two texts by child
 * index, so the order of addView calls in onCreateViewHolder must stay code first, name second.
 * Binding fills both texts from the AreaCode at that position, and a row click passes the
 * AreaCode, the row view and the position to onItemClickListener.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.entity.AreaCode;
import me.jaldavan.util.Utils;
import me.jaldavan.view.font.TextView;

public class AreaCodeAdapter extends BaseRecyclerViewAdapter {

    /**
     * Held as given, not copied; getItemCount reads its size through Utils.getCollectionsSize.
     */
    ArrayList<AreaCode> codes;

    public AreaCodeAdapter(Context context, RecyclerView recyclerView, ArrayList<AreaCode> adapterCodes) {
        super(recyclerView);
        // mContext is inherited from the base adapter, which needs it before onCreateViewHolder
        // builds views in code.
        mContext = context;
        codes = adapterCodes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LinearLayout linearLayout = new LinearLayout(mContext);
        TextView codeView = new TextView(mContext);
        codeView.setTextAppearance(mContext, R.style.drop_text);
        // An 80dp fixed width keeps the names in one column whatever the code length.
        codeView.setLayoutParams(new ViewGroup.LayoutParams(Utils.d2p(80), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView nameView = new TextView(mContext);
        nameView.setTextAppearance(mContext, R.style.drop_text);

        linearLayout.addView(codeView);
        linearLayout.addView(nameView);

        linearLayout.setBackgroundResource(R.drawable.bg_drop_down_item_selected);
        linearLayout.setPadding(Utils.d2p(16), Utils.d2p(10),Utils.d2p(16), Utils.d2p(10));
        // Rows fill the list width so the whole row shows the selected background and takes
        // clicks.
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MyViewHolder myViewHolder = new MyViewHolder(linearLayout);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder viewHolder = (MyViewHolder) holder;
        final AreaCode areaCode = codes.get(position);

        viewHolder.codeView.setText(areaCode.getCode());
        viewHolder.nameView.setText(areaCode.getName());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The captured position is the one from this bind and is passed unchanged to
                    // the listener.
                    onItemClickListener.onClick(areaCode, viewHolder.itemView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return Utils.getCollectionsSize(codes);
    }


    static class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView codeView;
        private TextView nameView;
        /**
         * Holds the same row view as the ViewHolder's inherited itemView.
         */
        private View itemView;

        public MyViewHolder(ViewGroup itemView) {
            super(itemView);
            // Child 0 is the code text and child 1 is the name text, in the order
            // onCreateViewHolder adds them.
            codeView = (TextView) itemView.getChildAt(0);
            nameView = (TextView) itemView.getChildAt(1);

            this.itemView = itemView;
        }

    }

}
