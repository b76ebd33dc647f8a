/*
 * Callback that receives a RecyclerView with its horizontal and vertical scroll amounts.
 */
package me.jaldavan.util.helper;

import android.support.v7.widget.RecyclerView;

public interface ScrollCallback {

    void onScrolled(RecyclerView recyclerView, int dx, int dy);

}
