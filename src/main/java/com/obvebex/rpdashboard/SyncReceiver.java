/*
 * Runs when a sync alarm fires, but only while the app is authorized, sync is enabled and the
 * stored init version is at least 200. Then it starts RestClientService in the background under a
 * wake lock. The account action reads the active-accounts file, which holds one "id,name" line per
 * account, and asks for a sync only for accounts whose loaded alerts include an active one. The
 * user action asks for a fetch of all users.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SyncReceiver extends WakefulBroadcastReceiver {
    static final String ACTION_SYNC_RP_ACCOUNTS = "com.obvebex.rpdashboard.syncreceiver.action.SYNC_RP_ACCOUNTS";
    static final String ACTION_SYNC_RP_USER = "com.obvebex.rpdashboard.syncreceiver.action.SYNC_RP_USER";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All three checks must pass or the broadcast is ignored. SyncScheduler writes
        // app_sync_enabled when it schedules or cancels alarms, and a missing init version
        // defaults to 9999, which passes the 200 check.
        if(prefs.getBoolean("app_authorized", false) &&
                prefs.getBoolean("app_sync_enabled", false) &&
                prefs.getInt("app_init_version", 9999) >= 200) {
            if (intent.getAction().equals(ACTION_SYNC_RP_ACCOUNTS)) {
                String[] accountList = NthUtils.readFile(context, Constants.ACTIVE_ACCOUNTS).split("\n");

                for (int i = 0; i < accountList.length; i++) {
                    // An empty file splits into one empty line, which names no account.
                    if (accountList[i].isEmpty()) continue;
                    // Each line holds an id and then a name, so "12,Main" gives id 12 and name
                    // Main; any text after a second comma is dropped.
                    String[] parts = accountList[i].split(",");
                    int id = Integer.valueOf(parts[0]);
                    String name = parts[1];
                    RpAccount account = new RpAccount(id, name);
                    AlertsManager alertsMgr = account.getAlertsManager();
                    alertsMgr.loadAlerts(context, account.getId());
                    if (alertsMgr.activeAlertsExist()) {
                        Intent sync = RestClientService.buildSyncIntent(context, id);
                        sync.putExtra(RestClientService.EXTRA_BACKGROUND, true);
                        // startWakefulService keeps the device awake until the started service
                        // completes the wakeful intent.
                        startWakefulService(context, sync);
                    }
                }
            } else if (intent.getAction().equals(ACTION_SYNC_RP_USER)) {
                Intent sync = RestClientService.buildGetAllUsersIntent(context);
                sync.putExtra(RestClientService.EXTRA_BACKGROUND, true);
                startWakefulService(context, sync);
            }
        }
    }
}
