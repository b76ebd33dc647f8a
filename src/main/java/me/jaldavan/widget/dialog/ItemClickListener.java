/*
 * Callback that receives the zero-based position of the tapped row in BottomListDialog.
 */
package me.jaldavan.widget.dialog;

/**
 * 列表点击
 *
 */
public interface ItemClickListener {
    void onItemClick(int index);
}
