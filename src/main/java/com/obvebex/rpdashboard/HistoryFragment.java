/*
 * Shows one account's usage records of one type (calls, texts or data) within a date range, read
 * from a content provider through a CursorLoader. onCreate reads the factory arguments, picks the
 * history table and unit label from the usage type, builds a SimpleCursorAdapter whose binder
 * formats each row, and starts the loader. onCreateLoader builds its query from the same usage
 * type, table columns and dates. onLoadFinished swaps the rows into the adapter, and
 * calculateTotals sums units and cost into the header; these sums survive state saves. onResume
 * picks up a new date range from the host HistoryActivity and restarts the loader, and row clicks
 * open dialogs that dial, message, or copy the number and open a web page, hiding the host's
 * floating button while a dialog is up.
 */
package com.obvebex.rpdashboard;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Fragment listing the usage history of one account for one usage type.
 */
public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    static final String TAG = HistoryFragment.class.getSimpleName();
    static final String LF = System.getProperty("line.separator");

    /**
     * Keys for the argument Bundle that newInstance writes and onCreate reads back, so a key
     * renamed in one place must be renamed in the other.
     */
    private static final String ARG_ACCOUNT_ID = "accountId";
    private static final String ARG_PHONE_NUMBER = "phoneNumber";
    private static final String ARG_POSITION = "position";
    private static final String ARG_USAGE_TYPE = "usageType";
    private static final String ARG_FROM_DATE = "fromDate";
    private static final String ARG_TO_DATE = "toDate";
    /**
     * Keys under which onSaveInstanceState stores the totals so that onCreate can restore them
     * when the fragment is recreated.
     */
    static final String STATE_UNITS_SUM = "unitsSum";
    static final String STATE_COST_SUM = "costSum";

    /**
     * Copied from the arguments in onCreate. fromDate and toDate are later replaced by onResume
     * and reloadHistory, and they feed both the query and the header text.
     */
    int accountId;
    String phoneNumber;
    int position;
    String usageType;
    String fromDate;
    String toDate;
    /**
     * Unit label chosen in onCreate from usageType. It is appended to the header total and is the
     * default unit text in each row.
     */
    String usageUnit;
    /**
     * Holds the dialog this fragment built most recently. Each dialog method cancels it if it is
     * showing before replacing it, and the choice handlers cancel it through this field.
     */
    AlertDialog alertDialog;

    /**
     * Built once in initAdapter. The loader callbacks only swap cursors into it.
     */
    SimpleCursorAdapter adapter;
    /**
     * Set in onCreateView. The header methods, dialog title inflation and snackbars all look up
     * views in it, so they need the view to exist first.
     */
    ViewGroup root;
    /**
     * Column names of the table chosen in onCreate. It stays null when usageType matches none of
     * the four plan types.
     */
    HistoryTable table;
    /**
     * When true, data usage is read from the per-day URI with an added daily_units column, and
     * data rows show a date without a time.
     */
    boolean dataPerDay = true;

    /**
     * Totals for the loaded rows, rebuilt from zero on every load. For calls unitsSum counts
     * minutes, for texts it counts rows, and for data it holds raw units that updateHeader
     * converts to MB.
     */
    long unitsSum = 0;
    double costSum = 0;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance(int accountId, String phoneNumber, int position, String usageType,
                                              String fromDate, String toDate) {
        // Arguments go into a Bundle rather than the constructor because the framework recreates
        // fragments through the empty constructor and hands the same Bundle back.
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACCOUNT_ID, accountId);
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_USAGE_TYPE, usageType);
        args.putString(ARG_FROM_DATE, fromDate);
        args.putString(ARG_TO_DATE, toDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Initialize loader with ID for specific:
         * - account ID for account identification
         * - usageType (Cell, SMS, MMS, Data) for history section handled by
         *      each fragment.
         * - fromDate and toDate for time period filter.
         */

        if (getArguments() != null) {
            accountId = getArguments().getInt(ARG_ACCOUNT_ID);
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            position = getArguments().getInt(ARG_POSITION);
            usageType = getArguments().getString(ARG_USAGE_TYPE);
            fromDate = getArguments().getString(ARG_FROM_DATE);
            toDate = getArguments().getString(ARG_TO_DATE);
        }

        // A fresh start zeroes the totals. On recreation the saved sums fill the header until the
        // loader delivers rows and calculateTotals recomputes them.
        if (savedInstanceState == null) {
            unitsSum = 0;
            costSum = 0.0;
        } else {
            unitsSum = savedInstanceState.getLong(STATE_UNITS_SUM);
            costSum = savedInstanceState.getDouble(STATE_COST_SUM);
        }

        // SMS and MMS share the texts table and the message unit. Per row they differ only by the
        // mode column, which sets the icon and unit label. Any other usage type leaves usageUnit
        // and table null.
        if (usageType.equals(Plan.CELL)) {
            usageUnit = Plan.UNIT_MIN;
            table = new HistoryTable(DbSchema.HistoryTables.CALLS);
        } else if (usageType.equals(Plan.SMS)) {
            usageUnit = Plan.UNIT_MSG;
            table = new HistoryTable(DbSchema.HistoryTables.TEXTS);
        } else if (usageType.equals(Plan.MMS)) {
            usageUnit = Plan.UNIT_MSG;
            table = new HistoryTable(DbSchema.HistoryTables.TEXTS);
        } else if (usageType.equals(Plan.DATA)) {
            usageUnit = Plan.UNIT_MB;
            table = new HistoryTable(DbSchema.HistoryTables.DATA);
        }

        // Order matters here. table must be set before initAdapter and the loader read its
        // columns, and the adapter must exist before populateHistory hands it to the list and the
        // loader callbacks use it.
        initAdapter();
        populateHistory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_history, container, false);

        ListView listView = root.findViewById(android.R.id.list);
        // The footer is added to the list here, before ListFragment attaches its stored adapter
        // after this method returns. The item click listener skips this footer by its view id, and
        // the long-click listener sees it as a null item.
        View footer = inflater.inflate(R.layout.listview_history_footer, null);
        listView.addFooterView(footer);

        // Shows the restored or zero totals and the argument dates right away, before any rows
        // load.
        updateHeader();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The click listeners need getListView, which works only once the view has been created,
        // so they are set here rather than in onCreate.
        setupHistoryOptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host HistoryActivity holds the date range picked there. An empty dateFrom means
        // nothing has been picked, so the argument dates stay. A reload happens only when the
        // start date differs, compared ignoring case, so a change to the end date alone does not
        // reload.
        HistoryActivity parent = ((HistoryActivity) getActivity());
        if(!parent.dateFrom.equals("")) {
            if (!parent.dateFrom.equalsIgnoreCase(fromDate)) {
                fromDate = parent.dateFrom;
                toDate = parent.dateTo;
                reloadHistory(fromDate, toDate);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The totals are put into the Bundle before super so they are saved along with the
        // fragment's own state.
        savedInstanceState.putLong(STATE_UNITS_SUM, unitsSum);
        savedInstanceState.putDouble(STATE_COST_SUM, costSum);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri qUri;
        String qSelection;
        String[] qSelectionArgs;

        // Create a projection of entire rows for each table.
        String[] projection = new String[table.columnList.length];

         // Iterate through each column of the table and add to the projection.
        for (int i = 0; i < table.columnList.length; i++) {
            // Column names are the first entry of each row in table.columnList. initAdapter builds
            // its column list with the same loop, so the adapter's columns line up with this
            // projection.
            projection[i] = table.columnList[i][0];
        }

        String qSortOrder;

        // Create base selection and sort order.  Each qUri we choose should match fields here.
        qSelection = table.colAccountId + " = ? AND DATETIME(" + table.colDate + ") " + // This part match in all tables
                "BETWEEN DATETIME(?) AND DATETIME(?)";
        // Both the date column and the two bound dates pass through SQLite DATETIME, so they
        // compare as normalised date-time values. Each branch below must supply arguments in the
        // order account id, from date, to date, then any placeholder it appends.
        qSortOrder = table.colDate + " DESC";

        if (usageType.equals(Plan.CELL)) {
            qUri = DbContentProvider.URI_CALLS;
            qSelection += " AND " + table.colStatus + " = ?";                        // This part is only for phone_calls
            // Calls append a status test, so the fourth argument limits results to rows whose
            // status is completed.
            qSelectionArgs = new String[]{String.valueOf(accountId), fromDate, toDate, "completed"};
        } else if (usageType.equals(Plan.SMS) || usageType.equals(Plan.MMS)) {
            qUri = DbContentProvider.URI_TEXTS;
            // SMS and MMS use the same URI and filter. The mode column later tells them apart row
            // by row.
            qSelectionArgs = new String[]{String.valueOf(accountId), fromDate, toDate};
        } else if (usageType.equals(Plan.DATA)) {
            if(dataPerDay) {
                // Per-day data uses its own URI. The projection is rebuilt one slot longer to add
                // a summed units column aliased daily_units, which the binder and calculateTotals
                // read instead of the units column while dataPerDay is set.
                qUri = DbContentProvider.URI_DATA_BY_DATE;
                projection = new String[table.columnList.length + 1];
                for (int i = 0; i < table.columnList.length; i++) {
                    projection[i] = table.columnList[i][0];
                }
                projection[table.columnList.length] = "Sum(" + table.colUnits + ") AS `daily_units`";
            } else {
                qUri = DbContentProvider.URI_DATA;
                qSelection += "";
            }
            qSelectionArgs = new String[]{String.valueOf(accountId), fromDate, toDate};
        } else {
            return null;
        }

        // The CursorLoader runs the query off the main thread and hands the resulting cursor to
        // onLoadFinished.
        return new CursorLoader(
                getActivity(),
                qUri,
                projection,
                qSelection,
                qSelectionArgs,
                qSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // This swaps the new cursor into the adapter.
        adapter.swapCursor(data);
        // Totals are computed from the same cursor the adapter now holds. calculateTotals moves
        // the cursor, but the adapter repositions it itself before binding each row.
        calculateTotals(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() is about to be closed.
        // We need to make sure we are no longer using it.
        adapter.swapCursor(null);
    }

    // Loader id is the account id followed by the position of the account in the list.
    private int loaderId() {
        // Builds the loader id by joining the decimal digits of accountId and position; for
        // example, account 12 at position 3 gives 123. An accountId of zero always uses id 0.
        return (accountId == 0) ? 0 : Integer.valueOf(String.valueOf(accountId) + String.valueOf(position));
    }

    void reloadHistory(String fDate, String tDate) {
        // The old cursor is dropped and the header shows "Loading..." so that rows and totals from
        // the previous dates don't linger. restartLoader then discards the loader for this id and
        // builds a new one through onCreateLoader with the new dates.
        adapter.swapCursor(null);
        clearHeader();
        fromDate = fDate;
        toDate = tDate;
        getLoaderManager().restartLoader(loaderId(), null, this);
        setListAdapter(adapter);
    }

    void populateHistory() {
        // initLoader reuses an existing loader with this id, as after a configuration change, and
        // redelivers its last cursor instead of creating a new loader.
        getLoaderManager().initLoader(loaderId(), null, this);
        setListAdapter(adapter);
    }

    private void initAdapter() {
        // Same column order as the projection in onCreateLoader.
        String[] cols = new String[table.columnList.length];
        for (int i=0; i<table.columnList.length; i++) {
            cols[i] = table.columnList[i][0];
        }
        // These views pair with the columns by index only. The binder reads each value by column
        // name, so the pairing decides which views the adapter calls the binder for, not which
        // data they show.
        int[] views = new int[]{
                R.id.hist_row_day,
                R.id.hist_row_datetime,
                R.id.hist_row_icon,
                R.id.hist_row_direction,
                R.id.hist_row_status,
                R.id.hist_row_number,
                R.id.hist_row_units,
                R.id.hist_row_cost
        };

        /* To match columns with views in case array lengths are different, we create
            two additional arrays from[] and to[] with identical length,
            e.g. length of the bigger array of two.
            View id for extra columns settled to R.id.hist_row_temp, extra views are bound to the _id column. */
        int cCount = cols.length;
        int vCount = views.length;
        // For example, 6 columns and 8 views give length 8, with the last two views bound to the
        // _id column. With 10 columns and 8 views, the two extra columns map to hist_row_temp,
        // which the binder skips.
        int maxLength = Math.max(cCount, vCount);
        String[] from = new String[maxLength];
        for (int i = 0; i < maxLength; i++) {
            if (i < cCount)    from[i] = cols[i];
            else               from[i] = table._id;
        }
        int[] to = new int[maxLength];
        for (int i = 0; i < maxLength; i++) {
            if (i < vCount)    to[i] = views[i];
            else               to[i] = R.id.hist_row_temp;
        }

        // Starts with no cursor, since the loader supplies one later. Flags of 0 means the adapter
        // registers no observer of its own.
        adapter = new SimpleCursorAdapter(
                getActivity(),              // Context
                R.layout.listview_history_row,  // Layout
                null,                       // Cursor (initial)
                from,
                to,
                0);                         // Flags

        // The view binder looks up each view id explicitly and formats the cursor data for it.
        SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Defaults used by the status and icon cases.
                String status = "";
                int iconResource = R.drawable.ic_samara;
                // The switch is on the view id rather than columnIndex, because each case fetches
                // its own column by name. Returning true tells the adapter the view is handled;
                // the default false lets the adapter bind it itself.
                switch (view.getId()) {
                    // Padding views added by initAdapter get no content.
                    case R.id.hist_row_temp :
                        return true;
                    case R.id.hist_row_pri_key:
                        // handle primary key here
                        TextView tId = (TextView) view;
                        tId.setText(String.valueOf(cursor.getLong(cursor.getColumnIndex(table._id))));
                        return true;
                    case R.id.hist_row_day:
                        // handle date here
                        TextView tDay = (TextView) view;
                        // Derives the short weekday name from the date column.
                        tDay.setText(NthUtils.toShortDayOfWeek(cursor.getString(cursor.getColumnIndex(table.colDate))));
                        return true;
                    case R.id.hist_row_datetime:
                        // handle datetime here
                        TextView tDatetime = (TextView) view;
                        String datetime = cursor.getString(cursor.getColumnIndex(table.colDate));
                        // Per-day data rows represent a whole day, so they show the date alone.
                        // All other rows show the date with its time.
                        if(usageType.equals(Plan.DATA) && dataPerDay){
                            tDatetime.setText(NthUtils.toFullDate(datetime));
                        } else {
                            tDatetime.setText(NthUtils.toFullDateTime(datetime));
                        }

                        return true;
                    case R.id.hist_row_status:
                        // handle status here
                        TextView tStatus = (TextView) view;
                        if (usageType.equals(Plan.CELL_DESC) && MainActivity.devMode) {
                        }
                        tStatus.setText(status);
                        return true;
                    case R.id.hist_row_icon:
                        // handle icon here
                        ImageView iIcon = (ImageView) view;
                        // Calls and data have fixed icons. For texts, a mode of "mms" in any
                        // letter case picks the MMS icon, and any other mode picks the SMS icon.
                        if (usageType.equals(Plan.CELL)) {
                            iconResource = R.drawable.ic_usage_minutes;
                        } else if (usageType.equals(Plan.SMS) || usageType.equals(Plan.MMS)) {
                            String mode = cursor.getString(cursor.getColumnIndex(table.colMode));
                            if("mms".equalsIgnoreCase(mode)) {
                                iconResource = R.drawable.ic_usage_mms;
                            } else {
                                iconResource = R.drawable.ic_usage_sms;
                            }
                        } else if (usageType.equals(Plan.DATA)) {
                            iconResource = R.drawable.ic_usage_data;
                        }
                        iIcon.setImageResource(iconResource);
                        return true;
                    case R.id.hist_row_direction:
                        // handle direction here
                        ImageView iDirection = (ImageView) view;
                        int rIcon;
                        if(usageType.equals(Plan.DATA)) {
                            // Data rows have no direction. Setting resource 0 clears any arrow
                            // left in a recycled row view.
                            iDirection.setImageResource(0);
                            return true;
                        }
                        String direction = cursor.getString(cursor.getColumnIndex(table.colDirection));
                        // "inbound" in any letter case gets the inbound arrow; every other
                        // direction value gets the outbound arrow.
                        if (direction.equalsIgnoreCase("inbound")) {
                            rIcon = R.drawable.ic_history_inbound;
                        } else {
                            rIcon = R.drawable.ic_history_outbound;
                        }
                        iDirection.setImageResource(rIcon);
                        return true;
                    case R.id.hist_row_number:
                        // handle number here
                        TextView tNumber = (TextView) view;
                        String number;
                        if(usageType.equals(Plan.DATA)) {
                            String mode = cursor.getString(cursor.getColumnIndex(table.colMode));
                            if(dataPerDay) {
                                // A per-day row has no single mode, so it gets a fixed label.
                                // Per-record rows prefix the upper-cased mode.
                                number = "Mobile Data";
                            } else {
                                number = mode.toUpperCase() + " Mobile Data";
                            }
                        } else {
                            direction = cursor.getString(cursor.getColumnIndex(table.colDirection));
                            String origNumber = cursor.getString(cursor.getColumnIndex(table.colOrigNumber));
                            String destNumber = cursor.getString(cursor.getColumnIndex(table.colDestNumber));
                            // The other party is the origin number for inbound records and the
                            // destination otherwise. The click listener later reads this formatted
                            // text back from the view as the number to dial or message.
                            number = direction.equalsIgnoreCase("inbound") ? origNumber : destNumber;
                            number = NthUtils.formatPhoneNumber(number);
                        }
                        tNumber.setText(number);
                        return true;
                    case R.id.hist_row_units:
                        // handle units here
                        TextView tUnits = (TextView) view;
                        String qtyStr = "";
                        String unitStr = usageUnit;
                        if(usageType.equals(Plan.CELL)) {
                            // Each call's stored units are turned into whole minutes by
                            // millisToMinRoundUp, the same conversion calculateTotals adds up, so
                            // the rows and the header total agree.
                            long units = NthUtils.millisToMinRoundUp(cursor.getLong(cursor.getColumnIndex(table.colUnits)));
                            qtyStr = String.valueOf(units);
                        } else if (usageType.equals(Plan.SMS) || usageType.equals(Plan.MMS)) {
                            String mode;
                            // Every text row counts as one message, and its unit label comes from
                            // its mode, the same way the icon case chooses.
                            qtyStr = "1";
                            mode = cursor.getString(cursor.getColumnIndex(table.colMode));
                            if("mms".equalsIgnoreCase(mode)) {
                                unitStr = Plan.UNIT_MMS;
                            } else {
                                unitStr = Plan.UNIT_SMS;
                            }
                        } else if (usageType.equals(Plan.DATA)) {
                            long units = cursor.getLong(cursor.getColumnIndex((dataPerDay) ? "daily_units" : table.colUnits));
                            double dQty = NthUtils.toMB(units);
                            // Amounts below 0.01 MB show as "< 0.01" rather than rounding to 0.00.
                            // Otherwise the value shows with two decimals.
                            if(dQty < 0.01) {
                                qtyStr = "< 0.01";
                            } else {
                                qtyStr = String.format("%.2f ", dQty);
                            }
                        }
                        tUnits.setText(qtyStr + " " + unitStr);
                        return true;
                    case R.id.hist_row_cost:
                        // handle cost here
                        TextView tCost = (TextView) view;
                        String costStr;
                        if(usageType.equals(Plan.DATA)){
                            // Data shows a dash in place of cost, and the header shows $N/A for it
                            // too.
                            costStr = "-";
                        } else {
                            double cost = cursor.getDouble(cursor.getColumnIndex(table.colCost));
                            costStr = String.format("$%.2f", cost);
                            // A positive cost is shown in orange and anything else in gray; for
                            // example, 0.25 shows as "$0.25" in orange and 0.0 as "$0.00" in gray.
                            tCost.setTextColor(ContextCompat.getColor(getContext(), (cost > 0) ? R.color.orange : R.color.gray));
                        }
                        tCost.setText(costStr);
                        return true;
                    default:
                        // Views not handled above fall back to the adapter's own binding.
                        return false;
                }
            }
        };
        adapter.setViewBinder(binder);
    }

    private void calculateTotals(Cursor cursor) {

        // Reset first so a reload never adds onto the previous period's totals.
        unitsSum = 0;
        costSum = 0;

        // Moving before the first row lets the loop visit every row whatever position the adapter
        // left. An empty cursor leaves both sums at zero.
        cursor.moveToPosition(-1);        // sets the cursor to invalid position as initial
        while (cursor.moveToNext()) {

            if(usageType.equals(Plan.CELL)) {
                // Minutes are rounded per call before adding, so the total equals the sum of the
                // per-row values shown.
                unitsSum += NthUtils.millisToMinRoundUp(cursor.getLong(cursor.getColumnIndex(table.colUnits)));
                costSum += cursor.getDouble(cursor.getColumnIndex(table.colCost));
            } else if(usageType.equals(Plan.SMS) || usageType.equals(Plan.MMS)) {
                unitsSum += 1;
                costSum += cursor.getDouble(cursor.getColumnIndex(table.colCost));
            } else if(usageType.equals(Plan.DATA)) {
                // Data adds raw units, from daily_units when grouped per day. No cost is added, so
                // costSum stays 0 for data.
                unitsSum += cursor.getLong(cursor.getColumnIndex((dataPerDay) ? "daily_units" : table.colUnits));
                //cost is not applicable
            }
        }
        updateHeader();
    }

    private void updateHeader() {
        // Skipped while the fragment isn't attached to an activity, so a late loader delivery
        // doesn't touch the header.
        if (isAdded()) {

            String totalUnits;
            String totalCost;

            if (usageType.equals(Plan.DATA)) {
                // Data totals are converted with toMBRounded. Other types show the count directly
                // beside usageUnit.
                totalUnits = String.valueOf(NthUtils.toMBRounded(unitsSum));
                totalCost = "$N/A";
            } else {
                totalUnits = String.valueOf(unitsSum);
                totalCost = String.format("$%.2f", costSum);
            }

            TextView totalUnitsView = root.findViewById(R.id.histHeaderUnitSum);
            TextView totalCostView = root.findViewById(R.id.histHeaderCostSum);
            totalUnitsView.setText(totalUnits + " " + usageUnit);
            totalCostView.setText(totalCost);

            TextView headerCycle = root.findViewById(R.id.historyHeader);
            // The header range text is built from the current fromDate and toDate, so a reload
            // updates it.
            headerCycle.setText(NthUtils.toMonthDate(fromDate) + " - " + NthUtils.toFullDate(toDate));
        }
    }

    /**
     * Unlike updateHeader, this has no isAdded check and relies on root already being set. Its
     * caller, reloadHistory, is reached from onResume after the view exists.
     */
    protected void clearHeader() {
        TextView headerCycle = root.findViewById(R.id.historyHeader);
        TextView totalUnitsView = root.findViewById(R.id.histHeaderUnitSum);
        TextView totalCostView = root.findViewById(R.id.histHeaderCostSum);
        headerCycle.setText("Loading...");
        totalUnitsView.setText("");
        totalCostView.setText("");
    }

    // --------------------------------------------------------------------------------------------------
    // Debug Options Dialog
    // --------------------------------------------------------------------------------------------------
    protected void showToast(String message){
        //show the toast
        int duration = Toast.LENGTH_SHORT;
        // A short toast centred on screen.
        Toast toast = Toast.makeText(getActivity(), message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showDebugInfo(final String message) {

        // Only one dialog is kept at a time; a showing one is cancelled before it is replaced.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }

        // An empty message is replaced so the dialog never opens blank.
        final String niceMessage = (message.isEmpty()) ? "No debug data" : message;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The root is passed only for layout parameters. attachToRoot is false, so the title stays
        // out of the fragment's view tree.
        ViewGroup customTitle = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, root,false);
        TextView titleText = customTitle.findViewById(R.id.titleText);
        titleText.setText("Debug Information");
        builder.setCustomTitle(customTitle);
        builder.setMessage(niceMessage);

        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // Pressing OK or cancelling both restore the host's floating button, which is hidden
            // while the dialog shows.
            public void onClick(DialogInterface dialog, int id) {
                // closed
                ((HistoryActivity) getActivity()).showFab();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((HistoryActivity) getActivity()).showFab();
            }
        });

        alertDialog = builder.create();
        // The casts here and below need the host activity to be a HistoryActivity.
        alertDialog.show();
        ((HistoryActivity) getActivity()).hideFab();

    }

    private void setupHistoryOptions() {

        // Long-press debug output is enabled only when the pref_show_debug preference is true, and
        // it defaults to off.
        boolean showDebug = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_show_debug", false);

        // Enable Long Click Only if Debug mode is enabled
        if(showDebug) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // For a data row, the adapter's item is its cursor moved to that row.
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    // The footer row has no cursor behind it.
                    if (c == null) {
                        return false;
                    }
                    String colName;
                    String[] cols = c.getColumnNames();
                    String message = "";
                    // Starts at the second column, skipping the first, and lists each remaining
                    // column as name=value on its own line.
                    for (int i = 1; i < cols.length; i++) {
                        colName = cols[i];
                        message += "\n" + colName + "=" + c.getString(i);
                    }
                    showDebugInfo(message);
                    return true;
                }
            });
        }

        // Enable Working Selection Dialog
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row is identified by its layout id and ignored.
                if(view.getId() == R.id.hist_footer_row) {
                    return;
                }
                // The number comes from the row's displayed text, so dialogs get the formatted
                // number. Data rows have no options, so a click on one does nothing.
                TextView number = view.findViewById(R.id.hist_row_number);
                String arg;
                switch (usageType) {
                    case Plan.CELL:
                        arg = number.getText().toString();
                        showHistoryOptions(arg, R.drawable.ic_usage_minutes_blank);
                        break;
                    case Plan.SMS:
                        arg = number.getText().toString();
                        showHistoryOptions(arg, R.drawable.ic_usage_sms_blank);
                        break;
                    case Plan.MMS:
                        arg = number.getText().toString();
                        showHistoryOptions(arg, R.drawable.ic_usage_mms_blank);
                        break;
                    case Plan.DATA:
                        break;
                }
            }
        });
    }

    private void showHistoryOptions(final String arg, final int icon) {
        // This list will represent options available for each actions/items

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Item order must match the which indexes handled below: Call at 0, Message at 1, Block at
        // 2.
        String[] list = new String[]{"Call", "Message", "Block"};
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.select_dialog_item_material, list);


        ViewGroup customTitle = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_title_list, root,false);
        ImageView titleIcon = customTitle.findViewById(R.id.titleIcon);
        TextView titleText = customTitle.findViewById(R.id.titleText);
        titleText.setText(arg);
        builder.setCustomTitle(customTitle);
        // -1 leaves no item checked. Call and Message cancel the list after starting their intent.
        // Block doesn't cancel it here, because actionBlockDialog cancels the showing list itself
        // before opening its own dialog.
        builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        actionCall(arg);
                        alertDialog.cancel();
                        break;
                    case 1:
                        actionMessage(arg);
                        alertDialog.cancel();
                        break;
                    case 2:
                        actionBlockDialog(arg);
                        break;
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((HistoryActivity) getActivity()).showFab();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
        ((HistoryActivity) getActivity()).hideFab();
    }

    /**
     * Builds a one-item Data Options list. After any choice the dialog is cancelled and the
     * floating button restored.
     */
    private void showDataOptions(String arg) {
        // This list will represent options available for each actions/items

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = "Data Options";
        builder.setTitle(title);
        String[] list = new String[]{"Details"};

        builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        actionDetails();
                        break;
                }
                alertDialog.cancel();
                ((HistoryActivity) getActivity()).showFab();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((HistoryActivity) getActivity()).showFab();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
        ((HistoryActivity) getActivity()).hideFab();
    }

    /**
     * Replaces the options list held in alertDialog with a confirmation dialog that offers the
     * website or cancel.
     */
    private void actionBlockDialog(final String arg){
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = "Block Call";
        builder.setTitle(title);
        builder.setMessage(R.string.history_action_block);

        // Add the buttons
        builder.setPositiveButton("Go to Website", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Action: Go to website
                actionBlock(arg);
            }
        });
        // The neutral Cancel button and a dismiss by cancelling both restore the floating button.
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // closed
                ((HistoryActivity) getActivity()).showFab();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((HistoryActivity) getActivity()).showFab();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
        ((HistoryActivity) getActivity()).hideFab();
    }

    // -----------------------------------------------------------------------------------------------
    // Actions for Each Choices
    // -----------------------------------------------------------------------------------------------
    private void actionCall(String arg) {
        // Hyphens are stripped before building the tel: URI. ACTION_DIAL only opens the dialer
        // with the number filled in and places no call. resolveActivity checks that some app
        // handles the intent before startActivity, and a snackbar shows when none does.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + arg.replace("-", "")));
        if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(callIntent);
        } else {
            Snackbar.make(root, "Dialer app not found", Snackbar.LENGTH_SHORT).show();
        }
        ((HistoryActivity) getActivity()).showFab();
    }

    private void actionMessage(String arg) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // Hyphens are stripped and whitespace trimmed before building the smsto: URI, and the same
        // resolve check guards startActivity.
        smsIntent.setData(Uri.parse("smsto:" + arg.replace("-", "").trim()));
        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(smsIntent);
        } else {
            Snackbar.make(root, "SMS app not found", Snackbar.LENGTH_SHORT).show();
        }
        ((HistoryActivity) getActivity()).showFab();
    }

    /**
     * NewApi lint is suppressed because the newer clipboard API is reached only behind the SDK
     * check below.
     */
    @SuppressLint("NewApi")
    private void actionBlock(String arg)
    {
        // Copy to Clipboard for Manual Pasting
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            // Releases before Honeycomb use the older text-only ClipboardManager; later ones take
            // a ClipData labelled as a telephone number.
            ClipboardManager clipboard =  (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(arg);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Telephone Number", arg);
            clipboard.setPrimaryClip(clip);
        }
        // Go to Website (in an external browser)
        if(accountId > 0) {
            // The URL comes from a string resource whose {account_id} placeholder is replaced.
            // When accountId is not positive no page opens, though the number has already been
            // copied.
            String url = getString(R.string.rp_call_filter_url).replace("{account_id}",String.valueOf(accountId));
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(url));
            if (urlIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(urlIntent);
            } else {
                Snackbar.make(root, "Web browser not found", Snackbar.LENGTH_SHORT).show();
            }
        }
        ((HistoryActivity) getActivity()).showFab();
    }

    private void actionDetails()
    {
        // Shows a snackbar with fixed text.
        Snackbar.make(root, "actionDetails", Snackbar.LENGTH_SHORT).show();
    }

}
