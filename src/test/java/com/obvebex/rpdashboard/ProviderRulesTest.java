/*
 * Exercises the app's content provider through the ContentResolver, on the tables for data usage,
 * alerts, plans and history stamps. The helpers count the rows a query returns, build an item URI
 * by appending an id to a collection URI, and insert one data record for the HOME account. The
 * single test runs in order: it fills data, checks row replacement and per-day sums under a forced
 * UTC zone, keeps updates and deletes inside one item, checks the alert, plan and history-stamp
 * paths, and ends by expecting IllegalArgumentException for an unknown path.
 */
package com.obvebex.rpdashboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Each table's collection and item paths, the per-day data grouping and unknown paths. */
public class ProviderRulesTest extends AppTest {

    /**
     * A full query with no projection, selection or order, so the count covers every row the URI
     * reaches; the cursor is closed once the count is read.
     */
    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * For example, a collection URI ending in /data with id 12 becomes the same URI ending in
     * /data/12.
     */
    private Uri item(Uri collection, long id) {
        return Uri.parse(collection + "/" + id);
    }

    /**
     * Every record from this helper uses HOME and mode "lte", so rows differ only by id, timestamp
     * and byte count.
     */
    private void data(long id, String at, long bytes) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("account_id", HOME);
        v.put("mode", "lte");
        v.put("occurred_at", at);
        v.put("quantity_in_bytes", bytes);
        app.getContentResolver().insert(DbContentProvider.URI_DATA, v);
    }

    @Test
    public void itemPathsUseEachTablesKeyAndDataGroupsByLocalDay() {
        ContentResolver resolver = app.getContentResolver();
        TimeZone zone = TimeZone.getDefault();
        // Forcing UTC fixes the day boundaries: 08:00Z and 20:00Z on the first fall on one day,
        // and 08:00Z on the second falls on the next. The finally block restores the zone even
        // when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            data(11, "2026-12-01T08:00:00Z", 100);
            data(12, "2026-12-01T20:00:00Z", 50);
            data(13, "2026-12-02T08:00:00Z", 7);
            // The same record id again replaces the row.
            data(13, "2026-12-02T08:00:00Z", 8);
            // Four inserts leave three rows, because id 13 was written twice.
            assertEquals(3, count(DbContentProvider.URI_DATA));
            assertEquals(1, count(item(DbContentProvider.URI_DATA, 12)));
            // The projection sums each group, and ordering by occurred_at puts the earlier day
            // first.
            Cursor days = resolver.query(DbContentProvider.URI_DATA_BY_DATE,
                    new String[]{"Sum(quantity_in_bytes) AS daily_units"}, null, null, "occurred_at");
            days.moveToFirst();
            // The first day is 100 + 50 from ids 11 and 12; the second day holds only the
            // replacing value 8, not 7 + 8.
            assertEquals(150, days.getLong(0));
            days.moveToNext();
            assertEquals(8, days.getLong(0));
            assertEquals(2, days.getCount());
            days.close();
        } finally {
            TimeZone.setDefault(zone);
        }
        // An OR in an item's selection stays inside that item; no selection deletes every row.
        ContentValues mode = new ContentValues();
        mode.put("mode", "3g");
        String either = "mode = ? OR mode = ?";
        // Both OR branches would match other rows too, so a count of 1 shows the id filter wraps
        // the whole selection.
        assertEquals(1, resolver.update(item(DbContentProvider.URI_DATA, 12), mode, either, new String[]{"3g", "lte"}));
        assertEquals(1, resolver.delete(item(DbContentProvider.URI_DATA, 12), either, new String[]{"3g", "lte"}));
        // After row 12 is deleted, rows 11 and 13 remain.
        assertEquals(2, resolver.delete(DbContentProvider.URI_DATA, null, null));

        Alert alert = new Alert(Alert.KEY_SMS);
        alert.account = HOME;
        // The id for the item path is taken from the last segment of the URI the insert returns.
        Uri stored = AlertsManager.dbInsertAlert(app, alert);
        assertEquals(1, count(item(DbContentProvider.URI_ALERTS, Long.parseLong(stored.getLastPathSegment()))));
        ContentValues change = new ContentValues();
        change.put("trigger", 9);
        assertEquals(1, resolver.update(stored, change, null, null));
        assertEquals(1, resolver.delete(stored, null, null));
        assertEquals(0, count(DbContentProvider.URI_ALERTS));

        Plan plan = new Plan(5101, "Basic");
        plan.accountId = HOME;
        plan.updated = "now";
        Plan.dbInsertPlan(app, plan);
        // The plan item path is keyed by the plan id given to the constructor, 5101, so id 1 finds
        // nothing.
        assertEquals(1, count(item(DbContentProvider.URI_PLAN, 5101)));
        assertEquals(0, count(item(DbContentProvider.URI_PLAN, 1)));

        ContentValues stamp = new ContentValues();
        stamp.put("account_id", HOME);
        stamp.put("history_type", "phone_calls");
        stamp.put("cycle_end", "2026-12-31T00:00:00Z");
        stamp.put("last_update", "a");
        // The second insert changes only last_update and keeps the account, history type and cycle
        // end, yet one row remains, so it replaces rather than adds.
        resolver.insert(DbContentProvider.URI_SYS_HIST, stamp);
        stamp.put("last_update", "b");
        resolver.insert(DbContentProvider.URI_SYS_HIST, stamp);
        assertEquals(1, count(DbContentProvider.URI_SYS_HIST));

        // The authority is the provider's own, but "nothing" is not one of its paths.
        Uri unknown = Uri.parse("content://com.obvebex.rpdashboard.provider/nothing");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("unknown path answered");
        } catch (IllegalArgumentException expected) {
            // as the provider says
        }
    }
}
