/*
 * Schedules or cancels the two repeating wake-up alarms that broadcast to SyncReceiver, one for
 * the user sync and one for the account sync, based on the action of the starting intent.
 * Scheduling needs authorization and a positive pref_sync_frequency; when either is missing it
 * falls through to cancelling. Both paths also switch the BootReceiver component and write
 * app_sync_enabled, the flag SyncReceiver checks before doing any work. All work runs
 * synchronously in onStartCommand, and the service then stops itself.
 */
package com.obvebex.rpdashboard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class SyncScheduler extends Service {
    static final String ACTION_UPDATE_SYNCS = "com.obvebex.rpdashboard.syncscheduler.action.UPDATE_SYNCS";
    static final String ACTION_CANCEL_SYNCS = "com.obvebex.rpdashboard.syncscheduler.action.CANCEL_SYNCS";

    /**
     * Separate request codes keep the user and account PendingIntents apart. cancelAlarms must
     * rebuild them with the same code, action and target so they match the scheduled ones.
     */
    static final int REQUEST_SYNC_USER = 900;
    static final int REQUEST_SYNC_ACCOUNT = 901;

    private String action;


    public SyncScheduler() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action other than the two below does nothing except stop the service.
        this.action = intent.getAction();

        switch (this.action){
            case ACTION_UPDATE_SYNCS:
                updateAlarms();
                break;
            case ACTION_CANCEL_SYNCS:
                cancelAlarms();
                break;
        }

        stopSelf();

        // Asks the system to redeliver the intent if the process is killed while this start is
        // still pending.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateAlarms(){
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!prefs.getBoolean("app_authorized", false)) {
            cancelAlarms();
        } else {
            // The preference is stored as a string, and zero, a negative value or a missing key
            // means sync is off.
            long prefFrequency = Long.valueOf(prefs.getString("pref_sync_frequency", "0"));
            if (prefFrequency <= 0) {
                cancelAlarms();
            } else {
                long syncInterval;
                // 999 is a special value meaning one minute; otherwise the value is in hours
                if (prefFrequency == 999) {
                    syncInterval = 1000 * 60;
                } else {
                    // Hours become milliseconds here: a value of 6 gives 60 * 6 * 60 * 1000 =
                    // 21,600,000 ms.
                    syncInterval = 60 * prefFrequency * 60 * 1000;
                }
                // With no recorded last run the default is the current time, so the first alarm
                // waits a full interval.
                long lastSyncUTC = prefs.getLong("app_sync_last_run", System.currentTimeMillis());
                long sinceLastSync = System.currentTimeMillis() - lastSyncUTC;
                // For example, a 6-hour interval with the last run 2 hours ago gives a 4-hour
                // delay, and a last run more than 6 hours ago fires at once.
                long delay = sinceLastSync > syncInterval ? 0 : syncInterval - sinceLastSync;
                // The delay is added to elapsed realtime because ELAPSED_REALTIME_WAKEUP alarms
                // count from boot, unlike the wall-clock times used to compute the delay.
                long startTrigger = SystemClock.elapsedRealtime() + delay;

                Intent intentUser = new Intent(this, SyncReceiver.class);
                intentUser.setAction(SyncReceiver.ACTION_SYNC_RP_USER);
                PendingIntent pIntentUser = PendingIntent.getBroadcast(
                        this,
                        REQUEST_SYNC_USER,
                        intentUser,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Inexact repeating lets the system batch wake-ups, so firings may drift from
                // startTrigger and the interval.
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        startTrigger, syncInterval, pIntentUser);

                Intent intentAcct = new Intent(this, SyncReceiver.class);
                intentAcct.setAction(SyncReceiver.ACTION_SYNC_RP_ACCOUNTS);
                PendingIntent pIntentAcct = PendingIntent.getBroadcast(
                        this,
                        REQUEST_SYNC_ACCOUNT,
                        intentAcct,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        startTrigger, syncInterval, pIntentAcct);

                // BootReceiver is enabled only while alarms are scheduled, and cancelAlarms
                // disables it again.
                ComponentName receiver = new ComponentName(this, BootReceiver.class);
                PackageManager pm = getPackageManager();

                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

                prefs.edit().putBoolean("app_sync_enabled",true).commit();
            }
        }
    }

    /**
     * Clears both alarms, disables BootReceiver and records sync as off. updateAlarms also calls
     * it whenever a scheduling check fails.
     */
    private void cancelAlarms(){
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent userIntent = new Intent(this, SyncReceiver.class);
        userIntent.setAction(SyncReceiver.ACTION_SYNC_RP_USER);
        PendingIntent pUserIntent = PendingIntent.getBroadcast(this, REQUEST_SYNC_USER,
                userIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        alarmMgr.cancel(pUserIntent);
        // Cancelling the PendingIntent as well removes it from the system, not just its alarm.
        pUserIntent.cancel();

        Intent accountIntent = new Intent(this, SyncReceiver.class);
        accountIntent.setAction(SyncReceiver.ACTION_SYNC_RP_ACCOUNTS);
        PendingIntent pAccountIntent = PendingIntent.getBroadcast(this, REQUEST_SYNC_ACCOUNT,
                accountIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        alarmMgr.cancel(pAccountIntent);
        pAccountIntent.cancel();

        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("app_sync_enabled",false).commit();
    }
}
