/*
 * Callbacks a view holder implements for when its item is selected or cleared.
 */
package com.obvebex.rpdashboard.recyclerhelper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
