/*
 * Builds the preference screen from three XML resources, removes two developer entries from the
 * misc category unless the dev_mode_allowed preference is true, and turns a tap on the reset entry
 * into an activity result. All three resources must be added before the entries are looked up by
 * key.
 */
package com.obvebex.rpdashboard;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

/**
 * The app's preferences. The developer entries are shown only to testers ("dev_mode_allowed").
 * The reset entry closes the screen with result 321, on which MainActivity wipes the app.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * A caller that started this screen for a result can tell this code apart from RESULT_OK (-1)
     * and RESULT_CANCELED (0).
     */
    static final int RESULT_RESET = 321;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Categories appear in the order these calls add them.
        addPreferencesFromResource(R.xml.pref_data_sync);
        addPreferencesFromResource(R.xml.pref_notifications);
        addPreferencesFromResource(R.xml.pref_misc);

        // A missing flag reads as false, so the developer entries are hidden by default.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dev_mode_allowed", false)) {
            PreferenceCategory misc = (PreferenceCategory) findPreference("pref_misc");
            misc.removePreference(findPreference("app_dev_mode"));
            misc.removePreference(findPreference("dev_allow_parse_tests"));
        }

        findPreference("pref_reset").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The result is set before finish() so that it is delivered when the
                        // activity closes.
                        setResult(RESULT_RESET);
                        finish();
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
    }
}
