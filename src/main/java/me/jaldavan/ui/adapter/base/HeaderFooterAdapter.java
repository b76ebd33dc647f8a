/*
 * Wraps a subclass's data rows in a RecyclerView list, with an optional header view before them
 * and an optional footer view after them. The position callbacks are final here. They reserve the
 * header and footer slots, then shift each adapter position down by one when a header is set
 * before passing it to the data hooks (getDataCount, getDataItemViewType, getDataItemId,
 * onCreateDataViewHolder and onBindDataViewHolder). The inherited notify helpers shift the other
 * way, so callers keep passing data indices.
 */
package me.jaldavan.ui.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class HeaderFooterAdapter extends BaseRecyclerAdapter {

    protected View footerView;
    private View headerView;

    public HeaderFooterAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
    }

    public abstract int getDataCount();


    /**
     * The default of -1 equals RecyclerView.NO_ID, so getItemId falls back to the data index.
     */
    public long getDataItemId(int i) {
        return -1;
    }

    /**
     * 创建ViewHolder
     */
    protected abstract RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);


    /**
     * The header and footer views come ready-made from the caller. These hooks run on each bind of
     * those rows and do nothing by default.
     */
    void onBindHeaderView() {

    }

    void onBindFooterView() {

    }

    /**
     * 绑定数据
     */
    protected abstract void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position);


    /**
     * 绑定数据
     */
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // By default the payloads are ignored and a full bind is done.
        onBindDataViewHolder(holder, position);
    }

    /**
     * 设置头部视图
     */
    public void setHeaderView(View headerView) {
        // Only stores the view and sends no notification, so an adapter that is already attached
        // needs notifyDataSetChanged before the extra row shows.
        this.headerView = headerView;

    }


    @Override
    public final int getItemViewType(int i) {
        // header and footer use the reserved view types -1000 and -1001
        if (headerView != null && i == 0) {
            return -1000;
        }
        // With both views set and 5 data rows, getItemCount is 7. Position 6 is the footer, and
        // positions 1–5 map to data rows 0–4.
        if (footerView != null && i == getItemCount() - 1) {
            return -1001;
        }
        // Data view types must avoid -1000 and -1001, because onCreateViewHolder sends those
        // values to the header and footer.
        return getDataItemViewType(headerView != null ? i - 1 : i);
    }

    /**
     * 获取指定位置数据对应的view类型
     *
     * @param i 指定数据位置
     */
    public int getDataItemViewType(int i) {
        return 0;
    }

    @Override
    public final long getItemId(int i) {
        // Without stable ids RecyclerView ignores ids, so none are computed.
        if (!hasStableIds()) {
            return RecyclerView.NO_ID;
        }
        if (headerView != null && i == 0) {
            return -1000L;
        }
        if (footerView != null && i == getItemCount() - 1) {
            return -1001L;
        }
        i = headerView != null ? i - 1 : i;
        long id = getDataItemId(i);
        // Example: with a header set, i = 3 becomes data index 2. The default getDataItemId gives
        // -1, so the id is 2. A data id of 0 is also replaced by the index.
        if (id == RecyclerView.NO_ID || id == 0) {
            id = i;
        }
        return id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type -1001 wraps footerView and -1000 wraps headerView. The holder class names play no
        // part in dispatch.
        switch (i) {
            case -1001:
                return new HeaderViewHolder(footerView);
            case -1000:
                return new FooterViewHolder(headerView);
            default:
                return onCreateDataViewHolder(viewGroup, i);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int type = getItemViewType(i);
        // Header and footer rows only trigger their hooks. The data hook sees data rows only, with
        // the header offset already removed.
        if (type == -1000 || type == -1001) {
            if (type == -1001) {
                onBindFooterView();
            } else {
                onBindHeaderView();
            }
        } else {
            onBindDataViewHolder(viewHolder, headerView != null ? i - 1 : i);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        int type = getItemViewType(position);
        if (type == -1000 || type == -1001) {
            if (type == -1001) {
                onBindFooterView();
            } else {
                onBindHeaderView();
            }
        } else {
            onBindDataViewHolder(holder, headerView != null ? position - 1 : position, payloads);
        }
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        if (headerView != null) {
            count++;
        }
        if (footerView != null) {
            count++;
        }
        return count + getDataCount();
    }

    @Override
    public void insertItems(int start, int count) {
        // Callers pass data indices. The header takes adapter position 0, so each index moves up
        // one while it is set.
        super.insertItems(headerView != null ? start + 1 : start, count);
    }

    @Override
    public void insertItem(int position) {
        super.insertItem(headerView != null ? position + 1 : position);
    }

    @Override
    public void changeItem(int position) {
        super.changeItem(headerView != null ? position + 1 : position);
    }

    @Override
    public void removeItem(int position) {
        super.removeItem(headerView != null ? position + 1 : position);
    }

    @Override
    public void insertItemsAtHead(int count) {
        // A zero count can't be sent as a range insert, so the whole list refreshes.
        if (count == 0) {
            notifyDataSetChanged();
        } else {
            try {
                // New rows go right after the header. If the range notification throws, a full
                // refresh is done instead.
                notifyItemRangeInserted(headerView != null ? 1 : 0, count);
            } catch (Exception e) {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
