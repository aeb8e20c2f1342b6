package com.obvebex.rpdashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obvebex.rpdashboard.recyclerhelper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

/**
 * Screen listing one account's alerts. The list always ends with a placeholder footer row, so
 * every item count below includes that row.
 */
public class AlertsActivity extends AppCompatActivity {

    static final int ALERTS_HEADER      = -1;
    static final int ALERTS_FOOTER      = -2;
    static final String STATE_VARIABLE  = "state_variable";
    /**
     * Platform line separator, read once.
     */
    static final String LF              = System.getProperty("line.separator");
    protected RecyclerView mRecyclerView;


    // Globals
    RpAccount account;
    int accountId;
    AlertsManager alertsManager;
    LicenseManager lm;
    /**
     * Starts as true and is recomputed from the license before each add.
     */
    boolean restricted = true;
    View empty;
    ViewGroup container;
    FloatingActionButton fab;

    private RecyclerView.LayoutManager mLayoutManager;
    private AlertsAdapter mAdapter;
    AlertDialog alertDialog;


    // --------------------------------------------
    //      LIFECYCLE
    // --------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply Layout
        setContentView(R.layout.activity_alerts);

        // Falls back to account id 0 when the extra is missing. setTitle below dereferences
        // account, so the lookup must find an account.
        accountId = getIntent().getIntExtra(Constants.EXTRA_ACCOUNT_ID, 0);
        account = MainActivity.getAccountById(accountId);
        lm = LicenseManager.getInstance(this);
        restricted = !lm.premiumAllowed();
        container = (ViewGroup) findViewById(R.id.alertsActivityContainer);

        // Set Toolbar Props
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(account.name);

        // Set Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // On Lollipop and later, setStatusBarColor takes effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        }


        // Find things
        empty = findViewById(R.id.alertsEmpty);
        mRecyclerView = (RecyclerView) findViewById(R.id.alertsRecyclerView);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Get AlertsManager from current account
        alertsManager = account.getAlertsManager();
        // allAlerts is read right after this, so the load must come first.
        alertsManager.loadAlerts(this, accountId);

        // Create a "Dummy" footer row (kluge for now) to avoid fab overlay
        ArrayList<Alert> list = alertsManager.allAlerts;
        // The adapter inflates the footer key's view type as a blank footer, which keeps the last
        // real row from sitting under the fab.
        Alert footerDummy = new Alert(Alert.KEY_FOOTER);
        // This list is the manager's own allAlerts, not a copy, so the footer is added there too.
        list.add(footerDummy);

        // Specify an adapter (with swipe/drag gesture ability).
        mAdapter = new AlertsAdapter(this, list);
        mRecyclerView.setAdapter(mAdapter);

