/*
 * Edits the option texts of a vote. A list of strings starts with two empty entries, each shown as
 * an editable row, followed by an add row while there are fewer than four options. Typing writes
 * straight back into the list through each row's text watcher, and the add row appends an empty
 * option. Pressing a row's drag handle starts a drag through an ItemTouchHelper that must be
 * stored on the RecyclerView under the touch_helper tag. getItems returns the live list and
 * getNonEmptyItems a filtered copy.
 */
package me.jaldavan.ui.adapter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;

public class VoteAdapter extends BaseRecyclerAdapter implements View.OnClickListener {
    
    private List<String> items = new ArrayList<>();
    
    public VoteAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        for (int i = 0; i < 2; i++) {
            items.add("");
        }
        // Lets the list's children draw outside its bounds.
        recyclerView.setClipChildren(false);
    }
    
    private boolean onDragTouch(RecyclerView.ViewHolder holder, View view, MotionEvent event) {
        // Only ACTION_DOWN starts the drag, and false is always returned so the handle does not
        // consume the touch. Without the tag, or with a tag of another type, nothing happens.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Object touchHelper = recyclerView.getTag(R.id.touch_helper);
            if (touchHelper == null || !(touchHelper instanceof ItemTouchHelper)) {
                return false;
            }
            ((ItemTouchHelper) touchHelper).startDrag(holder);
        }
        return false;
    }
    
    public List<String> getItems() {
        return items;
    }
    
    public void bindTitle(RecyclerView.ViewHolder holder, int position) {
        // Row titles come from the position via StringUtils.toLetter, so they follow the row's
        // place rather than being stored in items.
        if (!(holder instanceof VoteItemViewHolder)) return;
        ((VoteItemViewHolder) holder).titleView.setText(context.getString(R.string.community_vote_title, StringUtils.toLetter(position)));
    }
    
    public void addItem(String item) {
        if (item == null) {
            item = "";
        }
        // Options stop at four; a further item is dropped, yet the whole list is still refreshed.
        if (items.size() < 4) {
            items.add(item);
        }
        notifyDataSetChanged();
    }
    
    public List<String> getNonEmptyItems() {
        List<String> newItems = new ArrayList<>();
        for (String item : items) {
            // Keeps order and skips null or empty strings, so ["a", "", "b"] gives ["a", "b"].
            if (!TextUtils.isEmpty(item)) {
                newItems.add(item);
            }
        }
        return newItems;
    }
    
    public void addEmptyItem() {
        addItem("");
    }
    
    @Override
    public int getItemCount() {
        int i = items.size();
        // Adds one row for the add button below four options: 2 options give 3 rows, 4 give 4.
        return i < 4 ? i + 1 : i;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Type 0 is the add row at position items.size(); type 1 is an option row.
        return position >= items.size() ? 0 : 1;
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.itemView.setOnClickListener(this);
            return;
        }
        VoteItemViewHolder vh = (VoteItemViewHolder) holder;
        bindTitle(vh, position);
        // Setting the text fires the row's text watcher, which writes the same value back into
        // items.
        vh.contentView.setText(items.get(position));
        vh.dragHandle.setOnTouchListener((view, event) -> onDragTouch(holder, view, event));
    }
    
    @Override
    public void onClick(View v) {
        addEmptyItem();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = inflater.inflate(R.layout.item_vote, parent, false);
            return new VoteItemViewHolder(itemView) {
            };
        }
        // The add row is built in code: a full-width text view 45dp tall with the add icon at its
        // start. This adapter becomes its click listener in onBindViewHolder.
        TextView button = new TextView(context);
        button.setBackgroundResource(R.drawable.btn_bg_white_light_gray);
        button.setTextAppearance(context, R.style.font_gray_middle);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_vote_add), null, null, null);
        button.setCompoundDrawablePadding(DensityUtils.dp2px(10));
        button.setPadding(DensityUtils.dp2px(15), DensityUtils.dp2px(10), DensityUtils.dp2px(15), DensityUtils.dp2px(10));
        button.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(45)));
        button.setText("添加投票");
        return new RecyclerView.ViewHolder(button) {
        };
    }
    
    class VoteItemViewHolder extends RecyclerView.ViewHolder {
        private View dragHandle;
        private TextView titleView;
        private EditText contentView;
        
        public VoteItemViewHolder(View itemView) {
            super(itemView);
            dragHandle = itemView.findViewById(R.id.btn_drag);
            titleView = itemView.findViewById(R.id.tv_title);
            contentView = itemView.findViewById(R.id.et_vote_content);
            // Typed text passes through the length-limit and SimplifyFilter input filters before
            // it reaches items.
            contentView.addInputFilter(new LengthLimitFilter(12));
            contentView.addInputFilter(new SimplifyFilter());
            contentView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    // Keeps items in step with the edit text by writing to the holder's current
                    // adapter position, so the list holds typed text without a separate save step.
                    items.set(getAdapterPosition(), s.toString());
                }
            });
            ViewUtils.addClearButton(contentView);
        }
    }
}
