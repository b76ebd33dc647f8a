/*
 * Wraps item rows with an optional header at position 0 and an optional footer at the last
 * position. getItemCount adds one for each view that is set to the subclass getCount.
 * getItemViewType gives reserved types 1000 and 1001 to those positions and asks getItemType for
 * the rest, using an index with the header removed. Creating and binding route by that type to
 * onCreateItemViewHolder and onBindItemViewHolder. setHeaderView and setFooterView only store the
 * view and send no change notice.
 */
package me.jaldavan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderAndFooterAdapter extends BaseRecyclerViewAdapter {
    
    private View headerView;
    protected View footerView;

    
    /**
     * getItemType must not return 1000 or 1001, or those rows would get header or footer holders
     * and would not be bound.
     */
    private final static int ViewTypeHeader = 1000;
    private final static int ViewTypeFooter = 1001;
    
    public HeaderAndFooterAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    public void setHeaderView(View view) {
        this.headerView = view;
    }
    
    public void setFooterView(View view) {
        this.footerView = view;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case ViewTypeHeader:
                // Every header holder wraps the same stored view, and likewise for the footer.
                holder = new HeaderViewHolder(headerView);
                break;
            case ViewTypeFooter:
                holder = new FooterViewHolder(footerView);
                break;
            default:
                holder = onCreateItemViewHolder(parent, viewType);
        }
        return holder;
    }

    /**
     * onCreateViewHolder中除去header和footer之外的其他类型
     * @param parent
     * @param viewType
     * @return
     */
    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * onBindViewHolder中除去header和footer的其他item
     * @param holder
     * @param position
     */
    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position);

    /**
     * getItemCount中除去header和footer的item数量
     * @return
     */
    protected abstract int getCount();

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {
            case ViewTypeHeader:
            case ViewTypeFooter:
                // 不用绑任何数据
                break;
            default:
                // The header takes position 0, so with a header, adapter position 3 binds item
                // index 2.
                int index = (headerView == null ? position : position - 1);
                onBindItemViewHolder(holder, index);
        }
    }

    @Override
    public final int getItemCount() {
        int count = 0;

        // header
        if (headerView != null) {
            count++;
        }
        // footer
        if (footerView != null) {
            count++;
        }

        // For example, with header and footer set and getCount 5, this returns 7.
        return (count + getCount());
    }

    /**
     * 返回除去header和footer之外的item类型
     * @return
     */
    public int getItemType(int position) {
         // The default puts every item in type 0.
         return 0;
    }

    @Override
    public final int getItemViewType(int position) {
    	//如果有headview并且positon为0，为headView类型
    	if (headerView != null && position == 0) {
            return ViewTypeHeader;
        } else if (footerView != null && position == getItemCount() - 1) {
            // 如果有footerview并且positon为最后一个，footerView类型
            return ViewTypeFooter;
        } else {
            // Without a header the index equals the position; with one, position 1 asks
            // getItemType(0).
            int index = (headerView == null ? position : position - 1);
            return getItemType(index);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
