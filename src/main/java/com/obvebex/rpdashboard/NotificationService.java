package com.obvebex.rpdashboard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

/**
 * Work with notifications
 */
public class NotificationService extends Service {
    // Public Class Constants
    static final String ACTION_GENERAL_NOTIFCATION =
            "com.obvebex.rpdashboard.restclientservice.action.GENERAL_NOTIFCATION";
    /**
     * Actions are matched with equals(). Any other action, including null, takes the default
     * branch.
     */
    static final String ACTION_USAGE_ALERT =
            "com.obvebex.rpdashboard.restclientservice.action.USAGE_ALERT";

    static final String DEFAULT_MESSAGE = "Touch to view RingPlus usage.";
    static final String EXTRA_ACCOUNT_ID = "com.obvebex.rpdashboard.notificationservice.extra.ACCOUNT_ID";
    static final String EXTRA_MESSAGE = "com.obvebex.rpdashboard.notificationservice.extra.MESSAGE";
    static final String EXTRA_NOTIFY_ID = "com.obvebex.rpdashboard.notificationservice.extra.NOTIFY_ID";
    static final String EXTRA_TITLE = "com.obvebex.rpdashboard.notificationservice.extra.TITLE";

    static final int ID_GENERAL = 0;
    /**
     * notifyId is base plus the NOTIFY_ID extra, so offset 3 gives 3 for general and 103 for a
     * usage alert. General offsets must stay below 100 to keep the two ranges apart.
     */
    static final int ID_USAGE_ALERT = 100;

    // Private Class Data
    private String action;
    private String notifyMessage;
    private int notifyId;
    private int accountId;
    private String notifyTicker;
    private String notifyTitle;


    /**
     * Method: onStartCommand()
     * Prepares the notification from the intent, shows it and closes the service.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        action = intent.getAction();
        accountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0);
        notifyMessage = intent.getStringExtra(EXTRA_MESSAGE);
        // A missing message falls back to DEFAULT_MESSAGE. The title can still be null for the two
        // named actions.
        notifyMessage = (notifyMessage == null) ? DEFAULT_MESSAGE : notifyMessage;

        if (ACTION_GENERAL_NOTIFCATION.equals(action)) {
            notifyTicker = getString(R.string.notify_general_ticker);
            notifyTitle = intent.getStringExtra(EXTRA_TITLE);
            notifyId = ID_GENERAL + intent.getIntExtra(EXTRA_NOTIFY_ID, 0);

        } else if (ACTION_USAGE_ALERT.equals(action)) {
            notifyTicker = getString(R.string.notify_usage_ticker);
            notifyTitle = intent.getStringExtra(EXTRA_TITLE);
            notifyId = ID_USAGE_ALERT + intent.getIntExtra(EXTRA_NOTIFY_ID, 0);

        } else {
            notifyTicker = getString(R.string.notify_general_ticker);
            notifyTitle = getString(R.string.notify_general_title);
            // Shares ID_GENERAL with a general notification of offset 0 and replaces it.
            notifyId = ID_GENERAL;
        }

        // Finish notification and close the service
        showNotification(this);
        // The notification is posted synchronously before stopSelf(), so stopping here loses
        // nothing.
        stopSelf();

        return START_STICKY;
    }

    /**
     * Method: onBind()
     * Empty placeholder to meet the super class contract.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Method: showNotification()
     * Based on user settings builds and displays a notification
     * Parameter: context Used by the NotificationBuilder
     */
    public void showNotification(Context context) {
        // Check if the user has allowed notifications
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Notifications stay off until the user enables this preference.
        if ( prefs.getBoolean("pref_notifications", false) ) {

            // Create the notification builder
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // Create an intent so tapping on the notification opens the MainActivity showing
            // the account
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(action);
            intent.putExtra("notifyId", notifyId);
            // The request code is the notifyId, so each notification keeps its own action and
            // notifyId; FLAG_UPDATE_CURRENT refreshes one posted again under the same id.
            final PendingIntent pIntent = PendingIntent.getActivity(context,
                    notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create a stack builder back up
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            // Build the notification view
            builder.setSmallIcon(R.drawable.ic_stat_notification)
                    .setColor(ContextCompat.getColor(context, R.color.orange))
                    .setTicker(notifyTicker)
                    .setContentTitle(notifyTitle)
                    .setContentText(notifyMessage)
                    .setContentIntent(pIntent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            // Get the latest account data
            final RpAccount account = new RpAccount(accountId, "");
            account.populateData(context);

            // Default sound and vibrate flags are collected and set together
            int defaults = 0;

            // Get ringtone user setting and set in the builder
            final String customRinger =
                    prefs.getString("pref_notification_ringtone", "nada");
            // "nada" marks that no ringtone was chosen, so the system default sound is used.
            if ( customRinger.equals("nada") ) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                builder.setSound(Uri.parse(customRinger));
            }

            // Get the vibrate user setting and set in the builder
            final boolean vibrateOn = prefs.getBoolean("pref_notification_vibrate", true);
            if (vibrateOn) {
                defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                // A one-element pattern holds only the initial delay, so the device does not
                // vibrate.
                final long[] notifyVibrateOff = {0};
                builder.setVibrate(notifyVibrateOff);
            }
            // Only flags for settings left unset are added, so these defaults never override the
            // explicit sound or vibrate pattern.
            builder.setDefaults(defaults);

            // Display the notification
            final NotificationManager notifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting with an ID already shown replaces that notification instead of adding
            // another.
            notifyManager.notify(notifyId, builder.build());
        }
    }
}
