/*
 * Reschedules auto-sync through a new AlertsManager; on SDK levels above Honeycomb every delivery
 * does this, otherwise only intents whose data names this app's own package.
 */
package com.obvebex.rpdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PackageUpdateReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ||
                context.getPackageName().equals(intent.getData().getSchemeSpecificPart()))
        {
        	AlertsManager am = new AlertsManager();
            am.scheduleAutoSync(context);
        }
    }

}
