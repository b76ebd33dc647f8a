/*
 * Receives a request to refresh and a request to load more.
 */
package me.jaldavan.widget.horizontalrefresh;

public interface RefreshListener{
    void onRefresh();
    void onLoadMore();
}
