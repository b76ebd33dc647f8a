/*
 * Adds a text footer that asks for more data, either when the footer is tapped or when a linear
 * list is scrolled down until its last row is visible. Both paths set getMoreState to loading
 * before startLoadMore shows a loading message and calls the OnGetMoreListener. The caller ends
 * each load with setLoadMoreComplete, which returns to normal, or setLoadMoreFail, which shows a
 * tap-to-load prompt. While loading, scrolling and tapping start nothing, and after a failure only
 * a tap retries. Subclasses supply the item rows and share mContext and imageLoader.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.loader.ImageLoader;
import me.jaldavan.util.Utils;
import me.jaldavan.view.font.TextView;

/**
 * 设置footview为getMoreview，当滚动到页面最后的时候，自动加载更多数据
 */
public abstract class GetMoreAdapter extends HeaderAndFooterAdapter {
	
    private static int STATE_NORMAL = 0;
    private int STATE_LOADING = 1;
    private int STATE_LOAD_FAIL = 2;
    
    /**
     * Compared by value only: normal allows scroll and tap loads, loading allows neither, and fail
     * allows only a tap.
     */
    private int getMoreState;//显示getmore的状态

    protected Context mContext;
    protected ImageLoader imageLoader;
    
    private TextView getMoreTextView;
    private OnGetMoreListener onGetMoreListener;

    public interface OnGetMoreListener {
        void onGetMore();
    }

    /**
     * initGetMoreView takes the context argument directly because mContext is assigned only after
     * it returns.
     */
    public GetMoreAdapter(Context context, RecyclerView recyclerView) {
        super(recyclerView);
        initGetMoreView(context, recyclerView);
        mContext = context;
        imageLoader = new ImageLoader(context);
    }
    
    /**
     * 初始化getMoreTextView
     * @param context
     * @param recyclerView
     */
    protected void initGetMoreView(Context context, RecyclerView recyclerView) {
        // add more textView for footView
    	getMoreTextView = new TextView(context);
    	getMoreTextView.setTextSize(13);
    	getMoreTextView.setTextColor(0xff959595);
    	getMoreTextView.setText("");
    	getMoreTextView.setGravity(Gravity.CENTER);
            
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.d2p(50));
        getMoreTextView.setLayoutParams(p);

        // With the footer set, getItemCount grows by one and the last adapter position becomes
        // this text view.
        setFooterView(getMoreTextView);

        // set getMoreListener
        getMoreTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap is ignored while a load is pending or running; otherwise it marks the state
                // as loading and calls the listener.
                if (getMoreState == STATE_LOADING) {
                    return;
                }
                getMoreState = STATE_LOADING;
                startLoadMore();
            }
        });

        // set scrollListener to determine if we should auto load more data
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Auto-loading is checked only for LinearLayoutManager; other layout managers rely
                // on the footer tap.
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // currently only support LinearLayoutManager
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                    //yep, it should be auto setLoadMore action
                    if (lastVisibleItemPosition == getItemCount() - 1 && dy > 0) {
                        if (getMoreState == STATE_NORMAL && footerView != null) {
                            // Setting the state here, not in the delayed runnable, stops scroll
                            // events during the 300 ms wait from queuing more loads.
                            getMoreState = STATE_LOADING;
                            //延迟0.3秒开始加载事件
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startLoadMore();
                                }
                            }, 300);
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * With no listener set, the state stays loading until setLoadMoreComplete or setLoadMoreFail
     * is called.
     */
    private void startLoadMore() {
    	getMoreTextView.setText("加载中…");
        if (onGetMoreListener != null) {
            onGetMoreListener.onGetMore();
        }
    }

    /**
     * 设置加载更多完成，更新状态
     */
    public void setLoadMoreComplete() {
    	// Returning to normal lets the next scroll to the end start another load, and the footer
    	// row stays but shows no text.
    	getMoreState = STATE_NORMAL;
    	getMoreTextView.setText("");
    }
    
    public void removeGetMoreView(){
    	// While the footer exists it is the last position, so that index is notified before
    	// footerView is cleared and the count drops by one.
    	notifyItemRemoved(getItemCount() - 1);
        setFooterView(null);
    }
    
    /**
     * 加载失败
     */
    public void setLoadMoreFail(){
    	getMoreState = STATE_LOAD_FAIL;
    	getMoreTextView.setText("点击加载更多");
    }


    @Override
    public int getItemType(int position) {
        return super.getItemType(position);
    }

    /**
     * Replaces any earlier listener; with null, loads only change the state and the footer text.
     */
    public void setOnGetMoreListener(OnGetMoreListener onGetMoreListener) {
        this.onGetMoreListener = onGetMoreListener;
    }
}
