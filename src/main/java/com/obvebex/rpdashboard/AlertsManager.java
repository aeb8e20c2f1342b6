package com.obvebex.rpdashboard;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds one account's alerts in memory and reads and writes them through the alerts content
 * provider. An account id of zero or less means no account, and queries then return no rows.
 */
public class AlertsManager {
    ArrayList<Alert> allAlerts;
    private int accountId;

    public AlertsManager() {
        // Zero counts as no account, so loadAlerts must run before any query returns rows.
        this(0);  // Invalid value
    }
    public AlertsManager(int accountId) {
        this.accountId = accountId;
        allAlerts = new ArrayList<>();
    }

    /**
     * True when at least one loaded alert reports itself active. An empty list gives false.
     */
    boolean activeAlertsExist() {
        boolean exist = false;
        for (Alert alert : allAlerts) {
            if (alert.isActive()) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    void clearAlerts(Context context) {
        allAlerts.clear();
    }
    /**
     * Replaces both the account and the list. The old list is cleared before the new one is
     * assigned, so any caller still holding it sees it empty.
     */
    void loadAlerts(Context context, int accountId) {
        this.accountId = accountId;
        allAlerts.clear();
        allAlerts = dbGetAllAlerts(context);
    }


    // ----------------------------------------------------------------------------
    // DB

    /**
     * Get all alerts for the current account.
     *
     * @return Array of Alert objects
     */
    private ArrayList<Alert> dbGetAllAlerts(Context context) {
        ArrayList<Alert> list;
        // No query is made for a missing account. Callers get an empty list, not null.
        if (accountId <= 0) {
            list = new ArrayList<>();  // Invalid account ID
        } else {
            String[] columns = DbSchema.getColumnNames(DbSchema.Alerts.COLUMN_LIST);
            String where = "account_id = ?";
            String[] whereList = { String.valueOf(accountId) };
            Cursor c = context.getContentResolver().query(DbContentProvider.URI_ALERTS, columns, where, whereList, null);
            list = cursorToAlertList(c);
        }
        return list;
    }

    /**
     * Get all alerts for the specified key.
     *
     * @param key The key to search for
     *
     * @return Array of Alert objects
     */
    private ArrayList<Alert> dbGetAlertsForKey(Context context, int key) {
        // Unlike dbGetAllAlerts, this returns null rather than an empty list when no account is
        // set.
        ArrayList<Alert> list = null;
        if (accountId > 0) {
            String[] columns = DbSchema.getColumnNames(DbSchema.Alerts.COLUMN_LIST);
            String where = "account_id = ? AND key = ?";
            String[] whereList = { String.valueOf(accountId), String.valueOf(key) };
            Cursor c = context.getContentResolver().query(DbContentProvider.URI_ALERTS, columns, where, whereList, null);
            list = cursorToAlertList(c);
        }
        return list;
    }

    /**
     * Get the Alert list from the cursor
     *
     * @param c Cursor from database
     *
     * @return Alert list
     */
    private ArrayList<Alert> cursorToAlertList(Cursor c) {
        // An empty cursor yields an empty list. The cursor is closed on both paths, so callers
        // must not reuse it.
        ArrayList<Alert> result = new ArrayList<>();
        if (c.getCount() <= 0) {
            c.close();
        } else {
            // The cursor moves to the first row before the do/while, so that row is read before
            // moveToNext advances.
            c.moveToFirst();
            do {
                Alert alert = new Alert();
                // Columns are looked up by name, so these names must match the projection DbSchema
                // supplies.
                alert.setKeyType(c.getInt(c.getColumnIndex(DbSchema.Alerts.COLUMN_KEY)));
                alert.id = c.getInt(c.getColumnIndex(DbSchema.Alerts._ID));
                alert.account = c.getInt(c.getColumnIndex(DbSchema.Alerts.COLUMN_ACCOUNT_ID));
                alert.status = c.getInt(c.getColumnIndex(DbSchema.Alerts.COLUMN_STATUS));
                alert.trigger = c.getInt(c.getColumnIndex(DbSchema.Alerts.COLUMN_TRIGGER));
                alert.lastNotification = c.getLong(c.getColumnIndex(DbSchema.Alerts.COLUMN_LAST_NOTIFICATION));
                result.add(alert);
            } while (c.moveToNext());
            c.close();
        }
        return result;
    }


    /**
     * Insert a new alert into the database
     *
     * @param alert The alert to insert
     */
    protected static Uri dbInsertAlert(Context context, Alert alert) {
        Uri uri;
        // Only account 0 is rejected. Nothing is written, and null is returned in place of the
        // provider URI.
        if (alert.account == 0) {
            uri = null;  // Cannot insert a new alert for an invalid account
        } else {
            ContentValues cv = new ContentValues();
            cv.put(DbSchema.Alerts.COLUMN_ACCOUNT_ID, alert.account);
            cv.put(DbSchema.Alerts.COLUMN_STATUS, alert.status);
            cv.put(DbSchema.Alerts.COLUMN_KEY, alert.key);
            cv.put(DbSchema.Alerts.COLUMN_TRIGGER, alert.trigger);
            cv.put(DbSchema.Alerts.COLUMN_LAST_NOTIFICATION, alert.lastNotification);
            uri = context.getContentResolver().insert(DbContentProvider.URI_ALERTS, cv);
        }
        return uri;
    }

    /**
     * Update an existing alert in the database
     *
     * @param alert The alert to update
     *
     * @return true if updated successfully; false otherwise
     */
    protected static boolean dbUpdateAlert(Context context, Alert alert) {
        boolean rowUpdated = false;
        // Both the row id and the account must be set. The row is addressed by appending the id to
        // the alerts URI, and every column is rewritten from the alert.
        if (alert.id != 0 && alert.account != 0) {
            Uri updateUri = Uri.parse(DbContentProvider.URI_ALERTS + "/" + alert.id);
            ContentValues cv = new ContentValues();
            cv.put(DbSchema.Alerts.COLUMN_ACCOUNT_ID, alert.account);
            cv.put(DbSchema.Alerts.COLUMN_STATUS, alert.status);
            cv.put(DbSchema.Alerts.COLUMN_KEY, alert.key);
            cv.put(DbSchema.Alerts.COLUMN_TRIGGER, alert.trigger);
            cv.put(DbSchema.Alerts.COLUMN_LAST_NOTIFICATION, alert.lastNotification);
            int ret = context.getContentResolver().update(updateUri, cv, null, null);
            // Stays false when no row matched the id, as well as when the guard above skips the
            // update.
            if (ret > 0) {
                rowUpdated = true;
            }
        }
        return rowUpdated;
    }

    /**
     * Delete an alert from the database
     *
     * @param alert   The alert to delete
     *
     * @return true if deleted successfully; false otherwise
     */
    protected static boolean dbDeleteAlert(Context context, Alert alert) {
        boolean rowDeleted = false;
        // Id 0 means the alert was never stored, so no delete is sent.
        if (alert.id != 0) {
            Uri deleteUri = Uri.parse(DbContentProvider.URI_ALERTS + "/" + alert.id);
            if (context.getContentResolver().delete(deleteUri, null, null) > 0) {
                rowDeleted = true;
            }
        }
        return rowDeleted;
    }
    
    private boolean activeAlertsDetected(Context context) {
        boolean alertsFound = false;
        // Each line of the active accounts file is expected to start with an account id before the
        // first comma, e.g. "12,..." gives 12.
        String accounts = NthUtils.readFile(context, Constants.ACTIVE_ACCOUNTS);
        String[] accountList = accounts.split("\n");
        for (int i = 0; i < accountList.length; i++) {
            String[] values = accountList[i].split(",");
            int id = 0;
            // A first field that is not a number leaves id at 0. That loads an empty list, so the
            // line never counts as active.
            try {
                id = Integer.valueOf(values[0]);
            } catch (NumberFormatException ex) {
                ;
            }
            AlertsManager tempMgr = new AlertsManager();
            tempMgr.loadAlerts(context, id);
            // Stops at the first account with an active alert, so later accounts are not loaded.
            if (tempMgr.activeAlertsExist()) {
                alertsFound = true;
                break;
            }
        }
        return alertsFound;
    }

    // ----------------------------------------------------------------------------
    // Background alert-checking routines

    // Enable background checking, e.g., periodic syncs
    void scheduleAutoSync(Context context) {
        // Syncs start only when some account has an active alert. This method never cancels them
        // when none are left.
        if (activeAlertsDetected(context)) {
            Intent intent = new Intent(context, SyncScheduler.class);
            intent.setAction(SyncScheduler.ACTION_UPDATE_SYNCS);
            context.startService(intent);
        }
    }

    // Disable background checking
    void cancelAutoSync(Context context) {
        Intent intent = new Intent(context, SyncScheduler.class);
        intent.setAction(SyncScheduler.ACTION_CANCEL_SYNCS);
        context.startService(intent);
    }


    /**
     * Run through any loaded AlertS for this phone number.
     * Check them to see if they should fire, and if so, fire them.
     *
     * @param account A valid RpAccount expected
     */
    protected void processAlerts(Context context, RpAccount account) {
        // Nothing runs until the app_authorized preference is set.
        if (getAppAuthorized(context)) {
            // This also sets accountId, which the notification intent below sends as its account
            // extra.
            loadAlerts(context, account.getId());
            if (allAlerts != null && allAlerts.size() > 0) {
                for (Alert alert : allAlerts) {
                    // Only active alerts are checked.
                    if (alert.status == Alert.STATUS_ACTIVE) {
                        // Alert is active, so do something about it
                        Plan plan = account.getPlan();
                        long valueA = 0;
                        long valueB = 0;
                        String message = "";
                        switch (alert.key) {
                            case Alert.KEY_CELL:
                                // This key fires when the total of combined minutes
                                // exceeds the specified trigger amount.
                                valueA += plan.getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_VOICE);
                                // Cellular minutes are all minutes less WiFi minutes, e.g. 300
                                // total and 40 WiFi give 260.
                                valueA -= plan.getUsageAmount(Allotment.TYPE_WIFI, RpSub.FIELD_VOICE);
                                valueB = alert.trigger;
                                message = valueA + " " + Plan.CELL_DESC.toLowerCase() + " used";
                                break;

                            case Alert.KEY_WIFI:
                                // This key fires when the minutes used over WIFI
                                // exceeds the specified trigger amount.
                                valueA += plan.getUsageAmount(Allotment.TYPE_WIFI, RpSub.FIELD_VOICE);
                                valueB = alert.trigger;
                                message = valueA + " " + Plan.WIFI_DESC + " used";
                                break;

                            case Alert.KEY_SMS:
                                // This key fires when the total number of sms
                                // exceeds the specified trigger count.
                                valueA += plan.getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_SMS);
                                valueB = alert.trigger;
                                message = valueA + " " + Allotment.TYPE_SMS.toUpperCase() + " used";
                                break;

                            case Alert.KEY_MMS:
                                // This key fires when the total number of mms
                                // exceeds the specified trigger count.
                                valueA += plan.getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_MMS);
                                valueB = alert.trigger;
                                message = valueA + " " + Allotment.TYPE_MMS.toUpperCase() + " used";
                                break;

                            case Alert.KEY_DATA:
                                // This key fires when the total amount of data used
                                // exceeds the specified trigger amount (in megabytes).
                                valueA += (int) Math.ceil(plan.getDataUsage());
                                valueB = alert.trigger;
                                message = valueA + " " + Allotment.TYPE_MB.toUpperCase() + " used";
                                break;

                            case Alert.KEY_BALANCE:
                                // This key fires when the remaining balance drops below
                                // the specified trigger amount. To deal with rounding errors
                                // of a double value, balance is taken to 2 decimal places
                                // and converted to an integer. Thus, $5.50 is 550.
                                valueA = alert.trigger * 100 + 1;  // add one (1) cent to avoid rounding error
                                valueB = (int) (account.getBalance() * 100);
                                message = "Balance is $" + NthUtils.truncateTwoDecimalPlaces(account.getBalance());
                                break;

                            case Alert.KEY_RENEW:
                                // This key fires when the renewal date minus today's date equals
                                // the specified trigger amount. The time values are truncated so there
                                // are actually at most 24 hours remaining when the alert fires.
                                // Example: trigger is 10, and ideal fire time is 10 days + 24 hours
                                // from now. Because the time is truncated, the alert will actually
                                // fire when 10 days + 1 hour to 11 days are remaining.
                                valueA = alert.trigger + 1;  // add one (1) day to avoid rounding error
                                Calendar afterDate = NthUtils.toCalendar(plan.getPlanEndDate());
                                Calendar today = Calendar.getInstance();
                                valueB = NthUtils.daysBetween(today, afterDate);
                                message = "Renews in " + valueB + " days";
                                break;
                            // Unknown keys leave both values at 0, so they never fire.
                            default:
                                valueA = 0;
                                valueB = 0;
                                break;
                        }
                        // If the calculated value is greater than the trigger value,
                        // activate the alert (send a notification to the user).
                        if (valueA > valueB) {
                            String title = context.getString(R.string.notify_usage_title);
                            String description = NthUtils.formatPhoneNumber(account.phoneNumber) + ": " + message;
                            Calendar lastNotificationDate = Calendar.getInstance();
                            lastNotificationDate.setTimeInMillis(alert.lastNotification);
                            // Get the date of the latest billing cycle, and compare with last
                            // notification date. If the last notification is before this
                            // date, this is a newer cycle, and the alert should be fired.
                            // For a balance alert, send notification every cycle where the
                            // balance is below the trigger.
                            String lastBillDate = account.plan.subscriptions.get(0).getStartDate();
                            Calendar latestBill = NthUtils.toCalendar(lastBillDate);
                            if (lastNotificationDate.before(latestBill)) {
                                Intent intent = new Intent(context, NotificationService.class);
                                intent.setAction(NotificationService.ACTION_USAGE_ALERT);
                                intent.putExtra(NotificationService.EXTRA_NOTIFY_ID, (int) alert.id);
                                intent.putExtra(NotificationService.EXTRA_ACCOUNT_ID, accountId);
                                intent.putExtra(NotificationService.EXTRA_TITLE, title);
                                intent.putExtra(NotificationService.EXTRA_MESSAGE, description);
                                context.startService(intent);
                                // The notification time is stored after sending. If the update
                                // does not reach the database, the next run notifies again within
                                // the same cycle.
                                alert.updateNotificationTime();
                                dbUpdateAlert(context, alert);
                            }
                        }
                    }
                }
            }
        }
    }


    private static boolean getAppAuthorized(Context context) {
        // Defaults to false when the preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_authorized", false);
    }
}
