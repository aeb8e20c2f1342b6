/*
 * Checks the history screen's download of texts, calls and data against the live REST API. Each
 * case signs in, loads an account, launches the history activity and lets the queued services run.
 * It then compares per-table totals from the server with row counts in the local content provider
 * over the activity's dateFrom to dateTo period. serverCount and localCount are the two sides of
 * that comparison and must receive the same period strings. Further cases cover the row options
 * dialog, a progress dialog cut short by a broadcast, the free user's seven-day window, and a
 * revisit that asks only for counts.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTest {

    /**
     * Asks for one item per page, because only the meta count is read, not the rows. The OAuth
     * token stored by signing in authorises the request. The \\A delimiter makes the scanner
     * return the whole body as a single token.
     */
    private int serverCount(String table, String from, String to) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + "api/v1/accounts/" + HOME + "/" + table
                + "?per_page=1&start_date=" + from + "&end_date=" + to).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("oauth_access_token", ""));
        String body = new Scanner(c.getInputStream()).useDelimiter("\\A").next();
        return new JSONObject(body).getJSONObject("meta").getInt("count");
    }

    /**
     * Counts the account's stored rows whose date column falls inside the period. Wrapping the
     * column and both bounds in DATETIME makes SQLite compare them as date-time values rather than
     * as raw text. The cursor is closed before returning.
     */
    private int localCount(android.net.Uri uri, String dateColumn, String from, String to) {
        Cursor c = app.getContentResolver().query(uri, new String[]{"count(*)"},
                "account_id = ? AND DATETIME(" + dateColumn + ") BETWEEN DATETIME(?) AND DATETIME(?)",
                new String[]{String.valueOf(HOME), from, to}, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void historyDownloadsThePeriodPageByPageAndShowsTheTabs() throws Exception {
        signIn();
        loadAccount(HOME);
        HistoryActivity history = launch(HistoryActivity.class, new Intent(app, HistoryActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, HOME)
                .putExtra(HistoryActivity.EXTRA_HISTORY_TYPE, "SMS"));
        // Index 1 is where the SMS history type lands; the Texts tab read further down is the
        // registered fragment at that same index.
        assertEquals(1, ((ViewPager) history.findViewById(R.id.historyPager)).getCurrentItem());
        runServices();

        String from = history.dateFrom, to = history.dateTo;
        int texts = serverCount("phone_texts", from, to);
        // The server must hold more texts than fit on one page. Otherwise an equal local count
        // would not show that pages after the first were fetched.
        assertTrue("more than one page of texts", texts > HistoryActivity.JSON_PER_PAGE);
        assertEquals(texts, localCount(DbContentProvider.URI_TEXTS, "occurred_at", from, to));
        assertEquals(serverCount("phone_calls", from, to),
                localCount(DbContentProvider.URI_CALLS, "start_time", from, to));
        assertEquals(serverCount("phone_data", from, to),
                localCount(DbContentProvider.URI_DATA, "occurred_at", from, to));

        // The Texts tab, opened from the page's SMS block, counts them in its header.
        history.finish();
        // A fresh launch with the same intent reads from the local store. The loop polls up to 50
        // times at 100 ms, about five seconds, until the header sum is filled in.
        history = launch(HistoryActivity.class, history.getIntent());
        for (int i = 0; i < 50 && text(history, R.id.histHeaderUnitSum).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        HistoryFragment textsTab = (HistoryFragment) ((HistoryActivity.SmartFragmentPagerAdapter)
                history.pager.getAdapter()).getRegisteredFragment(1);
        assertEquals(texts + " Msg", ((android.widget.TextView) textsTab.getView()
                .findViewById(R.id.histHeaderUnitSum)).getText().toString());

        // A row's options: blocking copies the number and opens the carrier's call filter page.
        ListView rows = textsTab.getListView();
        // Measuring and laying out the list by hand gives it child views, so row 0 exists to be
        // read and clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        String number = ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.hist_row_number))
                .getText().toString();
        Intent filterPage = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                app.getString(R.string.rp_call_filter_url).replace("{account_id}", String.valueOf(HOME))));
        // Registers a resolver for the filter page intent so that starting it resolves to an
        // activity. The started intent's URI can then be compared.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(filterPage, browser);
        // Opens row 0's options dialog and picks position 2. idle lets the follow-up dialog
        // appear, and its positive button is pressed. The number read before the click must then
        // be the clipboard's first item.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 2, 2);
        idle();
        tap(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(filterPage.getData(), started(history).getData());
        assertEquals(number, ((android.content.ClipboardManager) app.getSystemService(
                android.content.ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void pagesLeftWhenTheDialogClosesAreFetchedAgainFromTheCounts() throws Exception {
        signIn();
        loadAccount(HOME);
        HistoryActivity history = launch(HistoryActivity.class, new Intent(app, HistoryActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        // An error reply closes the dialog after the first page of calls, the first table asked for.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        // Reacts to the first broadcast whose task name ends in GET_HISTORY_CALLS
                        // by cancelling the progress dialog. It then unregisters itself so later
                        // broadcasts pass untouched.
                        if (intent.getStringExtra("com.obvebex.rpdashboard.restclientservice.extra.TASK_NAME")
                                .endsWith("GET_HISTORY_CALLS")) {
                            history.cancelProgressBar();
                            android.support.v4.content.LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                        }
                    }
                }, new android.content.IntentFilter("com.obvebex.rpdashboard.restclientservice.action.BROADCAST"));
        runServices();
        // Even with the dialog closed after the first calls page, the stored text count still
        // equals the server's.
        assertEquals(serverCount("phone_texts", history.dateFrom, history.dateTo),
                localCount(DbContentProvider.URI_TEXTS, "occurred_at", history.dateFrom, history.dateTo));
    }

    @Test
    public void freeUsersGetOnlyTheLastSevenDays() throws Exception {
        signIn();
        loadAccount(HOME);
        HistoryActivity history = launch(HistoryActivity.class, new Intent(app, HistoryActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        runServices();
        String from = history.dateFrom;
        // A free user's window spans seven calendar days between dateFrom and dateTo, both read in
        // UTC.
        assertEquals(7, NthUtils.daysBetween(NthUtils.toCalendarUTC(from), NthUtils.toCalendarUTC(history.dateTo)));
        history.historyPeriodChooser();
        android.widget.ListView periods = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.history_last_7_days), periods.getAdapter().getItem(0));
        // Picks the second period entry. For a free user the start date is unchanged afterwards,
        // so the choice does not widen the window.
        periods.performItemClick(null, 1, 1);
        idle();
        assertEquals(from, history.dateFrom);
    }

    @Test
    public void aSecondVisitAsksOnlyForCountsAndRefreshFetchesAgain() throws Exception {
        signIn();
        loadAccount(HOME);
        Intent intent = new Intent(app, HistoryActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME);
        // Built through a controller rather than launch, so that the first visit can be paused,
        // stopped and destroyed explicitly.
        org.robolectric.android.controller.ActivityController<HistoryActivity> first =
                org.robolectric.Robolectric.buildActivity(HistoryActivity.class, intent).setup();
        runServices();
        assertTrue(ranActions.contains("GET_HISTORY_CALLS"));
        String firstEnd = first.get().dateTo;
        first.pause().stop().destroy();
        // A free user's period ends now, to the second: the second visit comes a second later.
        while (NthUtils.toIso8601(java.util.Calendar.getInstance()).equals(firstEnd)) {
            Thread.sleep(50);
        }

        // The counts match the stored rows, so no page is fetched again.
        ranActions.clear();
        HistoryActivity history = launch(HistoryActivity.class, intent);
        runServices();
        // Exactly one service action runs on the second visit, the counts request.
        assertEquals(java.util.Collections.singletonList("GET_HISTORY_COUNTS"), ranActions);

        ranActions.clear();
        // The menu refresh must fetch texts again and still leave the local and server counts
        // equal.
        org.robolectric.Shadows.shadowOf(history).clickMenuItem(R.id.action_history_refresh);
        runServices();
        assertTrue(ranActions.contains("GET_HISTORY_TEXTS"));
        assertEquals(serverCount("phone_texts", history.dateFrom, history.dateTo),
                localCount(DbContentProvider.URI_TEXTS, "occurred_at", history.dateFrom, history.dateTo));
    }
}
