/*
 * Shows a read-only list of every default shared preference, one row per key.
 */
package com.obvebex.rpdashboard;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists every default shared preference as "key = value", sorted by key.
 */
public class ShowPrefsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getAll() has no set order, so copying it into a TreeMap sorts the rows by key in String
        // order.
        Map<String, ?> prefs = new TreeMap<>(
                PreferenceManager.getDefaultSharedPreferences(this).getAll());
        ArrayList<String> rows = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            // Concatenation renders each value with toString, so a String set shows in brackets.
            rows.add(entry.getKey() + " = " + entry.getValue());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
