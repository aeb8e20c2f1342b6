package com.obvebex.rpdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reschedules the background sync after the device boots. SyncScheduler enables this receiver
 * only while sync alarms are set.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlertsManager().scheduleAutoSync(context);
        }
    }
}
