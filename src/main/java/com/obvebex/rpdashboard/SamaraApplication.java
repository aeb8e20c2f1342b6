/*
 * Starts Parse when the app launches and keeps two config JSON files current by downloading newer
 * copies from the Parse "ConfigFiles" class. Each refresh checks the network and takes the local
 * last-updated date from preferences, or failing that from the file itself. It then asks in the
 * background for a row with that name updated later. A hit overwrites the file and records the
 * row's updatedAt in preferences as the bound for the next check. The class also sends
 * subscription names to a Parse cloud function and offers network and toast helpers that honor a
 * Wi-Fi-only preference.
 */
package com.obvebex.rpdashboard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SamaraApplication extends Application {
    static final String TAG = "ParseApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // init must run first, because the refresh below queries Parse.
        init();

        silentRefreshConfigFiles();
    }

    protected void init() {
        // The Parse SDK requires the local datastore to be enabled before initialize is called.
        Parse.enableLocalDatastore(this);
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");
    }

    /**
     * Both requests run in the background and are not awaited, so onCreate returns before either
     * finishes.
     */
    void silentRefreshConfigFiles() {
        //refresh Plans.json and SubNames.json but don't show any error toast
        refreshConfigFileSilent(Constants.PLANS_FILE);
        refreshConfigFileSilent(Constants.SUB_NAMES_FILE);
    }

    void refreshConfigFileSilent(final String filename) {
        refreshConfigFile(filename, false);
    }

    void refreshConfigFile(final String filename) {
        refreshConfigFile(filename, true);
    }

    private void refreshConfigFile(final String filename, final boolean toastFeedback) {
        // The toast variant tells the user why no request was made, while the silent one only
        // returns false. With no usable network nothing is queried and no callback runs.
        if (toastFeedback ? networkConnectedShowToast() : networkConnected()) {
            //get last updated date, default it to the updated date of the local json file
            Date dateLocal = getLastUpdated(filename);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("ConfigFiles");
            // Only rows strictly newer than the local date match, and only the first such row is
            // fetched.
            query.whereEqualTo("name", filename).whereGreaterThan("updatedAt", dateLocal);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // A null object with "not found" means no newer row. With feedback on, this is
                    // reported as up to date, and any other error as a failed refresh.
                    if (object == null) {
                        // A null object with no exception is also treated as up to date.
                        boolean upToDate = (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND);
                        if (toastFeedback) showToast(filename + (upToDate ? " already up to date" : " could not be refreshed"));
                    } else {
                        ParseFile file = object.getParseFile("file");
                        // A row without a file is skipped with no toast and no preference change.
                        if (file != null) {
                            try {
                                // getData blocks until the bytes arrive, and new String decodes
                                // them with the platform default charset. The row's own updatedAt
                                // is then stored, so the next query matches only rows changed
                                // after this one.
                                String contents = new String(file.getData());
                                //OK FOR NOW, but if Parse upgrades SDK use file.getDataInBackground()
                                saveUpdatedFile(contents, filename, object.getUpdatedAt());
                                if (toastFeedback) showToast(filename + " has been updated");
                            } catch (ParseException pe) {
                                // On failure the file and preference are left unchanged, so the
                                // next refresh asks again from the old date.
                                Log.e(TAG, "Error loading Parse file: " + filename);
                                pe.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The preference key chosen here must match the one saveUpdatedFile writes. A stored value
     * wins over the date inside the file.
     */
    private Date getLastUpdated(String fileName) {
        String prefKey = "parse_config_updated_key";
        switch (fileName) {
            case Constants.PLANS_FILE:       prefKey = "parse_plans_updated";       break;
            case Constants.SUB_NAMES_FILE:   prefKey = "parse_sub_names_updated";   break;
        }

        //check shared preferences for last updated date
        String lastUpdateLocal = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(prefKey, "");

        //if there's nothing in shared prefs, get the last updated date from the local json file
        if (lastUpdateLocal.isEmpty()) {
            // A file name other than these two matches no case, so the text stays empty when no
            // preference exists.
            int filenameInt = -1;
            switch (fileName) {
                case Constants.PLANS_FILE:     filenameInt = 0; break;
                case Constants.SUB_NAMES_FILE: filenameInt = 1; break;
            }

            switch (filenameInt) {
                case 0: lastUpdateLocal = Plan.getJsonLastUpdated(this);
                    break;
                case 1: lastUpdateLocal = SubName.getJsonLastUpdated(this);
                    break;
            }
        }

        //set data variables for comparison with update file
        Date dateLocal = NthUtils.toDateFromIso8601Millis(lastUpdateLocal);
        return dateLocal;
    }

    /**
     * Overwrites the local file, then records the remote date as ISO 8601 text for getLastUpdated
     * to read back.
     */
    private void saveUpdatedFile(String fileContents, String fileName, Date lastUpdated) {
        //override the local file with the newly downloaded Parse data
        NthUtils.writeFile(this, fileName, fileContents);

        //format the remote last-updated date as an ISO 8601 string
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastUpdated);
        String lastUpdateRemote = NthUtils.toIso8601Millis(calendar);

        //store the remote last-updated into sharedPrefs
        String prefKey = "parse_config_updated_key";
        // This is the same key mapping as in getLastUpdated. The two must stay in step, or the
        // stored date is never read back.
        switch (fileName) {
            case Constants.PLANS_FILE:       prefKey = "parse_plans_updated";       break;
            case Constants.SUB_NAMES_FILE:   prefKey = "parse_sub_names_updated";   break;
        }
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(prefKey, lastUpdateRemote);
        editor.commit();
    }

    private static final String PARSE_SUBMIT_NAME = "submitSubName";
    /**
     * Sends only when testBlocker is false and a usable network exists, with no toast. The call
     * has no callback, so its result and any error go unobserved.
     */
    void submitSubscriptionName(String longName) {
        if (!testBlocker() && networkConnected()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("name", longName.trim());
            ParseCloud.callFunctionInBackground(PARSE_SUBMIT_NAME, params);
        }
    }

    /**
     * Returns true only when dev mode is allowed and Parse tests are not. For example,
     * dev_mode_allowed true with dev_allow_parse_tests false blocks, and any other combination
     * lets calls through.
     */
    boolean testBlocker() {
        boolean userIsTester = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dev_mode_allowed", false);
        boolean allowParseTests = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dev_allow_parse_tests", false);
        return (userIsTester && !allowParseTests);
    }

    protected boolean networkConnected() {
        return checkNetworkConnection(false);
    }

    protected boolean networkConnectedShowToast() {
        return checkNetworkConnection(true);
    }

    /**
     * Returns true only when a network is connected and either it is Wi-Fi or the preference is
     * not Wi-Fi only. When the preference is unset it defaults to Wi-Fi and mobile, so mobile data
     * counts.
     */
    private boolean checkNetworkConnection(boolean showErrorToast) {
        boolean rValue = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String networkPref = prefs.getString("pref_data_network",
                getString(R.string.pref_opt_wifi_and_mobile));

        if (!isConnected()) {
            if (showErrorToast) showToast("No internet connection");
        } else if (!isWifi() && networkPref.equals(getString(R.string.pref_opt_wifi_only))) {
            if (showErrorToast) showToast("WiFi not connected");
        } else {
            rValue = true;
        }

        return rValue;
    }

    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public boolean isWifi() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The && skips getType when isConnected is false, which covers the case of no active
        // network.
        return (isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
    }

    protected void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Centers the toast on screen instead of leaving it at the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
