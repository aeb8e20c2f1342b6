/*
 * Adapts a list of strings and gives each item the index it had in the constructor's list as its
 * id, so an item keeps its id after it moves. hasStableIds reports these ids as stable only below
 * Lollipop.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class StableArrayAdapter extends ArrayAdapter<String> {
    final String SEPARATOR = "SEPARATOR:";
    final int INVALID_ID = -1;

    HashMap<String, Integer> mIdMap = new HashMap<>();

    public StableArrayAdapter(Context context, int viewResourceId,
                              int textViewId, ArrayList<String> objects) {
        super(context, viewResourceId, textViewId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            // A repeated string overwrites its earlier entry, so duplicates share the last index.
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        long l = -1;
        // Positions outside 0 to getCount() minus 1 return -1.
        if (position >= 0 && position < getCount() ) {
            String item = getItem(position);
            l = mIdMap.get(item);
        }
        return l;
    }

    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
