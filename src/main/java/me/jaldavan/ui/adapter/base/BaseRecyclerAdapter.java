/*
 * Base for the app's RecyclerView adapters: it keeps the context, an inflater and the owning
 * RecyclerView for subclasses, along with the item, long and secondary click listeners they
 * dispatch to. The constructor hooks a scroll listener into the RecyclerView to keep scrollState
 * current. The insert, remove and change helpers wrap RecyclerView's fine-grained notify calls and
 * fall back to notifyDataSetChanged on bad input or a thrown exception. Turning on stable ids
 * installs an observer that briefly halts scrolling on full data refreshes, and animateItem plays
 * an entrance animation for rows past a moving bound.
 */
package me.jaldavan.ui.adapter.base;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import me.jaldavan.R;
import me.jaldavan.widget.recyclerview.manager.FixGridLayoutManager;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * RecyclerView Adapter的基类，提供一系列基础的通知与监听方法。
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    protected Context context;
    protected OnItemClickListener itemClickListener;
    protected OnItemLongClickListener itemLongClickListener;
    protected OnItemSecondaryClickListener secondaryClickListener;
    protected RecyclerView recyclerView;
    protected LayoutInflater inflater;
    /**
     * Updated by the scroll listener on every state change, so subclasses can check whether the
     * list is idle, dragging or settling.
     */
    protected int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Highest position already animated. Starting at Integer.MAX_VALUE, no position exceeds it, so
     * animateItem does nothing until the value is lower.
     */
    private int maxAnimatedPosition = Integer.MAX_VALUE;
    private boolean flingEnabled;

    public BaseRecyclerAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean wasFlinging;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
                // The fling bookkeeping below runs only after setFlingEnabled(true); scrollState
                // is updated regardless.
                if (!flingEnabled) return;
                if (scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
                    if (wasFlinging) wasFlinging = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!flingEnabled) return;
                // A settling scroll that moves more than 200 px vertically in one callback marks a
                // fling; the next smaller step clears it.
                if (scrollState == RecyclerView.SCROLL_STATE_SETTLING && Math.abs(dy) > 200) {
                    if (wasFlinging) return;
                    wasFlinging = true;
                } else if (wasFlinging) {
                    wasFlinging = false;
                } else return;
            }
        });
    }

    public void setSecondaryClickListener(OnItemSecondaryClickListener listener) {
        secondaryClickListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void onDataCleared() {

    }

    protected void onHolderVisible(final RecyclerView.ViewHolder holder) {
    }

    public void removeItem(int position) {
        // A position of -1 means the row is unknown, so the whole list is refreshed instead.
        if (position == -1) {
            notifyDataSetChanged();
            return;
        }
        // If the fine-grained notify throws, the exception is printed and a full refresh brings
        // the view back in line with the data.
        try {
            notifyItemRemoved(position);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }

    /**
     * 在数据集合开头插入数据项，数量为 0 或通知失败时刷新全部数据。
     * @param count 插入的数量
     */
    public void insertItemsAtHead(int count) {
        if (count == 0) {
            notifyDataSetChanged();
            return;
        }
        try {
            notifyItemRangeInserted(0, count);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }

    /**
     * 从指定位置插入数据项，参数无效或通知失败时刷新全部数据。
     * @param startPos 开始位置
     * @param count 数据项的数量
     */
    public void insertItems(int startPos, int count) {
        // A start of -1 or a negative count refreshes everything; a count of 0 passes through to
        // notifyItemRangeInserted.
        if (startPos == -1 || count < 0) {
            notifyDataSetChanged();
            return;
        }
        try {
            notifyItemRangeInserted(startPos, count);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }

    /**
     * 插入单个数据项，位置为 -1 或通知失败时刷新全部数据。
     */
    public void insertItem(int position) {
        if (position == -1) {
            notifyDataSetChanged();
            return;
        }
        try {
            notifyItemInserted(position);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }

    /**
     * 通知单个数据项改变，位置无效或通知失败时刷新全部数据。
     */
    public void changeItem(int position) {
        // Only -1 or a position above getItemCount triggers the full refresh.
        if (position == -1 || position > getItemCount()) {
            notifyDataSetChanged();
            return;
        }
        try {
            notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }

    public int getFooterPosition() {
        // -1 means there is no footer. LoadMoreAdapter overrides this, and animateItem uses it to
        // skip the footer row.
        return -1;
    }

    public final void refreshVisibleHolders() {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only LinearLayoutManager and its subclasses, GridLayoutManager among them, expose the
        // visible range used here.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int lastPosition = manager.findLastVisibleItemPosition();
        int firstPosition = manager.findFirstVisibleItemPosition();
        // Walks the inclusive visible range; positions whose holder is not currently laid out
        // return null and are skipped.
        while (firstPosition <= lastPosition) {
            RecyclerView.ViewHolder holder =
                    recyclerView.findViewHolderForAdapterPosition(firstPosition
            );
            if (holder != null) {
                onHolderVisible(holder);
            }
            firstPosition++;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Animations are cleared on detach only once animateItem can run, so a recycled view does
        // not resume a half-played animation.
        if (maxAnimatedPosition < Integer.MAX_VALUE) {
            holder.itemView.clearAnimation();
        }
    }

    protected void animateItem(RecyclerView.ViewHolder holder, int pos) {
        // Each position animates at most once and only in increasing order: after row 7 animates,
        // rows 0 to 7 are not animated again.
        if (pos > maxAnimatedPosition && pos != getFooterPosition()) {
            Animation anim = AnimationUtils
                    .loadAnimation(holder.itemView.getContext(), R.anim.item_anim);
            holder.itemView.startAnimation(anim);
            maxAnimatedPosition = pos;
        }
    }

    protected void setFlingEnabled(boolean enabled) {
        this.flingEnabled = enabled;
    }


    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        // Each true call registers a new observer held in dataObserver; a false call unregisters
        // the stored one.
        if (hasStableIds) {
            dataObserver = new RecyclerView.AdapterDataObserver() {
                private void fixLinearLayout(RecyclerView.LayoutManager manager) {
                    FixLinearLayoutManager fix = (FixLinearLayoutManager) manager;
                    fix.setScrollEnabled(true);
                }

                private void fixGridLayout(RecyclerView.LayoutManager manager) {
                    FixGridLayoutManager fix = (FixGridLayoutManager) manager;
                    fix.setScrollEnabled(true);
                }

                // 数据整体刷新时先停止滚动，到下一帧再恢复
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (recyclerView != null) {
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

                        // Only the two Fix layout managers can have scrolling switched off; any
                        // other manager is left alone on onChanged.
                        if (lm instanceof FixGridLayoutManager) {
                            FixGridLayoutManager fix = (FixGridLayoutManager) lm;
                            fix.setScrollEnabled(false);
                            recyclerView.stopScroll();
                            // Re-enabling is posted to the RecyclerView's queue so it runs after
                            // the current onChanged call has returned.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    fixGridLayout(lm);
                                }
                            });
                        } else if (lm instanceof FixLinearLayoutManager) {
                            FixLinearLayoutManager fix = (FixLinearLayoutManager) lm;
                            fix.setScrollEnabled(false);
                            recyclerView.stopScroll();
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    fixLinearLayout(lm);
                                }
                            });
                        }
                    }
                }
            };
            registerAdapterDataObserver(dataObserver);
        } else if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
        }
    }

    /**
     * Listeners get the item, its row view and the adapter position; the generic T lets each
     * adapter pass its own item type.
     */
    public interface OnItemClickListener<T> {
        void onClick(T item, View view, int position);
    }

    public interface OnItemSecondaryClickListener<T> {
        void onClick(T item, View view, int position);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(T item, View view, int position);
    }
}
