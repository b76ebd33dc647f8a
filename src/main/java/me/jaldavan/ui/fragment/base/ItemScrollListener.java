/*
 * Callback receiving a view and its vertical scroll delta.
 */
package me.jaldavan.ui.fragment.base;

import android.view.View;

public interface ItemScrollListener {
    void onItemScrolled(View view, int dy);
}
