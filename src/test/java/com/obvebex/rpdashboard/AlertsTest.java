/*
 * Robolectric tests of AlertsActivity for the HOME account. They add an alert through the + button
 * and its type dialog, change its type, edit its trigger, delete it with a swipe and restore it
 * with Undo. Each step is checked against storage through a fresh AlertsManager, not against what
 * the adapter holds. The helpers reach the list's ItemTouchHelper callback by reflection and lay
 * the list out before asking for a row's view holder.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlertsTest extends AppTest {

    AlertsActivity open() {
        // The account id extra picks the account whose alerts the screen lists.
        return launch(AlertsActivity.class,
                new Intent(app, AlertsActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
    }

    static RecyclerView list(AlertsActivity alerts) {
        return (RecyclerView) alerts.findViewById(R.id.alertsRecyclerView);
    }

    /** The drag and swipe callback the screen attached to its list. */
    static ItemTouchHelper.Callback gestures(AlertsActivity alerts) {
        // The test takes the first item decoration on the list to be the ItemTouchHelper.
        ItemTouchHelper helper = (ItemTouchHelper) list(alerts).getItemDecorationAt(0);
        // The callback is read from the helper's private field by reflection.
        return ReflectionHelpers.getField(helper, "mCallback");
    }

    static RecyclerView.ViewHolder row(AlertsActivity alerts, int position) {
        // Rows only get view holders after a layout pass, so the list is measured and laid out on
        // each call.
        list(alerts).measure(0, 0);
        list(alerts).layout(0, 0, 480, 2000);
        return list(alerts).findViewHolderForAdapterPosition(position);
    }

    /** Adds an alert through the + button and the type dialog. */
    static void addAlert(AlertsActivity alerts, int typeIndex) {
        alerts.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item's index in the dialog picks the alert type.
        dialog.getListView().performItemClick(null, typeIndex, typeIndex);
        idle();
    }

    ArrayList<Alert> stored(int accountId) {
        // A fresh manager reads the alerts back from storage, so the checks see what was saved.
        AlertsManager manager = new AlertsManager();
        manager.loadAlerts(app, accountId);
        return manager.allAlerts;
    }

    @Test
    public void addChangeEditSwipeAndUndoOneAlert() throws Exception {
        signIn();
        loadAccount(HOME);
        AlertsActivity alerts = open();
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.alertsEmpty).getVisibility());

        // Index 0 of the type dialog is the cell alert.
        addAlert(alerts, 0);
        assertEquals(1, stored(HOME).size());
        assertEquals(Alert.KEY_CELL, stored(HOME).get(0).key);
        // The default trigger is the plan's cell allotment.
        assertEquals(500, stored(HOME).get(0).trigger);
        assertEquals(View.GONE, alerts.findViewById(R.id.alertsEmpty).getVisibility());

        // Tapping the row changes its type.
        row(alerts, 0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        idle();
        assertEquals(Alert.KEY_BALANCE, stored(HOME).get(0).key);

        // The keyboard's Done stores the typed trigger.
        EditText amount = (EditText) row(alerts, 0).itemView.findViewById(R.id.alertRowAmount);
        // The field takes focus and then receives the text before Done is sent, as typing would.
        amount.requestFocus();
        amount.setText("7");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(7, stored(HOME).get(0).trigger);

        // Free users: one alert only.
        alerts.findViewById(R.id.fab).performClick();
        assertEquals(1, stored(HOME).size());

        // The footer row neither moves nor swipes; a swipe deletes, and Undo brings it back.
        ItemTouchHelper.Callback gestures = gestures(alerts);
        // With one alert, row 1 is the footer, and its movement flags are zero.
        assertEquals(0, gestures.getMovementFlags(list(alerts), row(alerts, 1)));
        gestures.onSwiped(row(alerts, 0), ItemTouchHelper.START);
        idle();
        assertTrue(stored(HOME).isEmpty());
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.alertsEmpty).getVisibility());
        findView(alerts.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Undo")).performClick();
        idle();
        assertEquals(1, stored(HOME).size());
        assertEquals(7, stored(HOME).get(0).trigger);
        // When no alert is passed, getPosition returns -1.
        assertEquals(-1, ((AlertsAdapter) list(alerts).getAdapter()).getPosition(null));

        // Leaving with the type dialog open, then coming back, shows the + button again.
        org.robolectric.android.controller.ActivityController<AlertsActivity> away =
                org.robolectric.Robolectric.buildActivity(AlertsActivity.class, alerts.getIntent()).setup();
        row(away.get(), 0).itemView.performClick();
        idle();
        // While the type dialog is open, the + button is hidden.
        assertEquals(View.GONE, away.get().findViewById(R.id.fab).getVisibility());
        away.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.VISIBLE, away.get().findViewById(R.id.fab).getVisibility());
        // This controller is not in the list that tearDown closes, so it is destroyed here.
        away.pause().stop().destroy();
    }
}
