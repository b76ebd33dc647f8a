package me.jaldavan.widget.refresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>当{@link me.jaldavan.widget.refresh.SwipeRefreshLayout}需要实现自定义下拉刷新时，实现
 * {@link me.jaldavan.widget.refresh.RefreshHeader}接口并创建刷新布局</p>
 */

@SuppressWarnings("ALL")
public interface RefreshHeader extends SwipeRefreshLayout.OnScrollListener {

    /**
     * <p>{@link me.jaldavan.widget.refresh.SwipeRefreshLayout}需要自定义{@link View}，{@link me.jaldavan.widget.refresh.RefreshHeader}的实现类需要创建这个view</p>
     *
     * @param parent Layout的根节点，需要create的View需要add到{@param parent}中
     * @param ctx    {@param parent}的context
     * @return 创建的{@link View}
     */
    View createView(ViewGroup parent, Context ctx);

    /**
     * 重置为开始状态
     */
    void reset();

    /**
     * 返回进入正在刷新状态的偏移量
     */
    int getTriggerOffset();

    /**
     * Offset in pixels at which the header rests while refreshing.
     */
    int getRefreshOffset();

    /**
     * One of the RefreshHeaderFactory constants. SwipeRefreshLayout keeps it as its header type.
     */
    int getType();

    /**
     * Maps a header type to its implementation. Unknown types fall back to SvgRefreshHeader.
     */
    class RefreshHeaderFactory {

        public static final int DEFAULT = 0;
        public static final int WARP = 1;
        public static final int CLOSE = 2;

        @NonNull
        static RefreshHeader createHeader(Context context, int type) {
            switch (type) {
                case WARP:
                    return new LoadingRefreshHeader(context);
                case CLOSE:
                    return new CloseRefreshHeader(context);
                default:
                    return new SvgRefreshHeader(context);
            }
        }
    }

}