        // Add support for drag/swipe gestures
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        // The helper reports drag and swipe gestures to the adapter through the callback.
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mRecyclerView);

        // Show or hide empty list view
        showHideEmpty();

        // Add "Add New" listener
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the limit is hit, featureAllowed shows a snackbar instead and nothing is
                // created.
                if (featureAllowed()) {
                    Alert alert = new Alert();
                    alert.account = accountId;
                    // selectAlertTypeDialog treats STATUS_NEW as an alert not yet saved.
                    selectAlertTypeDialog(alert);
                }
            }
        });

        // Add "Sort Now" listener
        View sortBtn = findViewById(R.id.alertsSortBtn);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortAlerts();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString(STATE_VARIABLE, "Some Value");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed on stop so the dialog window does not outlive the visible activity. Nulling it
        // prevents a second dismiss. Dismissing runs neither the OK nor the cancel listener, so
        // the fab they would show is shown here.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
            showFab();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lm != null) {
            // Lets the LicenseManager singleton drop its reference to this activity.
            lm.releaseContext();
        }

    }

    // --------------------------------------------
    //      MISC ACTIVITY METHODS
    // --------------------------------------------

    private boolean featureAllowed() {
        // Allow multiple alerts for paid users...
        boolean allowed = true;
        // Re-queried on every add, so an upgrade during the session takes effect at once.
        restricted = !lm.premiumAllowed();
        if (restricted) {
            // This is a paid feature... check if more than 1 existing alert
            if (mAdapter.getItemCount() >= 2) {
                // Multiple are not allowed
                allowed = false;
                String snackText = "Multiple alerts not allowed";
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        explainPremium();
                        hideFab();
                    }
                };
                Snackbar.make(mRecyclerView, snackText, Snackbar.LENGTH_LONG)
                        .setAction("WHY?", clickListener)
                        .show();
            }
        }
        return allowed;
    }

    private void explainPremium() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "Free users are allowed one alert per phone number. Please upgrade to premium to enable unlimited alerts.";

        builder.setTitle("Premium Required");
        builder.setMessage(message);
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
        // Kept in the field so onStop can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
        // The fab comes back through the OK and cancel listeners above.
        hideFab();
    }


    private void sortAlerts() {
        closeKeyboard();
        // More than 2 items means at least two real alerts plus the footer. With fewer there is
        // nothing to reorder.
        if (mAdapter.getItemCount() > 2) {
            mAdapter.sortItems();
            // A full refresh, because sorting can move every row.
            mAdapter.notifyDataSetChanged();
            scrollToPosition(0);
            Snackbar.make(mRecyclerView, "Alerts sorted", Snackbar.LENGTH_SHORT)
                    .show();
        }
    }



    protected void selectAlertTypeDialog(final Alert alert) {
        // Drop focus from any input field
        View v = getCurrentFocus();
        if (v!=null) {
            v.clearFocus();
        }

        // Hide Floating Actions Button to hide "bling"
        hideFab();

        // Preselect radio button if alert already created
        int selectedItem = -1;
        // ALERT_KEYS is indexed by positions of ALERT_DESCS, so the two arrays must be parallel.
        // Leaving selectedItem at -1 shows no radio button checked.
        if (alert.status != Alert.STATUS_NEW) {
            for (int i=0; i<Alert.ALERT_DESCS.length; i++) {
                if (Alert.ALERT_KEYS[i] == alert.key) {
                    selectedItem = i;
                    break;
                }
            }
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this,
                R.layout.select_dialog_singlechoice_material,
                Alert.ALERT_DESCS );

        // Set custom title
        // ----------------
        ViewGroup titleCustom = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_title, container, false);
        TextView tv = (TextView) titleCustom.findViewById(R.id.titleText);
        tv.setText("Alert Type");

        // Set alert dialog properties
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleCustom);
        // Setup Spinner
        builder.setSingleChoiceItems(adapter, selectedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // "which" is an index into ALERT_DESCS and is mapped to its key through the
                // parallel ALERT_KEYS.
                alert.setKeyType(Alert.ALERT_KEYS[which]);
                if (alert.status == Alert.STATUS_NEW) {
                    // New alert add to list, default trigger and sort
                    alert.status = Alert.STATUS_ACTIVE;
                    alert.trigger = getDefaultTrigger(alert.key);
                    // last is the footer's index, so the new alert goes just above it. Example: 2
                    // alerts plus footer gives last = 2, and after the insert the footer is at 3.
                    int last = mAdapter.getItemCount()-1;
                    addAlert(last, alert);
                    // Scrolling to the footer brings the new row just above it into view.
                    scrollToPosition(last + 1);
                } else {
                    // Existing alert modified
                    updateAlert(alert);
                }

                // Close dialog
                dialog.dismiss();
                showFab();
            }
        });

        // Show fab on cancel
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showFab();
            }
        });

        // Kept in the field so onStop can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }


    protected void addAlert(int position, Alert alert) {
        // Only unsaved alerts (id 0) are inserted. Any other id is ignored.
        if (alert.id == 0)  {
            // It's a new Alert create, add to database
            Uri createdResult = alertsManager.dbInsertAlert(this, alert);
            // A null result means the insert failed, and the list is left unchanged.
            if (createdResult == null) {
                Snackbar.make(mRecyclerView, "Unable to create alert", Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                // The new row id is the last segment of the returned URI. A URI ending in /42
                // gives id 42. A non-numeric segment makes parseInt throw.
                String lastPos = createdResult.getLastPathSegment();
                alert.id = Integer.parseInt(lastPos);
                mAdapter.addItem(position, alert);
                showHideEmpty();
            }
        }
    }

    protected void updateAlert(Alert alert) {
        // Alerts without a database id are not written, but the keyboard and empty view are still
        // refreshed.
        if (alert.id > 0) {
            // Save Alert into database and update display
            alertsManager.dbUpdateAlert(this, alert);
            int pos = mAdapter.getPosition(alert);
            // RecyclerView throws if notified while it is scrolling or computing a layout, so the
            // row refresh is skipped during a scroll.
            boolean scrolling = (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
            if (!scrolling) {
                mAdapter.notifyItemChanged(pos);
            }
        }
        closeKeyboard();
        showHideEmpty();
    }

    protected void deleteAlert(int position, Alert alert) {
        if (alert != null) {
            if (alert.id > 0) {
                alertsManager.dbDeleteAlert(this, alert);
                // Resetting the id lets an undo go back through addAlert and be inserted again as
                // a new row.
                alert.id = 0;
                // removeItem also records the position and object for undo.
                mAdapter.removeItem(position, alert);
                closeKeyboard();
                showHideEmpty();
            }
        }

    }



    /**
     * The cell, WiFi, SMS, MMS and data keys take their default trigger from the plan's allotment.
     * Any other key defaults to 0, and a negative allotment is clamped to 0.
     */
    protected int getDefaultTrigger(int alertType) {
        int result = 0;

        switch (alertType) {
            case Alert.KEY_CELL:
                result = account.plan.getAllotMinCellTotal();
                break;
            case Alert.KEY_WIFI:
                result = account.plan.getAllotMinWifiTotal();
                break;
            case Alert.KEY_SMS:
                result = account.plan.getAllotMsgSmsTotal();
                break;
            case Alert.KEY_MMS:
                result = account.plan.getAllotMsgMmsTotal();
                break;
            case Alert.KEY_DATA:
                result = account.plan.getAllotDataMBTotal();
                break;
            default:
                break;
        }
        if (result < 0) {
            result = 0;
        }

        return result;
    }




    protected void showHideEmpty() {
        // Only the footer row left means the list is empty
        if (mAdapter.getItemCount() <= 1) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    protected void hideFab() {
        fab.hide();
    }

    protected void showFab() {
        fab.show();
    }

    protected void scrollToPosition(int pos) {
        mLayoutManager.scrollToPosition(pos);
    }

    protected void closeKeyboard() {
        View v = getCurrentFocus();
        if (v!=null) {
            v.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the recycler's window token, so the keyboard hides whichever view had focus.
        imm.hideSoftInputFromWindow(mRecyclerView.getWindowToken(), 0);
    }

    private void fixFabMargins(FloatingActionButton mFab) {
        // Below API 21, the fab gets an explicit 8dp right margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFab.getLayoutParams();
            p.setMargins(0, 0, dpToPx(8), 0);
            mFab.setLayoutParams(p);
        }
    }

    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. 8dp at density 1.33 gives 10.64 + 0.5, which is
        // 11 instead of a truncated 10.
        return (int) (dp * scale + 0.5f);
    }


    protected void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Centers the toast on screen instead of using the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }



}
