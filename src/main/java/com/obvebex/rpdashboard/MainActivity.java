/*
 * Main dashboard screen. On creation it loads saved state from the default shared preferences into
 * static fields and runs first-launch setup. It then either sends the user to the splash screen
 * (reset, authorization, update notes) or builds a ViewPager with one PageFragment per account.
 * Refreshes go through RestClientService: the rest* methods send requests, and ResponseReceiver,
 * registered from onStart to onStop, takes the local broadcasts and rebuilds or refreshes pages by
 * status code and task name. The static fields are shared by the adapter, the drawer overrides and
 * getAccountById; loadAppState and saveAppState copy them to and from preferences, and initPages
 * reads them again before each rebuild.
 */
package com.obvebex.rpdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Supplies DrawerActivity with the page count, current position, account list, current account and
 * license name it asks for, and takes the "refresh_account" action from its PageFragments.
 */
public class MainActivity extends DrawerActivity implements
        PageFragment.OnFragmentInteractionListener {

    // Intent actions
    protected static final String ACTION_RELAUNCH = "com.obvebex.rpdashboard.MainActivity.action.RELAUNCH";

    // Static app data
    static final String TAG = "RP Samara";
    /**
     * Platform line separator, used to build the dialog text in actionAbout and
     * showAppHistoryTable.
     */
    static final String LF = System.getProperty("line.separator");

    // App data
    protected static ArrayList<RpAccount> accountList = new ArrayList<>();
    /**
     * Rebuilt by every initPages call and used by moveAccount to store the new account order;
     * clear sets it to null.
     */
    protected static RpUser user;
    /**
     * Controls whether the login menu item is visible; it is changed through setLoginNeeded, which
     * also invalidates the menu so onCreateOptionsMenu runs again.
     */
    protected static boolean loginNeeded = false;
    /**
     * Controls whether the alerts menu item is visible; in this class it is only ever reset to
     * false.
     */
    protected static boolean alertTriggered = false;
    /**
     * A value of 0 means no logged-in user, and the checks in onCreate, onActivityResult and
     * actionTopUp treat 0 that way.
     */
    protected static int rpUserId = 0;
    /**
     * Kept in step with currentPage by gotoPage and onPageSelected; 0 also matches the blank
     * "Preview Mode" account that initPages adds when there are no accounts.
     */
    protected static int currentAccountId = 0;
    /**
     * Index into accountList; initPages falls back to 0 when the stored index is past the current
     * page count.
     */
    protected static int currentPage = 0;

    // Authorization
    public static boolean appAuthorized = false;

    // Developer settings
    protected static boolean devMode = false;
    /**
     * When true, onCreate lets an unauthorized user stay on this screen instead of sending them to
     * the auth splash.
     */
    private static boolean previewMode = false;

    // License manager and dialogs
    protected LicenseManager lm;
    /**
     * Single AlertDialog slot: every builder method dismisses the previous dialog before replacing
     * it, and onStop dismisses it and sets it to null, so at most one of these dialogs is open.
     */
    private AlertDialog alertDialog;

    // ViewPager
    protected ViewPager pager;
    /**
     * Replaced on every initPages call; getPageCount reports 0 while it is still null.
     */
    protected SlidePagerAdapter pagerAdapter;

    // Broadcast receiver
    private final ResponseReceiver restResponseReceiver = new ResponseReceiver();

    // App resources
    ViewGroup root;

    // Shared prefs
    SharedPreferences prefs;
    /**
     * Shared editor on the default preferences; saveAppState and onCreate queue several puts on it
     * and commit them together.
     */
    SharedPreferences.Editor editor;

    // General variables
    private boolean onLaunchRefreshDone;


    /**
     * Clear app data to default values
     */
    private void clear() {
        // Puts every in-memory field back to its default after resetApp has wiped storage; lm must
        // already be assigned because lm.reset is called below.
        alertDialog = null;

        lm.reset();
        accountList = new ArrayList<>();
        user = null;

        loginNeeded = false;
        onLaunchRefreshDone = false;
        alertTriggered = false;
        rpUserId = 0;
        currentAccountId = 0;
        currentPage = 0;
        appAuthorized = false;
        devMode = false;
        previewMode = false;
    }
    //////////////////////////////////////////////////////////////////////////
    // Android app lifecycle
    //////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs has to be set before loadAppState, which reads every value from it.
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Fills the static fields first, because the authorization and preview checks below read
        // appAuthorized and previewMode.
        loadAppState();
        // Initialize license manager
        lm = LicenseManager.getInstance(this);

        // Initialize App
        if (!prefs.getBoolean("app_init", false))
            runOnce();

        // If updated and minimum version required has changed, reset app and onboard user
        if (prefs.getInt("app_init_version", 9999) < 200) {
            // A stored first-install version below 200 triggers a full wipe and the welcome
            // splash. The default of 9999 means a missing key never triggers this branch.
            resetApp();
            startSplashActivity(SplashActivity.EXTRA_WELCOME);
            // Finishing keeps Back from returning here; the else branch is skipped, so no layout
            // or pages are set up on this path.
            finish();
        } else {
            // Authorize app, if not already authenticated
            if (!appAuthorized && !previewMode) {
                // There is no return after finish, so the rest of this branch still runs, and the
                // layout and pages are built before the activity closes.
                startSplashActivity(SplashActivity.EXTRA_AUTH);
                finish();
            } else if (appAuthorized && previewMode) {
                // Once the user is authorized, the saved preview flag is removed from preferences.
                editor.remove("app_preview_mode").commit();
            }
            // If updated and minimum version is met, display "What's New" screen
            if (prefs.getInt("app_init_version", 210) < 210 && !prefs.getBoolean("app_run_once_210", false)) {
                // Shows "What's New" once for installs first set up below 210; the default of 210
                // makes a missing key fail the check, and app_run_once_210 stops it from
                // repeating.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("app_run_once_210", true).commit();
                startSplashActivity(SplashActivity.EXTRA_UPDATE);
            }

            setContentView(R.layout.activity_main);
            // root is later used as the parent when inflating the custom title of the top-up
            // dialog.
            root = ((ViewGroup) findViewById(R.id.mainContentFrame));
            setupDrawer();
            setTitle(R.string.app_name); // Set title for action bar within DrawerActivity

            // Set app version name and code
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Lowercasing with Locale.US keeps the result the same whatever the device locale, so
            // a version name like "2.1-Beta" is stored as the app name plus " v2.1-beta".
            String version = pInfo.versionName.toLowerCase(Locale.US);
            String appVersion = getString(R.string.app_name) + " v" + version;
            // These two values are read back by actionAbout to build the About dialog title and
            // text.
            editor.putString("app_version", appVersion);
            editor.putInt("app_version_code", pInfo.versionCode);
            editor.commit();

            // Update data for all accounts when app launches
            if (savedInstanceState == null) {
                // User has already logged in, so restore previous app state and refresh accounts
                if (rpUserId != 0 && appAuthorized && checkNetworkConnection(true)) {
                    // The response arrives in ResponseReceiver as ACTION_GET_ALL_USERS, which
                    // rebuilds the pages and then requests every account one by one.
                    restGetAllUsers();
                }
                // Reset ViewPager
                editor.putInt("account_id_current", 0);
                // Resetting the stored page and account to 0 makes initPages below open the first
                // page on a fresh launch, while a re-created activity keeps its stored page.
                editor.putInt("app_current_page", 0);
                editor.commit();
            }
            // Runs on every non-reset path, including the one that has just called finish for
            // authorization.
            initPages();
        }

    }

    @Override
    public void onStart() {
        // Registered here and removed in onStop, so REST responses are handled only while the
        // activity is started; broadcasts sent while stopped are not delivered to it.
        super.onStart();
        // Register service broadcast receiver
        IntentFilter mIntentFilter = new IntentFilter(RestClientService.ACTION_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(restResponseReceiver, mIntentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the preferences again so that values written elsewhere while this activity was
        // paused are picked up before any handler uses the statics.
        loadAppState();
        lm = LicenseManager.getInstance(this);

        // Dev mode
        int[] testers = getResources().getIntArray(R.array.testers); // Allow Dev Mode to be switched on for testers
        // If the user id appears in the testers array, dev_mode_allowed is set to true; this loop
        // never sets it back to false.
        for (int userId : testers) {
            if (userId == rpUserId) {
                editor.putBoolean("dev_mode_allowed", true).commit();
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the static fields to preferences each time the activity leaves the foreground, so
        // loadAppState can restore them later.
        saveAppState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister service broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restResponseReceiver);
        // Dismissed here so that no dialog stays attached to an activity that is no longer
        // visible.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // Stops the current page's swipe-refresh spinner, so it is not still spinning when the
        // user comes back.
        refreshAnimationOff();
    }

    @Override
    public void onDestroy() {
        if (lm != null) {
            // Lets the license manager drop its reference to this activity's context before the
            // activity is destroyed.
            lm.releaseContext();
        }
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////
    // Menus
    //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The login item is shown only while loginNeeded is true; setLoginNeeded invalidates the
        // menu so this visibility is set again.
        MenuItem login = menu.findItem(R.id.action_login);
        login.setVisible(loginNeeded);

        MenuItem alert = menu.findItem(R.id.action_alerts);
        alert.setVisible(alertTriggered);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result;
        // Login opens the auth splash and alerts shows the alert toast; every other id, including
        // Home, is passed to DrawerActivity.
        switch (item.getItemId()) {
            case R.id.action_login:
                startSplashActivity(SplashActivity.EXTRA_AUTH);
                result = true;
                break;
            case R.id.action_alerts:
                actionShowAlerts();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    // Main logic
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onFragmentInteraction(String action) {
        // Only "refresh_account" is handled; any other action string is ignored.
        switch (action) {
            case "refresh_account":
                restGetAccount();
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // RELAUNCH restarts the app; the two notification actions are accepted but do nothing
        // here.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_RELAUNCH:
                    restart();
                    break;
                case NotificationService.ACTION_GENERAL_NOTIFCATION:
                    break;
                case NotificationService.ACTION_USAGE_ALERT:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Statics are reloaded before the result is handled, because the launched activity may
        // have changed the stored user or account.
        loadAppState(); // RpUserId might have changed
        switch (requestCode) {
            // REQUEST_LOGIN comes from startLoginActivity and schedules auto-sync only after a
            // successful login with a user id.
            case REQUEST_LOGIN:
                // Auto-sync is scheduled only after a successful login that left a non-zero user
                // id.
                if (resultCode == RESULT_OK && rpUserId != 0) {
                    updateAutoSync();
                }
                break;
            case REQUEST_SETTINGS:
                // For REQUEST_SETTINGS, RESULT_RESET wipes the app and relaunches. Any other result
                // rebuilds the pages and reschedules sync.
                if (resultCode == SettingsActivity.RESULT_RESET) {
                    resetApp();
                    restart();
                }
                else {
                    initPages();
                    updateAutoSync();
                }
                break;
            case REQUEST_CONFIGURE_PLAN:
                // REQUEST_CONFIGURE_PLAN comes from startConfigPlanActivity, and pages are rebuilt
                // only when the result is OK.
                if (resultCode == RESULT_OK)
                    initPages();
                break;
            case REQUEST_PURCHASE:
                // Setup and verify Google Play services and user license status
                lm.reload(this);
                // Redraws the drawer so it shows the license state just reloaded.
                updateDrawer();
                break;
            case REQUEST_ALERTS:
                updateAutoSync();
                break;
        }
        // The parent handler runs after the request-specific handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes the open drawer first, then steps to the previous page, and only on the
        // first page falls through to the default. mainLayout is null when onCreate ended without
        // setting the layout.
        DrawerLayout mainLayout = (DrawerLayout) findViewById(R.id.mainActivityLayout);
        if (mainLayout == null) {
            super.onBackPressed();
        } else if (mainLayout.isDrawerOpen(drawerNavView)) {
            mainLayout.closeDrawer(drawerNavView);
        } else if (getCurrentPosition() > 0) {
            previousPage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs only while app_init is unset. It writes the XML preference defaults with readAgain
     * true, then records the version code at first install.
     */
    private void runOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Initialize preferences to default values
        PreferenceManager.setDefaultValues(this, R.xml.pref_data_sync, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_notifications, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_misc, true);

        editor.putBoolean("app_init", true).commit();

        try {
            // If the package lookup fails, app_init_version stays unset, and the defaults in
            // onCreate (9999 and 210) make both version checks false.
            editor.putInt("app_init_version",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys give 0 or false, which is the state right after resetApp clears preferences.
     */
    private void loadAppState() {
        // Instantiate user ID (program-wide static)
        rpUserId = prefs.getInt("user_id", 0);
        // Instantiate account id
        currentAccountId = prefs.getInt("account_id_current", 0);
        // Instantiate account page
        currentPage = prefs.getInt("app_current_page", 0);
        // Instantiate app authorization flag
        appAuthorized = prefs.getBoolean("app_authorized", false);
        // Instantiate dev mode
        devMode = prefs.getBoolean("app_dev_mode", false);
        // Instantiate preview mode
        previewMode = prefs.getBoolean("app_preview_mode", false);
    }

    /**
     * Mirror of loadAppState: writes the same six keys in one commit.
     */
    private void saveAppState() {
        editor.putInt("user_id", rpUserId);
        editor.putInt("account_id_current", currentAccountId);
        editor.putInt("app_current_page", currentPage);
        editor.putBoolean("app_authorized", appAuthorized);
        editor.putBoolean("app_dev_mode", devMode);
        editor.putBoolean("app_preview_mode", previewMode);
        editor.commit();
    }

    /**
     * Rebuilds the whole pager from stored data: it reloads state, repopulates the user and
     * accounts, replaces the adapter and listener, then restores the remembered page.
     */
    private void initPages() {
        loadAppState();
        // The page is captured before gotoPage and onPageSelected can overwrite currentPage during
        // the rebuild.
        int rememberPage = currentPage;

        // Update user and account data
        user = new RpUser();
        user.populateData(this);
        // The user id comes from the repopulated user, so it can differ from the value just loaded
        // from preferences.
        rpUserId = user.id;
        accountList = user.getAccounts(this);
        setLoginNeeded((rpUserId == 0 || !appAuthorized));

        // Account list must contain at least one ('dummy') item for PagerAdapter to work
        if (accountList.size() <= 0) {
            // The blank account has id 0, so actionTopUp refuses it and getAccountById(0) finds
            // it.
            RpAccount blank = new RpAccount(0, "Preview Mode");
            accountList.add(blank);
        } else {
            for (RpAccount a : accountList) {
                // Each account reloads its own data, plan and contact photo before its page is
                // created.
                a.populateData(this);
                a.loadPlanData(this);
                a.reloadContactPhoto(this);
            }
        }

        // ViewPager
        pager = ((ViewPager) findViewById(R.id.pager));
        // A new adapter is built on every call, so its fragments read the accountList that has
        // just been rebuilt.
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // initPages runs again on each refresh, so the last run's listener is removed first.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Turn off swipe refresh when scrolling to different page. This prevents user from leaving
                // a page and having to wait for a refresh to finish.
                refreshAnimationOff();
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the current account id and page in step with swipes and saves both at
                // once.
                currentAccountId = accountList.get(position).getId();
                currentPage = position;
                saveAppState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Example: the stored page is 3 but only two accounts remain, so the page count is 2 and
        // the pager opens page 0.
        if (rememberPage >= getPageCount())
            rememberPage = 0;
        // gotoPage also sets currentAccountId from the chosen account before the state is saved.
        gotoPage(rememberPage);
        saveAppState();
        updateDrawer();
    }

    /**
     * Finds the account's list position; an account that is not in the list gives null.
     */
    private PageFragment getPageFragment(RpAccount account) {
        return accountList.contains(account) ? getPageFragment(accountList.indexOf(account)) : null;
    }

    private PageFragment getPageFragment(int position) {
        // instantiateItem returns the fragment the adapter already holds for that position, or
        // creates one; positions at or past the end of the list give null.
        return position < accountList.size() ? (PageFragment) pagerAdapter.instantiateItem(pager, position) : null;
    }

    private PageFragment getCurrentFragment() {
        // Uses the pager's current item, which is 0 when no pager exists yet.
        int position = getCurrentPosition();
        return getPageFragment(position);
    }

    private boolean refreshCurrentPage() {
        // Refreshes the page for currentAccountId rather than the pager position; gotoPage and
        // onPageSelected keep the two in step.
        return refreshPageForAccount(currentAccountId);
    }

    private void refreshAllPages() {
        // Calls refreshPageForAccount for each account; the boolean each call returns is ignored.
        for (RpAccount account : accountList)
            refreshPageForAccount(account.getId());
    }

    /**
     * Reloads the account's stored data and plan, then asks its page to refresh. Returns true only
     * when an inflated page existed. An unknown id gives a blank account that is not in the list,
     * so no page is found and the result is false.
     */
    private boolean refreshPageForAccount(int accountID) {
        RpAccount account = getAccountById(accountID);
        if (account != null) {
            account.populateData(this);
            account.loadPlanData(this);
            PageFragment page = getPageFragment(account);
            if (page != null && page.inflated) {
                page.refreshPage();
                return true;
            }
        }
        return false;
    }

    /**
     * Same path as refreshPageForAccount but calls updatePage; ResponseReceiver uses it for the
     * first current-account response after launch.
     */
    private boolean updatePageForAccount(int accountID) {
        RpAccount account = getAccountById(accountID);
        if (account != null) {
            account.populateData(this);
            account.loadPlanData(this);
            PageFragment page = getPageFragment(account);
            if (page != null && page.inflated) {
                page.updatePage();
                return true;
            }
        }
        return false;
    }

    protected void showBasicDialog(String message) {
        // Uses an empty title.
        showBasicDialog("", message);
    }

    protected void showBasicDialog(String title, String message) {
        // Shown through the support fragment manager under the tag "BasicDialog".
        DialogFragment dialog = new BasicDialog().displayMessage(title, message);
        dialog.show(getSupportFragmentManager(), "BasicDialog");
    }

    protected void showBasicDialog(String title, String message, String filename) {
        // Passes the file name to BasicDialog.displayFile along with the title and message.
        DialogFragment dialog = new BasicDialog().displayFile(title, message, filename);
        dialog.show(getSupportFragmentManager(), "BasicDialog");
    }

    protected void showAlertDialog(String message) {
        // Uses the default title "Alert" and an OK button.
        showAlertDialog("Alert", message, R.string.ok);
    }

    protected void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, R.string.ok);
    }

    /**
     * The positive button has no listener, so pressing it only closes the dialog.
     */
    protected void showAlertDialog(String title, String message, int buttonText) {
        if (alertDialog != null)
            alertDialog.dismiss();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);
        alertBuilder.setPositiveButton(buttonText, null);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Same single-dialog handling as showAlertDialog, with an info icon and a fixed OK button.
     */
    protected void dialogQuickInfo(String title, String message) {
        if (alertDialog != null)
            alertDialog.dismiss();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);
        alertBuilder.setPositiveButton(R.string.ok, null);
        alertBuilder.setIcon(R.drawable.ic_info_dark);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Same single-dialog handling, but with the help icon.
     */
    protected void dialogHelp(String title, String message) {
        if (alertDialog != null)
            alertDialog.dismiss();
        // Build an alert dialog
        // This is built from the builder so that the dialog can be dismissed from anywhere
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);
        alertBuilder.setPositiveButton(R.string.ok, null);
        alertBuilder.setIcon(R.drawable.ic_help_dark);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Stores the current epoch time in milliseconds under the given key, recording when that
     * dialog was last shown.
     */
    protected void dialogSetHasBeenDisplayedPref(String understandKey){
        // Set last seen dialog time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(understandKey, System.currentTimeMillis());
        editor.commit();
    }

    protected void showToast(String message) {
        // Short toast centred on the screen.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showToastLong(String message) {
        // Same as showToast but with the long duration.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    //
    // On-click handlers
    //

    // General help

    public void helpCostEstimate(View v) {
        // The premium note is added only when the license manager reports premium as not allowed.
        String message = getString(R.string.help_overage_cost_estimates);
        message += (lm.premiumAllowed()) ? "" : "\n\nThis is a premium-only feature.";
        dialogHelp("Estimated Cost", message);
    }

    public void helpMagicRewards(View v) {
        // A null date string gives "recently"; otherwise the text becomes "between " followed by
        // the string, and that replaces "{dates}" in the resource text.
        String dates = getCurrentFragment().magicRewardDates;
        dates = (dates == null) ? "recently" : "between " + dates;
        dialogHelp("Magic Usage", getString(R.string.magic_rewards_info).replace("{dates}", dates));
    }

    /**
     * Help dialog with two buttons: Cancel closes it, and History opens the history screen for the
     * current account and selected usage category.
     */
    public void helpMagicPlan(View v) {
        if (alertDialog != null)
            alertDialog.dismiss();
        // Build an alert dialog
        // This is built from the builder so that the dialog can be dismissed from anywhere
        String message = getString(R.string.magic_plan_help);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle("Magic Account");
        alertBuilder.setNeutralButton(R.string.cancel, null);
        alertBuilder.setPositiveButton("History", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startHistoryActivity();
            }
        });
        alertBuilder.setIcon(R.drawable.ic_help_dark);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    // Page swipe

    private void nextPage() {
        // Moves forward only when a next page exists, so the last page stays put.
        if (getCurrentPosition() + 1 < getPageCount())
            gotoPage(getCurrentPosition() + 1);
    }

    private void previousPage() {
        // Moves back only from page 1 or later.
        if (getCurrentPosition() > 0)
            gotoPage(getCurrentPosition() - 1);
    }

    @Override
    protected void gotoPage(int position) {
        if (position >= 0 && position < getPageCount()) {
            // Code to go to page
            pager.setCurrentItem(position);
            // Update global account id
            RpAccount a = accountList.get(position);
            currentAccountId = a.getId();
            currentPage = position;
            saveAppState();
        }
    }

    /**
     * Moves an account in the list and keeps the same account selected. Example: with [A,B,C,D]
     * and current 1 (B), moving 0 to 2 gives [B,C,A,D]; oldPos is before current and newPos is at
     * or after it, so the pager goes to 0, which is still B.
     */
    @Override
    protected void moveAccount(int oldPos, int newPos) {
        int maxPos = accountList.size();
        if (oldPos != newPos && oldPos >= 0 && newPos >= 0 && oldPos < maxPos && newPos < maxPos) {
            RpAccount account = accountList.remove(oldPos);
            accountList.add(newPos, account);
            // The current account follows the move, or shifts by one when the moved account
            // crosses it.
            int current = getCurrentPosition();
            if (oldPos == current) {
                gotoPage(newPos);
            } else if (oldPos < current && newPos >= current) {
                gotoPage(current - 1);
            } else if (oldPos > current && newPos <= current) {
                gotoPage(current + 1);
            }
        }
        // These two lines run for every call, including moves rejected by the bounds check.
        // initPages then rebuilds from the saved order and the page that gotoPage stored.
        user.saveOrderedAccounts(this, accountList);
        initPages();
    }

    //
    // App states
    //

    @Override
    protected int getPageCount() {
        // Page count equals the adapter's count, which is the size of accountList.
        return (pagerAdapter == null) ? 0 : pagerAdapter.getCount();
    }

    @Override
    protected int getCurrentPosition() {
        // Returns 0 before initPages has created the pager.
        return (pager == null) ? 0 : pager.getCurrentItem();
    }

    @Override
    protected ArrayList<RpAccount> getAccountList() {
        // Returns the shared static list itself, so the drawer sees the same account objects the
        // pages use.
        return accountList;
    }

    @Override
    protected String getLicenseName() {
        // The license name comes straight from the license manager.
        return lm.getLicenseName();
    }

    //
    // DB stuff
    //

    private class ResetPlanTableTask extends AsyncTask<String, Void, Integer> {
        /**
         * Drops and recreates the plan table on a background thread; the query arguments are not
         * used, and the result is always 0.
         */
        @Override
        protected Integer doInBackground(String... query) {
            DbOpenHelper dbHelper = new DbOpenHelper(getApplicationContext());
            // The table is dropped first so that the CREATE statement below builds it from the
            // current schema.
            dbHelper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS plan");
            // Recreate plan table
            dbHelper.getWritableDatabase().execSQL(DbSchema.Plan.SQL_CREATE_TABLE);
            dbHelper.close();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Wipes everything in this order: auto-sync, private files, the RestClientService
     * authorization flag, all default preferences, the database, the in-memory state and the
     * WebView cookies.
     */
    void resetApp() {
        // Cancel sync
        cancelAutoSync();
        // Delete local files
        for (String file : fileList())
            deleteFile(file);
        // Reset app authorization
        RestClientService.setAppAuthorized(this, false);
        // Delete shared preferences
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        // Delete database
        deleteDatabase();
        // Runs after the preferences are cleared, so a later loadAppState also sees only defaults.
        clear();
        clearCookies();
    }


    void deleteDatabase() {
        DbOpenHelper dbHelper = new DbOpenHelper(this);
        // Resets the database through the helper's resetDb, using a writable connection that is
        // closed right after.
        dbHelper.resetDb(dbHelper.getWritableDatabase());
        dbHelper.close();
    }

    void clearCookies() {
        // Clear all cookies
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    void restart() {
        // Uses the package's launch intent with CLEAR_TOP, so the app starts again from its entry
        // activity.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(i);

        SamaraApplication app = (SamaraApplication) getApplication();
        // Asks the application to refresh its config files after the relaunch has been started.
        app.silentRefreshConfigFiles();
    }

    void showPrefs() {
        Intent intent = new Intent(this, ShowPrefsActivity.class);
        startActivity(intent);
    }

    //
    // Refresh animation control
    //

    void refreshAnimationOn() {
        // Turns on the spinner only on the current inflated page, and only when it is not already
        // spinning.
        PageFragment currentFragment = getCurrentFragment();
        if (currentFragment != null &&
                currentFragment.inflated && !currentFragment.swipeRefreshLayout.isRefreshing())
            currentFragment.swipeRefreshLayout.setRefreshing(true);
    }

    void refreshAnimationOff() {
        // The mirror of refreshAnimationOn: turns off the current page's spinner when it is
        // running.
        PageFragment currentFragment = getCurrentFragment();
        if (currentFragment != null &&
                currentFragment.inflated && currentFragment.swipeRefreshLayout.isRefreshing())
            currentFragment.swipeRefreshLayout.setRefreshing(false);
    }

    //
    // Account lookup
    //

    /**
     * Returns the account with the given ID, or a new blank account if none matches.
     */
    static RpAccount getAccountById(int id) {
        // Linear search through the shared list, so this never returns null.
        for (RpAccount account : accountList) {
            if (account.getId() == id)
                return account;
        }
        return new RpAccount();
    }

    //
    // Drawer methods
    //

    @Override
    protected RpAccount getCurrentAccount() {
        // An id with no match gives a new blank account rather than null.
        return getAccountById(currentAccountId);
    }

    @Override
    protected void actionTopUp() {
        // The blank preview account (id 0) and a missing login both stop here with a toast.
        if (rpUserId == 0 || currentAccountId == 0) {
            showToast("Account not found");
        } else {
            // Build an alert dialog
            // This is built from the builder so that the dialog can be dismissed from anywhere

            // Build classic dialog with custom view as title
            ViewGroup titleView = (ViewGroup) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_title, root, false);
            // The custom title view is inflated against root so its layout parameters apply, but
            // it is not attached.
            TextView titleText = (TextView) titleView.findViewById(R.id.titleText);
            titleText.setText("Top Up Account");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.top_up_website);
            builder.setCustomTitle(titleView);
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setPositiveButton("Go to website", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Resource comes with pre-formatted URL
                    String topUpUrl = getString(R.string.rp_top_up_url);
                    // currentAccountId is read when the button is pressed, not when the dialog is
                    // built; for account 42, "{account_id}" becomes "42".
                    Uri uri = Uri.parse(topUpUrl.replace("{account_id}", String.valueOf(currentAccountId)));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void actionAbout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the version string and code that onCreate stored, falling back to the app name and
        // 0.
        String versionName = prefs.getString("app_version", getString(R.string.app_name));
        int versionCode = prefs.getInt("app_version_code", 0);

        String title = versionName;
        String license = lm.getLicenseDescription();
        // Text layout: the license description, a blank line, the about content, then the version
        // code in brackets.
        String aboutText = license + LF + LF + getString(R.string.about_content) +
                " (" + String.valueOf(versionCode) + ")";

        showBasicDialog(title, aboutText);
    }


    //
    // Red Pocket REST methods
    //

    void restRefreshToken() {
        // Each rest* wrapper sends one RestClientService request; the result comes back through
        // ResponseReceiver.
        RestClientService.requestRefreshToken(this);
    }

    void restGetAllUsers() {
        RestClientService.getAllUsers(this);
    }

    void restGetAllAccounts() {
        // Requests all accounts for the user id currently in memory.
        RestClientService.getAllAccounts(this, rpUserId);
    }

    void restGetAccount() {
        // Refreshes the account currently shown.
        restGetAccount(currentAccountId);
    }

    void restGetAccount(int accountId) {
        // Unauthorized users are sent to the auth splash. Without a usable network the spinner is
        // turned off. Otherwise the request is sent, and the spinner is shown only for the current
        // account.
        if (!appAuthorized) {
            startSplashActivity(SplashActivity.EXTRA_AUTH);
        } else if (checkNetworkConnection(true)) {
            // Send request for account detail refresh
            RestClientService.getAccount(MainActivity.this, accountId);
            // Display animation only for current account
            if (accountId == currentAccountId)
                refreshAnimationOn();
        } else
            refreshAnimationOff();
    }

    //
    // Alerts and notifications
    //

    private void setLoginNeeded(boolean flag) {
        // The menu is invalidated so onCreateOptionsMenu runs again and shows or hides the login
        // item.
        loginNeeded = flag;
        invalidateOptionsMenu();
    }

    private void actionShowAlerts() {
        // The alerts action only shows a toast.
        showToast("ALERT TRIGGERED!");
    }


    //
    // Network utilities
    //

    private void updateAutoSync() {
        // A new AlertsManager is created for each call to schedule auto-sync.
        AlertsManager am = new AlertsManager();
        am.scheduleAutoSync(this);
    }

    private void cancelAutoSync() {
        AlertsManager am = new AlertsManager();
        // Cancels auto-sync through a new AlertsManager.
        am.cancelAutoSync(this);
    }

    protected boolean checkNetworkConnection() {
        // Same check, but silent: no error toast.
        return checkNetworkConnection(false);
    }

    /**
     * Checks for a connection that matches the user's network preference.
     *
     * @return boolean - true if network is available
     */
    protected boolean checkNetworkConnection(boolean showErrorToast) {
        boolean result = false;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored choice, the check allows both WiFi and mobile data.
        String networkPref = prefs.getString("pref_data_network", getString(R.string.pref_opt_wifi_and_mobile));

        // Example: the preference is WiFi-only and the device is on mobile data, so the result is
        // false and, when asked for, the toast reads "WiFi not connected".
        if (!isConnected()) {
            if (showErrorToast)
                showToast("No internet connection");
        } else if (!isWifi() && networkPref.equals(getString(R.string.pref_opt_wifi_only))) {
            if (showErrorToast)
                showToast("WiFi not connected");
        } else result = true;
        return result;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnected short-circuits, so getType is called only when a connected active network
        // exists.
        return isConnected() && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI;
    }

    public class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra(RestClientService.EXTRA_TASK_NAME);
                action.replace(RestClientService.ACTION_PREFIX, "");

                // A missing status code defaults to 0, which the first branch treats as a failed
                // request.
                int statusCode = intent.getIntExtra(RestClientService.EXTRA_STATUS_CODE, 0);
                String statusMessage = intent.getStringExtra(RestClientService.EXTRA_STATUS_DESC);
                int extraID = intent.getIntExtra(RestClientService.EXTRA_ID, 0);
                if (devMode) {
                }
                if (statusCode <= 0) {
                    // An empty status message is shown as "Unknown error".
                    String message = (statusMessage.equals("")) ? "Unknown error" : statusMessage;
                    showToast(message);
                    refreshAnimationOff();
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On 401 the state is reloaded, and only an account fetch sends the user to
                    // the auth splash; other tasks only stop the spinner.
                    loadAppState();
                    if (RestClientService.ACTION_GET_ACCOUNT.equals(action)) {
                        startSplashActivity(SplashActivity.EXTRA_AUTH);
                    }
                    refreshAnimationOff();
                } else if (statusCode >= 400) {
                    // Any other status of 400 or above is shown as a toast with its code and
                    // message.
                    String message = "Server Error: " + statusCode + " " + statusMessage;
                    showToast(message);
                    refreshAnimationOff();
                } else if (RestClientService.ACTION_ACCESS_TOKEN.equals(action) ||
                        RestClientService.ACTION_REFRESH_TOKEN.equals(action)) {
                    // A successful token request only reloads state, so the new authorization flag
                    // is picked up.
                    loadAppState();
                } else if (RestClientService.ACTION_GET_ALL_USERS.equals(action)) {
                    // Update user info and all accounts
                    initPages();
                    // The license manager is set up after initPages has rebuilt the user and
                    // account list.
                    lm.setupLicenseManager();
                    // Update accounts in background
                    for (RpAccount account : accountList)
                        restGetAccount(account.getId());
                } else if (RestClientService.ACTION_GET_ACCOUNT.equals(action)) {
                    // Initialize or refresh current account only
                    if (extraID == currentAccountId && !onLaunchRefreshDone) {
                        // Only the first response for the current account after launch goes
                        // through updatePageForAccount; every later response, and responses for
                        // other accounts, refresh the page instead.
                        if (!onLaunchRefreshDone)
                            updatePageForAccount(extraID);
                        // The flag belongs to this activity instance, so each new instance gets
                        // one initial update.
                        onLaunchRefreshDone = true;
                    } else { // refresh existing pages
                        refreshPageForAccount(extraID);
                    }
                    refreshAnimationOff();
                } else if (RestClientService.ACTION_SYNC_ACCOUNT.equals(action)) {
                    // After a sync, the pages are rebuilt entirely from stored data.
                    showToast("Auto-sync completed");
                    initPages();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // On-click handlers
    //////////////////////////////////////////////////////////////////////////

    public void nextButton(View v) {
        // Click handler; nextPage does nothing on the last page.
        nextPage();
    }

    public void prevButton(View v) {
        previousPage();
    }

    protected void startLoginActivity() {
        // Checks only for a connection at all, not the WiFi-only preference; the result arrives in
        // onActivityResult as REQUEST_LOGIN.
        if (isConnected()) {
            // Check network connection first
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_LOGIN);
        } else
            showToast("No network connection");
    }

    protected void startSplashActivity(String displayExtra) {
        Intent authIntent = new Intent(this, SplashActivity.class);
        // An empty extra starts the splash without a display category.
        if (!displayExtra.isEmpty())
            authIntent.putExtra(SplashActivity.DISPLAY_CATEGORY, displayExtra);
        authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(authIntent);
    }

    public void startHistoryActivity(View v) {
        startHistoryActivity();
    }

    public void startHistoryActivity() {
        // The current page's selected usage category decides which history type opens.
        String usageType = getCurrentFragment().selectedCategory;
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.EXTRA_ACCOUNT_ID, currentAccountId);
        intent.putExtra(HistoryActivity.EXTRA_HISTORY_TYPE, usageType);
        startActivity(intent);
    }

    public void startForecastActivity(View v) {
        // Opens the forecast for the current account.
        Intent intent = new Intent(this, ForecastActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.EXTRA_ACCOUNT_ID, currentAccountId);
        startActivity(intent);
    }

    /**
     * Debug view: reads every sys_history row with _id above 0, ordered by history_type, and reads
     * columns 0 to 4 by position, so it depends on that column order.
     */
    protected void showAppHistoryTable() {
        DbOpenHelper dbHelper = new DbOpenHelper(this);
        SQLiteDatabase db = dbHelper
                .getReadableDatabase();
        String selection = "_id > ?";
        String[] selArgs = {"0"};
        Cursor cursor = db.query("sys_history", new String[]{"*"}, selection, selArgs, null, null, "history_type");
        String rows = "";
        while (cursor.moveToNext()) {
            rows += LF + "_id:" + cursor.getString(0) +
                    " acc_id:" + cursor.getString(1) +
                    " hist_type:" + cursor.getString(2) + LF +
                    " end_date:" + cursor.getString(3) + LF +
                    " last_upd:" + cursor.getString(4) + LF;
        }
        cursor.close();
        db.close();
        // The text is shown with an empty title.
        showBasicDialog(rows);
    }

    protected void startConfigPlanActivity() {
        Intent intent = new Intent(this, PlanConfigActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.EXTRA_ACCOUNT_ID, currentAccountId);
        startActivityForResult(intent, REQUEST_CONFIGURE_PLAN);
    }

    public void startDeviceActivity(View v) {
        // Goes through the drawer's navigateTo using the device item id.
        navigateTo(R.id.navDevice);
    }

    /**
     * Flips the current page's inverted-meter flag, stores it as app_display_inverted and rebuilds
     * that page.
     */
    public void toggleInvertedUsage(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        PageFragment currentFragment = getCurrentFragment();
        currentFragment.invertUsageMeters = !currentFragment.invertUsageMeters;
        editor.putBoolean("app_display_inverted", currentFragment.invertUsageMeters).commit();
        currentFragment.buildPage();
    }

    /**
     * Warning dialog: Configure opens plan setup, and an OK result there rebuilds the pages
     * through REQUEST_CONFIGURE_PLAN.
     */
    public void unknownPlanButtonClick(View v) {
        if (alertDialog != null)
            alertDialog.dismiss();
        // Build an alert dialog for unknown plan warning
        // This is built from the builder so that the dialog can be dismissed from anywhere
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.warn_unrecognized_plan_title));
        alertBuilder.setMessage(getString(R.string.warn_unrecognized_plan));
        alertBuilder.setNeutralButton(R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.configure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startConfigPlanActivity();
            }
        });
        alertBuilder.setIcon(R.drawable.ic_warning_amber);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    public void configPlanButtonClick(View v) {
        // Opens plan setup directly, with the same result handling.
        startConfigPlanActivity();
    }

    public void inactivePlanButton(View v) {
        // The snackbar is anchored to the button that was tapped.
        Snackbar.make(v, "Plan is inactive", Snackbar.LENGTH_SHORT)
                .show();
    }

    public void loginButtonClick(View v) {
        // The login button uses the same auth splash as the login menu item.
        startSplashActivity(SplashActivity.EXTRA_AUTH);
    }


    //////////////////////////////////////////////////////////////////////////
    // On-click handlers for testing
    //////////////////////////////////////////////////////////////////////////

    public void testButtonBlue(View v) {
        // Test handlers: each runs a debug action and then shows a toast naming it.
        showPrefs();
        showToast("showPrefs");
    }

    public void testButtonGreen(View v) {
        showPlanTable();
        showToast("showPlanTable");
    }

    public void testButtonOrange(View v) {
        // Rebuilds the pages directly from this test button.
        initPages();
        showToast("initPages");
    }

    /**
     * Queries the plan table through the content provider with the schema's column list. Each row
     * is joined as "value, " followed by a blank line, and the title shows the row count.
     */
    public void showPlanTable() {
        String[] cols = DbSchema.getColumnNames(DbSchema.Plan.COLUMN_LIST);
        Cursor cursor = getContentResolver().query(DbContentProvider.URI_PLAN, cols, null, null, null);
        String tableRows = "";
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(-1); // Must be called once to traverse through results
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnNames().length; i++) {
                    tableRows += cursor.getString(i) + ", ";
                }
                tableRows += "\n\n";
            }
        }
        showAlertDialog("Plan Table " + cursor.getCount() + " Rows", tableRows);
        cursor.close();

    }

    public void deleteDB(View v) {
        // Only the database is reset; preferences and files stay, then the app relaunches.
        deleteDatabase();
        restart();

    }

    public void testNotification(View v) {
        // Starts NotificationService with the current account id and a sample alert message.
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(NotificationService.EXTRA_ACCOUNT_ID, currentAccountId);
        intent.putExtra(NotificationService.EXTRA_MESSAGE, "Usage alert: " + currentAccountId);
        startService(intent);
    }

    public void showAllAccounts(View v) {
        // Passes the all-accounts file name to BasicDialog.displayFile with an empty message.
        showBasicDialog("All Accounts File", "", Constants.ALL_ACCOUNTS);
    }

    /**
     * Lists the app's private files, adding the last-modified time and size in bytes for each file
     * that exists; any other entry is shown by name only.
     */
    public void showFileList(View v) {
        String title = "Local Files";
        String message = "";
        ArrayList<String> allFiles = new ArrayList<>();
        for (String fileName : fileList()) {
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                Date dateModified = new Date(file.lastModified());
                Calendar calModified = new GregorianCalendar();
                calModified.setTime(dateModified);
                fileName += "\n" + NthUtils.toFullDateTime(NthUtils.toIso8601(calModified));
                fileName += ", size = " + file.length();
            }
            allFiles.add(fileName);
            message += fileName + "\n\n";
        }
        showBasicDialog(title, message);
    }

    public void parseTest(View v) {
        // saveInBackground returns at once, so the toast does not mean the save has finished.
        ParseObject testObject = new ParseObject("TestObject");
        testObject.put("foo", "bar");
        testObject.saveInBackground();
        showToast("Parse Test Done");
    }

    public void showPlanJsonFile(View v) {
        // Reads the plans file through NthUtils.readFile and shows its contents with no title.
        String assetFileContents = NthUtils.readFile(this, Constants.PLANS_FILE);
        showBasicDialog(assetFileContents);
    }

    public void refreshPlansButton(View v) {
        ((SamaraApplication) getApplication()).refreshConfigFile(Constants.PLANS_FILE);
    }

    public void refreshSubNamesButton(View v) {
        ((SamaraApplication) getApplication()).refreshConfigFile(Constants.SUB_NAMES_FILE);
    }

    public void setTestData(View v) {
    }

    /**
     * Removes the stored license and product keys, then reloads the license manager and the drawer
     * to match.
     */
    public void deleteLicenseKey(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove("app_user_license");
        editor.remove("app_product_sku");
        editor.commit();
        lm.reload(this);
        updateDrawer();
        showToast("License deleted");
    }

    public void expireToken(View v) {
        expireToken();
    }

    /**
     * Sets the stored token expiry to the present moment.
     */
    void expireToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        Time time = new Time();
        time.setToNow();
        long timeInMillis = time.toMillis(false);

        editor.putLong("oauth_exp_time", timeInMillis).commit();
    }

    /**
     * Writes a trial whose expiration is yesterday. With the "yyyMMdd" pattern a four-digit year
     * is printed in full, so the value is an eight-digit year-month-day integer, stored next to
     * the license hash for that date.
     */
    public void expireTrialPrefs(View v) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        DateFormat df = new SimpleDateFormat("yyyMMdd", Locale.US);
        int expireDate = Integer.valueOf(df.format(cal.getTime()));
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_trial_license", lm.generateLicenseSha1(expireDate));
        editor.putInt("app_trial_expiration", expireDate);
        editor.commit();
        // Pages are rebuilt so they reflect the changed trial state.
        initPages();
    }

    public void deleteTrialPrefs(View v) {
        // Removes both trial keys and rebuilds the pages.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove("app_trial_license");
        editor.remove("app_trial_expiration");
        editor.commit();
        initPages();
    }

    public void refreshToken(View v) {
        // Click wrappers: each calls the matching rest* method with no view.
        restRefreshToken();
    }

    public void restGetAllUsers(View v) {
        restGetAllUsers();
    }

    public void restGetAllAccounts(View v) {
        restGetAllAccounts();
    }

    public void restGetAccount(View v) {
        restGetAccount();
    }

    public void restSyncAccount(View v) {
        // The result arrives as ACTION_SYNC_ACCOUNT, which shows a toast and rebuilds the pages.
        RestClientService.syncAccount(this, currentAccountId);
    }

    //////////////////////////////////////////////////////////////////////////
    // ViewPager Adapter
    //////////////////////////////////////////////////////////////////////////

    private class SlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The state-saving adapter lets off-screen page fragments be destroyed and re-created from
         * their saved state.
         */
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is created from its position and the account id at that position in the
            // shared list.
            int id = accountList.get(position).getId();
            return PageFragment.newInstance(position, id);
        }

        @Override
        public int getCount() {
            // The count always matches the shared list, which initPages keeps non-empty.
            return accountList.size();
        }
    }
}
