/*
 * Covers background sync: scheduling alarms, the sync receiver, notifications, and the boot and
 * update receivers. Scheduling with a frequency and an active alert sets two alarms, enables the
 * boot receiver and sets app_sync_enabled. The sync broadcast holds a wake lock while services run
 * and releases it afterwards, then posts a notification for the crossed alert; a later sync in the
 * same cycle does not post it again. Boot reschedules the alarms, and a package update with
 * frequency 0 cancels them and disables the boot receiver.
 */
package com.obvebex.rpdashboard;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    private int bootReceiverState() {
        // Reports the boot receiver component's enabled state as the package manager holds it.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    private void addAlert(int key, int trigger) {
        Alert alert = new Alert(key);
        alert.account = HOME;
        alert.status = Alert.STATUS_ACTIVE;
        alert.trigger = trigger;
        AlertsManager.dbInsertAlert(app, alert);
    }

    @Test
    public void alertPastItsTriggerIsSyncedInTheBackgroundAndNotified() throws Exception {
        signIn();
        prefs.edit().putString("pref_sync_frequency", "1").putBoolean("pref_notifications", true).commit();
        // A trigger of 1 on the cell alert is low enough for the sample usage to pass it.
        addAlert(Alert.KEY_CELL, 1);

        new AlertsManager().scheduleAutoSync(app);
        runServices();
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        assertTrue(prefs.getBoolean("app_sync_enabled", false));

        // The account alarm goes off: a wakeful sync of each active account with active alerts.
        new SyncReceiver().onReceive(app, new Intent(app, SyncReceiver.class)
                .setAction(SyncReceiver.ACTION_SYNC_RP_ACCOUNTS));
        // The wake lock is taken inside onReceive and released only after the sync service has
        // run.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        runServices();
        assertFalse(wakeLock.isHeld());
        assertTrue(prefs.getLong("app_sync_last_run", 0) > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()
                .startsWith("555-123-0001: "));

        // With no active account, the alarm syncs nothing.
        NthUtils.writeFile(app, Constants.ACTIVE_ACCOUNTS, "");
        ranActions.clear();
        new SyncReceiver().onReceive(app, new Intent(app, SyncReceiver.class)
                .setAction(SyncReceiver.ACTION_SYNC_RP_ACCOUNTS));
        runServices();
        assertTrue(ranActions.isEmpty());
        // Rewriting the user files from the saved user JSON restores the active accounts for the
        // steps that follow.
        RpUser.saveRpUserFiles(app, NthUtils.readFile(app, Constants.REST_JSON_USER));

        // The next sync in the same cycle does not notify again.
        nm.cancelAll();
        new SyncReceiver().onReceive(app, new Intent(app, SyncReceiver.class)
                .setAction(SyncReceiver.ACTION_SYNC_RP_ACCOUNTS));
        runServices();
        assertEquals(0, shadowOf(nm).size());

        // With notifications switched off, an alert posts nothing.
        prefs.edit().putBoolean("pref_notifications", false).commit();
        // Starting the notification service directly shows that it checks the notifications
        // setting itself, not only during a sync.
        app.startService(new Intent(app, NotificationService.class)
                .setAction(NotificationService.ACTION_USAGE_ALERT));
        runServices();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bootAndUpdateRescheduleAndFrequencyZeroCancels() throws Exception {
        signIn();
        // A frequency of 999 still schedules alarms, with an interval of 60,000 ms as checked
        // below.
        prefs.edit().putString("pref_sync_frequency", "999").commit();
        addAlert(Alert.KEY_BALANCE, 5);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runServices();
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(60 * 1000, alarms().getScheduledAlarms().get(0).interval);

        // Frequency 0 then makes the package-replaced broadcast cancel every alarm and disable the
        // boot receiver.
        prefs.edit().putString("pref_sync_frequency", "0").commit();
        new PackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        runServices();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertFalse(prefs.getBoolean("app_sync_enabled", true));
    }
}
