/*
 * Shows one account's call, text and data history in three swipeable tabs, lets the user pick a
 * billing cycle, and fills the local content provider from a REST service for the chosen range. A
 * download starts in downloadHistory, which checks the per-table last-update rows and asks
 * RestClientService for record counts. ResponseReceiver dispatches each broadcast result.
 * handleHistoryCounts compares the server counts with local row counts and then requests pages.
 * handleHistoryJSON inserts each page, advances the progress dialog, asks for the next page and
 * finally records the update time. All steps share dateFrom, dateTo, dateFromAdj, downloadCounts,
 * currentJsonPage and the progress dialog, and results are only handled between onResume and
 * onPause.
 */
package com.obvebex.rpdashboard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    static final String TAG = HistoryActivity.class.getSimpleName();
    /**
     * Intent extra naming the usage type (one of historyPages) whose tab the activity opens on.
     */
    protected static final String EXTRA_HISTORY_TYPE
            = "com.obvebex.rpdashboard.historyactivity.extra.HISTORY_TYPE";
    /**
     * Keys for the values onSaveInstanceState stores and onCreate reads back; JSON_PER_PAGE is
     * both the page size sent to the server and the divisor for the page count in
     * handleHistoryJSON.
     */
    static final String STATE_JSON_PAGE = "jsonPage";
    static final String STATE_CURRENT_CYCLE = "currentCycleIndex";
    static final String STATE_CURRENT_CYCLE_DOWNLOADED = "currentCycleDownloaded";
    static final String STATE_DOWNLOAD_COUNTS = "downloadCounts";
    static final String STATE_DATE_REG = "dateRegistered";
    static final String STATE_DATE_FROM_ADJ = "dateFromAdj";
    static final String STATE_DATE_FROM = "startDate";
    static final String STATE_DATE_TO = "endDate";
    static final int JSON_PER_PAGE = 25;
    static final String LF = System.getProperty("line.separator");

    /**
     * Tab order: position 0 is calls, 1 is texts, 2 is data, matching the tabs added in onCreate
     * and the pager positions.
     */
    static final String[] historyPages = new String[] {Plan.CELL, Plan.SMS, Plan.DATA};

    /**
     * Registered in onResume and unregistered in onPause, so REST results arriving while the
     * activity is paused are not delivered to it.
     */
    private final ResponseReceiver restResponseReceiver = new ResponseReceiver();
    /**
     * Next 1-based page to request for each history table; it is set to 1 in onCreate and put back
     * to 1 whenever a table finishes or restarts.
     */
    HashMap<String, Integer> currentJsonPage = new HashMap<>();
    ViewGroup root;
    FloatingActionButton fab;
    ViewPager pager;
    SlidePagerAdapter pagerAdapter;
    /**
     * Cycle boundary timestamps, newest first: period i runs from historyPeriods[i + 1] to
     * historyPeriods[i], so n entries describe n - 1 periods.
     */
    ArrayList<String> historyPeriods;
    /**
     * Index into historyPeriods of the selected period; 0 is the newest period.
     */
    int currentCycleIndex;
    RpAccount account;
    ProgressDialog progressBar;
    AlertDialog alertDialog;
    /**
     * True when the license manager denies premium; it then limits history to the last week, and
     * it is set in onCreate before buildCycleList reads it.
     */
    boolean restricted = true;
    /**
     * Whether the newest period has already been checked against the last-update rows;
     * redownloadHistory clears it again for period 0.
     */
    boolean currentCycleDownloaded;
    String dateRegistered = "";
    /**
     * Start of an incremental download taken from a last-update timestamp; an empty string means
     * use dateFrom instead.
     */
    String dateFromAdj = "";
    String dateFrom = "";
    String dateTo = "";
    /**
     * One slot per history table in TABLE_LIST order: -1 means no count received yet, 0 means
     * nothing to fetch, and a positive value is the server's record count.
     */
    int[] downloadCounts = new int[DbSchema.HistoryTables.TABLE_LIST.length];

    /**
     * Sets up the toolbar, tabs, pager and FAB, then either restores the range and counts from
     * saved state or derives a default range and starts a download. By default, with at least two
     * cycle boundaries the newest full period is used (historyPeriods[1] to historyPeriods[0]);
     * otherwise it falls back to the plan's start and end dates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        root = (ViewGroup) findViewById(R.id.historyActivityContainer);

        // Get account with ID from intent extra
        int accountId = getIntent().getIntExtra(Constants.EXTRA_ACCOUNT_ID, 0);
        // An extra missing from the intent yields ID 0, which later shows "Account not found"
        // instead of downloading.
        account = MainActivity.getAccountById(accountId);

        progressBar = new ProgressDialog(this);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set activity title to account name
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            // On API levels up to Honeycomb the title is set on the support action bar, on later
            // ones through the activity.
            actionBar.setTitle(account.name);
        } else {
            this.setTitle(account.name);
        }

        // From Lollipop the window draws its own status bar background so the app's status bar
        // colour can be applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        }

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.historyTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Calls"));
        tabLayout.addTab(tabLayout.newTab().setText("Texts"));
        tabLayout.addTab(tabLayout.newTab().setText("Data"));

        // Add listener to set current page when tab selected
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyPeriodChooser();
            }
        });

        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.historyPager);
        // With a limit equal to the tab count, all three fragments stay alive, which makes
        // reloadTabs take its refresh-all branch.
        pager.setOffscreenPageLimit(historyPages.length);
        pager.setAdapter(pagerAdapter);

        // Add listener to select corresponding tab
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Open on the tab of the usage type MainActivity asked for; none leaves the first tab.
        pager.setCurrentItem(Math.max(0,
                Arrays.asList(historyPages).indexOf(getIntent().getStringExtra(EXTRA_HISTORY_TYPE))));

        // Every table starts on page 1 before any download is requested.
        for (String table : DbSchema.HistoryTables.TABLE_LIST) {
            currentJsonPage.put(table, 1);
        }

        restricted = !LicenseManager.getInstance(this).premiumAllowed();

        // Check for saved instance
        if (savedInstanceState != null) {
            // Get values from saved instance state
            dateFromAdj = savedInstanceState.getString(STATE_DATE_FROM_ADJ);
            // The cycle list is not saved; it is rebuilt from the restored registration date and
            // the account's plan.
            dateFrom = savedInstanceState.getString(STATE_DATE_FROM);
            dateTo = savedInstanceState.getString(STATE_DATE_TO);
            dateRegistered = savedInstanceState.getString(STATE_DATE_REG);
            currentCycleIndex = savedInstanceState.getInt(STATE_CURRENT_CYCLE);
            currentCycleDownloaded = savedInstanceState.getBoolean(STATE_CURRENT_CYCLE_DOWNLOADED);
            downloadCounts = savedInstanceState.getIntArray(STATE_DOWNLOAD_COUNTS);

            // Recreate cycle dates ArrayList
            historyPeriods = buildCycleList();
        } else {
            // Set initial values
            dateRegistered = account.getRegisteredDate();
            // The registration date must be set before buildCycleList, which rewinds month by
            // month until it reaches that date.
            historyPeriods = buildCycleList();
            dateFromAdj = "";
            dateFrom = (historyPeriods.size() >= 2)
                        ? historyPeriods.get(1) : account.plan.getPlanStartDate();
            dateTo = (historyPeriods.size() >= 2)
                        ? historyPeriods.get(0) : account.plan.getPlanEndDate();
            currentCycleIndex = 0;
            currentCycleDownloaded = false;
            resetDownloadCounts();
            // A restricted user sees only the week up to now: buildCycleList has put the week-ago
            // timestamp at index 0.
            if (restricted) {
                dateFrom = historyPeriods.get(0);
                dateTo = NthUtils.toIso8601(Calendar.getInstance());
            }

            // Only the fresh start downloads; a recreated activity relies on what is already
            // stored locally.
            if (accountId == 0) {
                showToast("Account not found");
            } else if (checkNetworkConnection(true)) {
                // Get history from server
                downloadHistory();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save current page settings to instance state
        savedInstanceState.putString(STATE_DATE_FROM_ADJ, dateFromAdj);
        // Saves every value onCreate needs to rebuild the same range and download state without a
        // new download.
        savedInstanceState.putString(STATE_DATE_FROM, dateFrom);
        savedInstanceState.putString(STATE_DATE_TO, dateTo);
        savedInstanceState.putString(STATE_DATE_REG, dateRegistered);
        savedInstanceState.putInt(STATE_CURRENT_CYCLE, currentCycleIndex);
        savedInstanceState.putBoolean(STATE_CURRENT_CYCLE_DOWNLOADED, currentCycleDownloaded);
        savedInstanceState.putIntArray(STATE_DOWNLOAD_COUNTS, downloadCounts);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter mIntentFilter = new IntentFilter(
                RestClientService.ACTION_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                restResponseReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restResponseReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }

    /**
     * Cancels a visible progress dialog, which also clears the keep-screen-on flag, and dismisses
     * any open chooser or premium dialog.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressBar.isShowing()) {
            cancelProgressBar();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The refresh item wipes and refetches the current range; other items, including Up, go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_history_refresh:
                if (account.getId() == 0) {
                    showToast("Account not found");
                } else {
                    redownloadHistory();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Downloads only what the last-update rows say is missing or stale.
     */
    protected void downloadHistory() {
        downloadHistory(false);
    }

    /**
     * When forceDL is false, a download happens only if some table has no last-update row for this
     * cycle end or one older than dateTo. The last-update check runs for any older period, but for
     * the newest period only once, until currentCycleDownloaded is cleared. If a download is due,
     * the dialog max is set to 1 and every count goes back to -1, so handleHistoryCounts waits for
     * fresh counts. Only the counts request is sent from here; the pages follow once the counts
     * arrive.
     */
    protected void downloadHistory(boolean forceDL) {
        if (checkNetworkConnection(true)) {
            boolean needToDL = forceDL;

            if (currentCycleIndex > 0 ||
                    (currentCycleIndex == 0 && !currentCycleDownloaded)) {
                for (String tblName : DbSchema.HistoryTables.TABLE_LIST) {
                    String lastUpdate = this.getAppHistory(tblName);
                    Calendar last = NthUtils.toCalendarUTC(lastUpdate);
                    Calendar to = NthUtils.toCalendarUTC(this.dateTo);

                    // With no last-update row the full range is fetched; with one older than
                    // dateTo, fetching resumes from that timestamp. Each table overwrites
                    // dateFromAdj in turn, so the last table in TABLE_LIST that needs data sets
                    // the start.
                    if (lastUpdate.equals("")) {
                        needToDL = true;
                        this.dateFromAdj = "";
                    } else if (last.before(to)) {
                        needToDL = true;
                        this.dateFromAdj = lastUpdate;
                    }
                }

                // Marks the newest period as checked so later calls with forceDL false skip it.
                currentCycleDownloaded = true;
            }

            if (needToDL) {
                progressBar.setMax(1);
                resetDownloadCounts();
                String startDate = this.dateFromAdj.equals("")
                        ? this.dateFrom
                        : this.dateFromAdj;
                String endDate = this.dateTo;
                RestClientService.getHistoryCounts(this,
                        this.account.getId(),
                        startDate,
                        endDate);
            }
        }
    }

    /**
     * For each table, removes the last-update row for the current cycle end and every local record
     * from dateFrom to dateTo, then forces a new download. With the last-update rows gone,
     * downloadHistory's check sees empty timestamps and fetches from dateFrom.
     */
    protected void redownloadHistory() {
        for (int i=0;i<DbSchema.HistoryTables.TABLE_LIST.length;i++) {
            HistoryTable table = new HistoryTable(
                    DbSchema.HistoryTables.TABLE_LIST[i]);

            // delete app_history
            deleteAppHistory(table.tableName);

            // delete local entries
            String whereClause = "account_id = ? AND DATETIME(" + table.colDate + ") BETWEEN DATETIME(?) AND DATETIME(?)";
            // DATETIME wraps both the stored column and the bounds so the text timestamps compare
            // as date-times, and BETWEEN includes both ends.
            String[] whereArgs = {String.valueOf(account.getId()), dateFrom, dateTo};
            getContentResolver().delete(getUri(table.tableName), whereClause, whereArgs);
        }

        // Clearing the flag lets downloadHistory run its last-update check again for the newest
        // period.
        if (currentCycleIndex == 0) {
            currentCycleDownloaded = false;
        }

        // re-download history
        downloadHistory(true);
    }

    /**
     * Sets every slot back to -1 (not received), so handleHistoryCounts waits for a fresh count
     * before starting page requests.
     */
    private void resetDownloadCounts() {
        for (int i=0; i < downloadCounts.length; i++) {
            downloadCounts[i] = -1;
        }
    }

    /**
     * Requests the current page of every table; getRestHistory skips tables whose count is not
     * positive.
     */
    private void getAllRestHistory() {
        for (String table : DbSchema.HistoryTables.TABLE_LIST) {
            getRestHistory(table);
        }
    }

    /**
     * Sets the dialog max to the sum of the counts received so far, ignoring -1 slots, shows the
     * dialog and requests one page for tableName. For example, counts {40, -1, 10} give a max of
     * 50. The slot checked for each table is fixed here as 0 for calls, 1 for texts and 2 for
     * data, so these must match the TABLE_LIST order that handleHistoryCounts fills.
     */
    protected void getRestHistory(String tableName) {
        // Set progress bar max to sum of all counts received from server
        int countTotal = 0;
        for (int count : downloadCounts) {
            if (count >= 0) {
                countTotal += count;
            }
        }

        progressBar.setMax(countTotal);
        progressBar.setMessage("Downloading history...");
        showProgressBar();

        int page = currentJsonPage.get(tableName);
        int accountId = account.getId();
        // The same effective start as in downloadHistory: the incremental start if set, otherwise
        // the full period start.
        String startDate = dateFromAdj.equals("")
                ? dateFrom
                : dateFromAdj;
        String endDate = dateTo;

        // Send RestClientService request, if applicable
        if (tableName.equals(DbSchema.HistoryTables.CALLS)
                && downloadCounts[0] > 0) {
            RestClientService.getPhoneCalls(this, accountId, startDate,
                    endDate, JSON_PER_PAGE, page);
        } else if (tableName.equals(DbSchema.HistoryTables.TEXTS)
                && downloadCounts[1] > 0) {
            RestClientService.getPhoneTexts(this, accountId, startDate,
                    endDate, JSON_PER_PAGE, page);
        } else if (tableName.equals(DbSchema.HistoryTables.DATA)
                && downloadCounts[2] > 0) {
            RestClientService.getPhoneData(this, accountId, startDate,
                    endDate, JSON_PER_PAGE, page);
        }
    }

    /**
     * Builds historyPeriods from the plan end date backwards, one month per step, adding each
     * boundary until a boundary is at or before the registration date. The first two boundaries
     * are always added, so the list has at least two entries. When restricted, a timestamp one
     * week before now is put at index 0.
     */
    private ArrayList<String> buildCycleList() {
        Calendar calRegistered = NthUtils.toCalendarUTC(dateRegistered);
        Calendar tempCal = NthUtils.toCalendarUTC(account.plan.getPlanEndDate());
        Calendar nowCal = Calendar.getInstance();

        // Do not allow an end date more than 31 days in the future
        if (NthUtils.daysBetween(nowCal, tempCal) > 31) tempCal = nowCal;

        ArrayList<String> cycles = new ArrayList<>();
        cycles.add(NthUtils.toIso8601(tempCal));

        rewindCalOneMonth(tempCal);
        cycles.add(NthUtils.toIso8601(tempCal));

        // The loop stops once tempCal is at or before the registration date, so the oldest
        // boundary added is the first one not after it.
        while (calRegistered.before(tempCal)) {
            rewindCalOneMonth(tempCal);
            cycles.add(NthUtils.toIso8601(tempCal));
        }

        if (restricted) {
            Calendar weekAgoCal = Calendar.getInstance();
            rewindCalOneWeek(weekAgoCal);
            cycles.add(0, NthUtils.toIso8601(weekAgoCal));
        }

        return cycles;
    }

    /**
     * Moves the calendar back seven days in place.
     */
    private void rewindCalOneWeek(Calendar cal) {
        cal.add(Calendar.WEEK_OF_YEAR, -1);
    }

    /**
     * Calendar.add clamps the day to the target month's length, and a month's last day moves to
     * the last day of the month before. For example, the 31st of March moves to the 28th or 29th
     * of February, and the 30th of April to the 31st of March.
     */
    private void rewindCalOneMonth(Calendar cal) {
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int maxDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        cal.add(Calendar.MONTH, -1);

        // Calendar.add alone keeps a day that still fits the earlier month, so the 30th of April
        // would land on the 30th of March; this set moves it to the 31st.
        if (dayOfMonth == maxDaysInMonth) {
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * selectedIndex is a row of the chooser list. A restricted user picking any row but the first
     * only gets a snackbar, with an action that opens explainPremium. Otherwise a new row sets the
     * range to historyPeriods[i + 1] through historyPeriods[i], reloads the tabs with it and
     * downloads what is missing. Picking the current row does nothing and leaves the dialog open.
     */
    private void selectHistoryPeriod(int selectedIndex) {

        if (restricted && selectedIndex > 0) {
            if (alertDialog.isShowing()) alertDialog.cancel();
            Snackbar.make(pager, R.string.history_premium_blocker, Snackbar.LENGTH_LONG)
                    .setAction(R.string.why, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            explainPremium();
                        }
                    }).show();
        } else {

            // The chooser has historyPeriods.size() - 1 rows, so a valid row i always has an entry
            // at i + 1.
            if (selectedIndex < historyPeriods.size()
                    && selectedIndex != currentCycleIndex
                    && historyPeriods.size() >= 2) {

                if (alertDialog.isShowing()) alertDialog.cancel();
                dateFrom = historyPeriods.get(selectedIndex + 1);
                dateTo = historyPeriods.get(selectedIndex);
                currentCycleIndex = selectedIndex;
                // Tabs are reloaded before the download, so they first show the local rows for the
                // new range.
                reloadTabs();
                downloadHistory();
                showFab();
            }

        }
    }

    /**
     * Opens a dialog explaining the premium limit and hides the FAB; both OK and cancel show the
     * FAB again.
     */
    private void explainPremium() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.premium_required);
        builder.setMessage(R.string.history_explain_premium);
        builder.setIcon(R.drawable.ic_premium_required);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFab();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showFab();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
        hideFab();
    }

    /**
     * Lists the periods as "MMM d - MMM d, yyyy" labels, with the from date from historyPeriods[i
     * + 1] and the to date from historyPeriods[i], and pre-selects the row whose to date equals
     * dateTo. With fewer than two boundaries it shows a single unknown-dates row with nothing
     * selected. Picking a row goes to selectHistoryPeriod; cancel or the neutral button brings the
     * FAB back.
     */
    protected void historyPeriodChooser() {

        int currentSelection = -1;
        ArrayList<String> dateFromToStrings = new ArrayList<>();

        if (historyPeriods.size() < 2) {
            dateFromToStrings.add(getResources().getString(R.string.history_unknown_dates));
        } else {

            SimpleDateFormat fromFormat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat toFormat = new SimpleDateFormat("MMM d, yyyy",
                    Locale.US);

            for (int i = 0; i < historyPeriods.size() - 1; i++) {
                String tempFrom = historyPeriods.get(i + 1);
                String tempTo = historyPeriods.get(i);
                String listEntry = fromFormat.format(
                        NthUtils.toCalendarUTC(tempFrom).getTime())
                        + " - "
                        + toFormat.format(
                        NthUtils.toCalendarUTC(tempTo).getTime());

                if (dateTo.equals(tempTo)) {
                    currentSelection = i;
                }

                dateFromToStrings.add(listEntry);
            }

        }

        // For restricted users the first row is relabelled as the last 7 days and always
        // pre-selected, since that is the only period they can load.
        if (restricted) {
            dateFromToStrings.remove(0);
            dateFromToStrings.add(0, getResources().getString(R.string.history_last_7_days));
            currentSelection = 0;
        }

        String[] list = new String[dateFromToStrings.size()];
        ArrayAdapter adapter = new ArrayAdapter(this,
                R.layout.select_dialog_singlechoice_material,
                dateFromToStrings.toArray(list));

        // set custom title for AlertDialog
        ViewGroup titleView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.dialog_title, root, false);
        ImageView titleIcon = (ImageView) titleView.findViewById(R.id.titleIcon);
        TextView titleText = (TextView) titleView.findViewById(R.id.titleText);
        titleText.setText(R.string.history_dialog_title_dates);

        // build AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCustomTitle(titleView);
        // A currentSelection of -1 shows the list with no row checked.
        builder.setSingleChoiceItems(adapter, currentSelection,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectHistoryPeriod(which);
                    }
                });

        builder.setNeutralButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showFab();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showFab();
            }
        });

        // The dialog is kept in alertDialog so selectHistoryPeriod can cancel it and onStop can
        // dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
        hideFab();
    }

    protected void showFab() {
        fab.show();
    }

    protected void hideFab() {
        fab.hide();
    }

    /**
     * Shows DatePickerFragment, whose selection only appears in a snackbar.
     */
    public void showDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Reloads the visible fragment first, then the others the pager keeps alive. With the
     * offscreen limit of 3 from onCreate every tab is reloaded; with a smaller limit only the
     * neighbours are. For example, at position 0 only position 1 is reloaded, and at position 1
     * positions 0 and 2 are.
     */
    private void reloadTabs() {
        int current = pager.getCurrentItem();
        getFragment(current).reloadHistory(dateFrom, dateTo);

        if (pager.getOffscreenPageLimit() == 3) {
            // refresh all tabs
            for (int i=0; i<historyPages.length; i++) {
                if (i != current) getFragment(i).reloadHistory(dateFrom, dateTo);
            }
        } else {
            if (current == 0) {
                getFragment(current + 1).reloadHistory(dateFrom, dateTo);
            } else if (current == (historyPages.length - 1)) {
                getFragment(current - 1).reloadHistory(dateFrom, dateTo);
            } else {
                getFragment(current + 1).reloadHistory(dateFrom, dateTo);
                getFragment(current - 1).reloadHistory(dateFrom, dateTo);
            }
        }
    }

    /**
     * Returns the fragment the pager adapter registered for this position, cast to
     * HistoryFragment.
     */
    private HistoryFragment getFragment(int position) {
        return (HistoryFragment) pagerAdapter.getRegisteredFragment(position);
    }

    /**
     * A short toast centred on the screen.
     */
    protected void showToast(String message) {
        // Build toast
        Toast toast = Toast.makeText(this, // context
                message, // message
                Toast.LENGTH_SHORT); // duration

        // Set gravity to center
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Show toast
        toast.show();
    }

    /**
     * Same check as the overload, but without error toasts.
     */
    protected boolean checkNetworkConnection() {
        return checkNetworkConnection(false);
    }

    /**
     * Fails when there is no connected network, or when the data-network preference is wifi-only
     * and the active network is not wifi. With showErrorToast it explains each failure in a toast.
     * If the preference was never set, it is treated as wifi and mobile.
     */
    protected boolean checkNetworkConnection(boolean showErrorToast) {
        // Init local vars
        boolean connected = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences
                (this);
        String networkPref = prefs.getString("pref_data_network",
                getString(R.string.pref_opt_wifi_and_mobile));

        // Ensure device is connected to the internet
        if (!isConnected()) {
            if (showErrorToast)
                showToast(getResources().getString(R.string.warn_no_internet));
            return false;
        }

        // Check if device is using wifi
        if (!isWifi() && networkPref.equals(getString(R.string.pref_opt_wifi_only))) {
            if (showErrorToast)
                showToast(getResources().getString(R.string.warn_no_wifi));
            return false;
        }

        return true;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * isConnected is checked first, so the network type is read only when an active network
     * exists.
     */
    public boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Shows the dialog only if it is hidden, and keeps the screen on while it is visible.
     */
    void showProgressBar() {
        if (!progressBar.isShowing()) {
            progressBar.show();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Adds numOfTasks to the progress and closes the dialog once progress reaches the max. For
     * example, with a max of 50 the 50th inserted record cancels it. handleHistoryJSON reads the
     * hidden dialog as a sign to restart.
     */
    void updateProgressBar(int numOfTasks) {
        progressBar.incrementProgressBy(numOfTasks);
        int currentProgress = progressBar.getProgress();
        int maxProgress = progressBar.getMax();

        if (currentProgress < 0 || currentProgress >= maxProgress) {
            cancelProgressBar();
        }
    }

    /**
     * Resets progress to 0 and the max to 1 before cancelling, so the next download starts from an
     * empty bar, and clears the keep-screen-on flag that showProgressBar added.
     */
    void cancelProgressBar() {
        if (progressBar.isShowing()) {
            progressBar.setProgress(0);
            progressBar.setMax(1);
            progressBar.cancel();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A date picker opened on today's date; the chosen date is only echoed back.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month is the picker's zero-based value, so January appears as 0.
            Snackbar.make(view, year + "/" + month + "/" + day, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Tracks live pager fragments by position as the pager creates and destroys them, so the
     * activity can call into fragments it did not create itself.
     */
    public abstract class SmartFragmentPagerAdapter extends FragmentPagerAdapter {
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SmartFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // super.instantiateItem may hand back a fragment the FragmentManager already holds, so
            // registering here also catches restored fragments.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position the pager has not instantiated or has destroyed.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    private class SlidePagerAdapter extends SmartFragmentPagerAdapter {

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates the fragment for a tab with the range in effect when it is made; later range
         * changes reach it through reloadHistory.
         */
        @Override
        public Fragment getItem(int position) {
            String usageType = historyPages[position];
            return HistoryFragment.newInstance(
                    account.getId(),
                    account.getPhoneNumber(),
                    position,
                    usageType,
                    dateFrom,
                    dateTo);
        }

        @Override
        public int getCount() {
            return historyPages.length;
        }
    }

    /**
     * Inserts one page of records for tableName, then decides what happens next. If the dialog is
     * gone but pages remain, it resets the page and forces a new download, which fetches fresh
     * counts. If pages remain, it requests the next page. Otherwise it resets the page and records
     * the update time. The page count is ceil(meta.count / 25); for example, 60 records give 3
     * pages, so pages 1 and 2 lead to another request and page 3 ends the table. An empty page
     * also ends the table.
     */
    private void handleHistoryJSON(String tableName, String jsonString) {
        HistoryTable table = new HistoryTable(tableName);
        int metaCount = 0;
        int recordsCount = 0;

        // Parse JSON string
        try {
            JSONObject json = new JSONObject(jsonString);
            metaCount = json.getJSONObject("meta").getInt("count");
            JSONArray records = json.getJSONArray(tableName);
            recordsCount = records.length();

            // Insert JSON data into local DB
            for (int i = 0; i < recordsCount; i++) {
                JSONObject record = records.getJSONObject(i);
                ContentValues values = new ContentValues();

                // Column 0 of the table's column list is skipped and every other column is copied
                // by name and declared type. A missing text becomes "unknown", a missing integer
                // becomes 0, and a missing real becomes NaN, as org.json's opt methods return.
                for (int x = 1; x < table.columnList.length; x++) {
                    String colName = table.columnList[x][0];
                    String colType = table.columnList[x][1];

                    if (colType.equals(DbSchema.TEXT_TYPE)) {
                        values.put(colName, record.optString(colName,
                                "unknown"));
                    } else if (colType.equals(DbSchema.INT_TYPE)) {
                        values.put(colName, record.optLong(colName));
                    } else if (colType.equals(DbSchema.REAL_TYPE)) {
                        values.put(colName, record.optDouble(colName));
                    }
                }

                getContentResolver().insert(getUri(tableName), values);
                // Each inserted record advances the dialog by one, so its max must equal the total
                // records expected.
                updateProgressBar(1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing failed, metaCount stays 0, so maxPages is 0 and the table is marked as
        // updated.
        int maxPages = (int) Math.ceil(
                metaCount / (double) JSON_PER_PAGE);
        int currentPage = currentJsonPage.get(tableName);

        if (!progressBar.isShowing() &&
                currentPage < maxPages && recordsCount != 0) {
            currentJsonPage.put(tableName, 1);
            // Forced, since the current cycle is already marked as downloaded.
            downloadHistory(true);
        } else if (currentPage < maxPages && recordsCount != 0) {
            currentJsonPage.put(tableName, ++currentPage);
            getRestHistory(tableName);
        } else {
            currentJsonPage.put(tableName, 1);
            setAppHistory(tableName);
        }
    }

    /**
     * Compares the server's meta count with the local row count in the effective range for each
     * table named in the response. An equal count marks that table as updated with nothing to
     * fetch; a different count stores the server count in its slot. The same meta count is
     * compared against every table present. Page requests start only when no slot is still -1 and
     * the total is positive. When every slot is known and the total is 0, the dialog closes and
     * the counts reset. If a slot is still -1, nothing more happens here.
     */
    private void handleHistoryCounts(String jsonString) {
        int metaCount;

        // Parse JSON string
        try {
            JSONObject json = new JSONObject(jsonString);
            metaCount = json.getJSONObject("meta").getInt("count");

            for (int i=0; i<DbSchema.HistoryTables.TABLE_LIST.length; i++) {
                String tableName = DbSchema.HistoryTables.TABLE_LIST[i];

                if (json.has(tableName)) {
                    int localCount = getTableCount(tableName);

                    if (localCount == metaCount) {
                        // no need to download from REST service
                        setAppHistory(tableName);
                        downloadCounts[i] = 0;
                    } else {
                        // count returned from REST service is different than local
                        downloadCounts[i] = metaCount;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        int countTotal = 0;
        boolean allCountsReceived = true;

        for (int count : downloadCounts) {
            if (count >= 0) {
                countTotal += count;
            } else {
                allCountsReceived = false;
            }
        }

        // For example, slots {12, 0, 3} are all received with a total of 15, so the dialog max
        // becomes 15 and pages are requested for calls and data only.
        if (allCountsReceived && countTotal > 0) {
            progressBar.setMax(countTotal);
            getAllRestHistory();
        } else if (allCountsReceived && countTotal <= 0){
            cancelProgressBar();
            resetDownloadCounts();
        }
    }

    // Get last history update from app for the given type
    private String getAppHistory(String tableName) {
        // Reads the last-update timestamp stored for this account, table and cycle end (dateTo);
        // an empty string means none is stored.
        String lastUpdate = "";
        String[] projection = new String[] {DbSchema.SysHistory.COLUMN_LAST_UPDATE};
        String whereClause = "account_id = ? AND history_type = ? AND cycle_end = ?";
        String[] whereClauseArgs = new String[]{String.valueOf(account.getId()),
                tableName, dateTo};
        Cursor cursor = getContentResolver().query(getUri(DbSchema.SysHistory.TABLE_NAME),
                projection, whereClause, whereClauseArgs, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastUpdate = cursor.getString(0);
        }

        cursor.close();

        return lastUpdate;
    }

    // Set last history update for the given type
    private void setAppHistory(String tableName) {
        // Stamps the current UTC time as the last update for this table and cycle end, inserting a
        // row when none exists and updating the row otherwise.
        String timestamp = getAppHistory(tableName);
        int accountId = account.getId();
        String cycleEnd = dateTo;
        int rowsUpdated = 0;

        ContentValues contentValues = new ContentValues();

        if (timestamp.equals("")) {
            // Add history to local DB
            timestamp = NthUtils.toIso8601(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            contentValues.put(DbSchema.SysHistory.COLUMN_ACCOUNT_ID, String.valueOf(accountId));
            contentValues.put(DbSchema.SysHistory.COLUMN_HISTORY_TYPE, tableName);
            contentValues.put(DbSchema.SysHistory.COLUMN_CYCLE_END, cycleEnd);
            contentValues.put(DbSchema.SysHistory.COLUMN_LAST_UPDATE, timestamp);

            getContentResolver().insert(getUri(DbSchema.SysHistory.TABLE_NAME),
                    contentValues);
        } else {
            // Edit history in local DB
            timestamp = NthUtils.toIso8601(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            contentValues.put(DbSchema.SysHistory.COLUMN_LAST_UPDATE, timestamp);

            String where = "account_id = ? AND history_type = ? AND cycle_end = ?";
            String[] whereArgs = {String.valueOf(accountId), tableName, cycleEnd};

            rowsUpdated = getContentResolver().update(
                    getUri(DbSchema.SysHistory.TABLE_NAME),
                    contentValues, where, whereArgs);
        }
    }

    // Delete history entry from app
    private void deleteAppHistory(String tableName) {
        // Only the row for the current cycle end is removed; rows for other cycles stay.
        int accountId = account.getId();
        String cycleEnd = dateTo;
        String where = "account_id = ? AND history_type = ? AND cycle_end = ?";
        String[] whereArgs = {String.valueOf(accountId), tableName, cycleEnd};

        getContentResolver().delete(getUri(DbSchema.SysHistory.TABLE_NAME), where, whereArgs);
    }

    /**
     * Counts local rows for the account in the same range downloads use (dateFromAdj if set,
     * otherwise dateFrom, through dateTo), with both ends included.
     */
    private int getTableCount(String tableName) {
        String startDate = dateFromAdj.equals("")
                            ? dateFrom
                            : dateFromAdj;
        String endDate = dateTo;

        HistoryTable table = new HistoryTable(tableName);
        String[] projection = new String[] {"count(*)"};
        String whereClause = table.colAccountId + " = ? AND DATETIME(" + table.colDate
                + ") BETWEEN DATETIME(?) AND DATETIME(?)";
        String[] whereClauseArgs = new String[]{
                String.valueOf(account.getId()), startDate, endDate};
        Cursor cursor = getContentResolver().query(getUri(tableName),
                projection, whereClause, whereClauseArgs, null);
        int count = 0;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Maps a table name to its content-provider URI, or null for any other name.
     */
    protected Uri getUri(String tableName) {
        Uri uri = null;

        if (tableName.equals(DbSchema.SysHistory.TABLE_NAME)) {
            uri = DbContentProvider.URI_SYS_HIST;
        } else if (tableName.equals(DbSchema.HistoryTables.CALLS)) {
            uri = DbContentProvider.URI_CALLS;
        } else if (tableName.equals(DbSchema.HistoryTables.TEXTS)) {
            uri = DbContentProvider.URI_TEXTS;
        } else if (tableName.equals(DbSchema.HistoryTables.DATA)) {
            uri = DbContentProvider.URI_DATA;
        }

        return uri;
    }

    /**
     * Turns RestClientService broadcasts into the next download step.
     */
    public class ResponseReceiver extends BroadcastReceiver {

        /**
         * Any non-positive status, a 401, or a status of 400 or more shows a toast and closes the
         * dialog, and the download chain stops. An empty error description becomes "Unknown
         * error". Other statuses are routed by task name to the page handler for calls, texts or
         * data, or to the counts handler; any other task name is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra(
                        RestClientService.EXTRA_TASK_NAME);
                action.replace(RestClientService.ACTION_PREFIX, "");
                int statusCode = intent.getIntExtra(
                        RestClientService.EXTRA_STATUS_CODE, 0);
                String statusMessage = intent.getStringExtra(
                        RestClientService.EXTRA_STATUS_DESC);
                String result = intent.getStringExtra(
                        RestClientService.EXTRA_RESULT);

                if (statusCode <= 0) {
                    statusMessage = statusMessage.equals("") ? "Unknown error" :
                            statusMessage;
                    showToast(statusMessage);
                    cancelProgressBar();
                } else if (statusCode == 401) {
                    showToast("Authentication error");
                    cancelProgressBar();
                } else if (statusCode >= 400) {
                    statusMessage = "Server Error: " + statusCode + " "
                            + statusMessage;
                    showToast(statusMessage);
                    cancelProgressBar();
                } else if (RestClientService.ACTION_GET_HISTORY_CALLS.equals(action)) {
                    handleHistoryJSON(DbSchema.HistoryTables.CALLS, result);
                } else if (RestClientService.ACTION_GET_HISTORY_TEXTS.equals(action)) {
                    handleHistoryJSON(DbSchema.HistoryTables.TEXTS, result);
                } else if (RestClientService.ACTION_GET_HISTORY_DATA.equals(action)) {
                    handleHistoryJSON(DbSchema.HistoryTables.DATA, result);
                } else if (RestClientService.ACTION_GET_HISTORY_COUNTS.equals(action)) {
                    handleHistoryCounts(result);
                }
            }

        }
    }

    /**
     * Before Lollipop this gives the FAB an 8 dp right margin and zero on the other sides; on
     * later versions it leaves the layout as it is.
     */
    private void fixFabMargins(FloatingActionButton mFab) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFab.getLayoutParams();
            params.setMargins(0, 0, dpToPx(8), 0);

            mFab.setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels for the screen density, rounding to the nearest pixel. For example, 8
     * dp at density 1.33 gives 10.64, which becomes 11.
     */
    private int dpToPx(float dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

}
