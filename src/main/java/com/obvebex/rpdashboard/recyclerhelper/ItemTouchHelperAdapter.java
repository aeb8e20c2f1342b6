/*
 * Callbacks an adapter implements to move an item or dismiss one.
 */
package com.obvebex.rpdashboard.recyclerhelper;

import android.view.View;

public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(View swipeView, int position);
}
