/*
 * Moves one string in the list given to setItemList when a long-press drag ends. The long-press
 * listener records the pressed row in both dragFrom and dragTo. While dragFrom is set,
 * onTouchEvent takes every touch: each move points dragTo at the row under the finger, lifting the
 * finger calls drop, and a cancel abandons the drag.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The drawer's account list. A long press picks a row up, dragging moves it over the others, and
 * the drop reorders the rows and hands the move to the hosting DrawerActivity's moveAccount.
 */
public class DynamicListView extends ListView {
    private ArrayList<String> itemList;
    /**
     * INVALID_POSITION means no drag is active, and onTouchEvent then hands touches to the plain
     * ListView.
     */
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragFrom = position;
                dragTo = position;
                setItemChecked(position, true);
                // Keeps the drawer from taking the drag as a swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    public void setItemList(ArrayList<String> itemList) {
        this.itemList = itemList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // Over a divider or below the last row no row is found, so dragTo keeps the last
                // row the finger crossed.
                if (position != INVALID_POSITION) {
                    dragTo = position;
                    setItemChecked(position, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                drop();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the list and the host untouched.
                dragFrom = INVALID_POSITION;
                break;
        }
        return true;
    }

    private void drop() {
        int from = dragFrom;
        int to = dragTo;
        // Cleared before the list is edited, so the next touches go back to normal list handling.
        dragFrom = INVALID_POSITION;
        if (from != to) {
            // Removes, then inserts at the target index. With rows A, B, C, D and a drag from 1 to
            // 3, removing B leaves A, C, D, and inserting at 3 gives A, C, D, B.
            itemList.add(to, itemList.remove(from));
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            ((DrawerActivity) getContext()).moveAccount(from, to);
        }
    }
}
