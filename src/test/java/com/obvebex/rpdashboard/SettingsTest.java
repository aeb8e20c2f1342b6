/*
 * Checks what the settings screen does to the rest of the app. One test runs in order. With Wi-Fi
 * only chosen on a mobile connection, an account fetch is refused with a toast and starts no
 * service. A sync frequency of 6 reschedules the sync alarm every six hours once settings return
 * to main. Reset finishes settings with RESULT_RESET; when main handles that result it clears
 * authorization, the user file and alarms, and starts main again. The other test, with no one
 * signed in, checks that developer entries are absent and that show-inactive is checked.
 */
package com.obvebex.rpdashboard;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @Test
    public void networkFrequencyAndReset() throws Exception {
        MainActivity main = signedInMain();
        Alert alert = new Alert(Alert.KEY_DATA);
        alert.account = HOME;
        alert.status = Alert.STATUS_ACTIVE;
        AlertsManager.dbInsertAlert(app, alert);

        SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        ListPreference network = (ListPreference) settings.findPreference("pref_data_network");
        ListPreference frequency = (ListPreference) settings.findPreference("pref_sync_frequency");
        // Developer entries are for testers only; the sample user is one.
        assertNotNull(settings.findPreference("app_dev_mode"));

        // Wi-Fi only: on mobile data nothing is fetched.
        network.setValue(app.getString(R.string.pref_opt_wifi_only));
        // The active network is reported as a connected mobile connection, not Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main.restGetAccount(HOME);
        assertEquals("WiFi not connected", ShadowToast.getTextOfLatestToast());
        // No service was queued, so the refusal happens before any request is made.
        assertNull(shadowOf(app).peekNextStartedService());

        // A sync frequency reschedules the sync when the settings close.
        frequency.setValue("6");
        // The result code here is CANCELED, yet main still applies the new frequency when it
        // handles the settings request.
        main.onActivityResult(DrawerActivity.REQUEST_SETTINGS, Activity.RESULT_CANCELED, null);
        runServices();
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        // Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
        assertEquals(6 * 60 * 60 * 1000L, shadowOf(alarms).getScheduledAlarms().get(0).interval);

        // Reset: the settings answer 321, and the app is wiped and started again.
        Preference reset = settings.findPreference("pref_reset");
        // The click listener is called directly instead of tapping the preference.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.RESULT_RESET, shadowOf(settings).getResultCode());
        main.onActivityResult(DrawerActivity.REQUEST_SETTINGS, SettingsActivity.RESULT_RESET, null);
        runServices();
        assertFalse(prefs.getBoolean("app_authorized", false));
        assertFalse(app.getFileStreamPath(Constants.REST_JSON_USER).exists());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(MainActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void developerEntriesAreHiddenFromOtherUsers() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertNull(settings.findPreference("app_dev_mode"));
        assertNull(settings.findPreference("dev_allow_parse_tests"));
        assertTrue(((android.preference.CheckBoxPreference) settings.findPreference("pref_show_inactive")).isChecked());
    }
}
