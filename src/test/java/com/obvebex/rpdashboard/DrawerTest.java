/*
 * Drives MainActivity's navigation drawer. It checks the header's account name and number, where
 * each menu item leads, and choosing an account from the header's list. It also drags an account
 * to a new position in that list with touch events. The new order must reach the all_accounts file
 * and still hold after MainActivity is launched again.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    /**
     * The intent is peeked to read it, and then taken off the queue so the next navigate call sees
     * only its own activity.
     */
    private String navigate(MainActivity main, int item) {
        main.navigateTo(item);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        shadowOf(main).getNextStartedActivity();
        return intent.getComponent().getShortClassName();
    }

    /**
     * The event falls one pixel inside the row's top-left corner, so the list finds that row under
     * it.
     */
    private void touch(ListView list, int action, View row) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, row.getLeft() + 1, row.getTop() + 1, 0);
        list.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void headerNavigationAndAReorderThatPersists() throws Exception {
        MainActivity main = signedInMain();
        View header = main.drawerNavView.getHeaderView(0);
        assertEquals("Home", ((android.widget.TextView) header.findViewById(R.id.drawerAccountName)).getText().toString());
        assertEquals("555-123-0001", ((android.widget.TextView) header.findViewById(R.id.drawerAccountTelephone)).getText().toString());

        assertEquals(".HistoryActivity", navigate(main, R.id.navHistory));
        assertEquals(".ForecastActivity", navigate(main, R.id.navForecast));
        assertEquals(".AlertsActivity", navigate(main, R.id.navAlerts));
        assertEquals(".AccountInfoActivity", navigate(main, R.id.navDevice));
        assertEquals(".PlanConfigActivity", navigate(main, R.id.navPlanConfig));
        assertEquals(".SettingsActivity", navigate(main, R.id.navSettings));
        assertEquals(".PurchaseActivity", navigate(main, R.id.navPurchase));

        // The header opens the accounts list; a tap on an account goes to its page.
        header.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawerAccounts).getVisibility());
        ListView accounts = main.drawerAccountsListView;
        assertTrue(accounts instanceof DynamicListView);
        // Exact measure and layout create the list's child rows, which getChildAt needs.
        accounts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        accounts.layout(0, 0, 480, 800);
        assertEquals(3, accounts.getCount());
        // The tapped row is at position 1, which in the original order is Work.
        accounts.performItemClick(accounts.getChildAt(1), 1, 1);
        assertEquals(WORK, prefs.getInt("account_id_current", 0));

        // Drag Home below Old Phone: long press, move, drop.
        accounts.getOnItemLongClickListener().onItemLongClick(accounts, accounts.getChildAt(0), 0, 0);
        touch(accounts, MotionEvent.ACTION_MOVE, accounts.getChildAt(2));
        touch(accounts, MotionEvent.ACTION_UP, accounts.getChildAt(2));
        assertEquals(WORK + ",Work\n" + OLD + ",Old Phone\n" + HOME + ",Home\n",
                NthUtils.readFile(app, "all_accounts"));

        // The order stays when the app starts again.
        MainActivity again = launch(MainActivity.class, new Intent(app, MainActivity.class));
        // The new first account, Work, is the page shown on restart.
        assertEquals("Work", AccountPageTest.pageText(again, R.id.pageAccountName));
        assertEquals(HOME, MainActivity.accountList.get(2).getId());
    }
}
