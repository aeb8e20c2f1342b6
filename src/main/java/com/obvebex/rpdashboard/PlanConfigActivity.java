/*
 * Lets the user pick a phone plan for one account, edit its allotments, overage rates, fee and
 * renewal day, and then store the result or delete the stored plan. onCreate binds the form fields
 * into two parallel arrays. initActivity builds the static basePlans list (a placeholder, a custom
 * entry and every active or grandfathered known plan), fills the dropdown and wires the buttons.
 * Choosing an entry calls populatePlanDetails, which copies that plan into the fields; Save
 * validates them and writes them into the account's Plan before inserting it, while Reset asks for
 * confirmation and then deletes the stored plan. Both paths end the activity with RESULT_OK.
 */
package com.obvebex.rpdashboard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

public class PlanConfigActivity extends AppCompatActivity {
    
    /**
     * Used as id, sourceId and sortOrder of the "[ Select a plan ]" entry; its negative sourceId
     * is what savePlanDetails refuses as no selection.
     */
    private static final int  PLACEHOLDER_ID = -1234;
    /**
     * Written to the saved plan's sortOrder when it is custom or differs from the entry it came
     * from; savePlanDetails treats a stored plan carrying this value as a newly selected plan.
     */
    protected static final int DIFF_PLAN_SORT_ORDER = -999;
    /**
     * The id, sourceId and sortOrder of the "Custom Plan" entry, and the only negative sourceId
     * that savePlanDetails accepts.
     */
    protected static final int CUSTOM_PLAN_ID = -1;
    /**
     * A decimal number as a rate or fee field takes it, such as "2", "2.", ".5" or "2.50".
     */
    private static final String DECIMAL = "\\d+\\.?\\d*|\\.\\d+";
    
    private RpAccount account;
    /**
     * Static, so shared by every instance; rebuilt from scratch on each initActivity call, and its
     * index order matches the dropdown entries, so a spinner position indexes straight into it.
     */
    private static ArrayList<Plan> basePlans;
    
    private int accountId;
    View root;
    EditText editAllotCell;
    EditText editAllotWifi;
    EditText editAllotSms;
    EditText editAllotSmsIntl;
    EditText editAllotMms;
    EditText editAllotData;
    EditText editOverCell;
    EditText editOverWifi;
    EditText editOverSms;
    EditText editOverSmsIntl;
    EditText editOverMms;
    EditText editOverData;
    EditText editPlanFee;
    EditText editRenewDay;
    
    /**
     * Kept in the same order as the allotment and rate arrays built in populatePlanDetails: cell,
     * wifi, SMS, international SMS, MMS, data; reordering one side breaks the index pairing.
     */
    EditText[] editAllots;
    EditText[] editOvers;
    
    /**
     * Index in basePlans of the entry last chosen in the dropdown; savePlanDetails takes the plan
     * to save from here.
     */
    private int curSelection;
    /**
     * Index of the entry whose sourceId matches the account's current plan; while that entry is
     * chosen the fields show the account's own, possibly edited, plan rather than the base entry.
     * Stays 0 when no entry matches.
     */
    private int savedSelection;
    
    /**
     * Shared by the reset and help dialogs; each dismisses the previous one before showing its
     * own, so at most one of them is on screen.
     */
    private AlertDialog alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_plan);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar firstActionBar = getSupportActionBar();
        firstActionBar.setDisplayHomeAsUpEnabled(true);
        
        // make status bar color match actionBar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        }


        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing; the account lookup and everything after it
        // depend on this id.
        accountId = intent.getIntExtra(Constants.EXTRA_ACCOUNT_ID, 0);
        account = MainActivity.getAccountById(accountId);

        // On Honeycomb or older the title goes through the support action bar directly; on newer
        // versions it goes through the activity title.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            firstActionBar.setTitle(account.name);
        } else {
            setTitle(account.name);
        }

        root = findViewById(R.id.configPlanContent);
        
        editAllotCell = (EditText)findViewById(R.id.configPlanEditAllotCell);
        editAllotWifi = (EditText)findViewById(R.id.configPlanEditAllotWifi);
        editAllotSms = (EditText)findViewById(R.id.configPlanEditAllotSms);
        editAllotSmsIntl = (EditText)findViewById(R.id.configPlanEditAllotSmsIntl);
        editAllotMms = (EditText)findViewById(R.id.configPlanEditAllotMms);
        editAllotData = (EditText)findViewById(R.id.configPlanEditAllotData);
        editOverCell = (EditText)findViewById(R.id.configPlanEditOverCell);
    	editOverWifi = (EditText)findViewById(R.id.configPlanEditOverWifi);
        editOverSms = (EditText)findViewById(R.id.configPlanEditOverSms);
        editOverSmsIntl = (EditText)findViewById(R.id.configPlanEditOverSmsIntl);
        editOverMms = (EditText)findViewById(R.id.configPlanEditOverMms);
        editOverData = (EditText)findViewById(R.id.configPlanEditOverData);
        editPlanFee = (EditText)findViewById(R.id.configPlanEditFee);
        editRenewDay = (EditText) findViewById(R.id.configPlanEditRenewDate);
        
        editAllots = new EditText[]
                {editAllotCell,
                editAllotWifi,
                editAllotSms,
                editAllotSmsIntl,
                editAllotMms,
                editAllotData};
        
        editOvers = new EditText[]
                {editOverCell,
                editOverWifi,
                editOverSms,
                editOverSmsIntl,
                editOverMms,
                editOverData};
        
        // Must run after the field arrays exist, since choosing an entry fills them by index.
        initActivity();
    }
    

    private void initActivity() {
        
        basePlans = new ArrayList<>();
        Map<Integer, Plan> knownPlans = account.plan.getKnownPlans(PlanConfigActivity.this);
        
        // add the placeholder and custom entries
        Plan fakePlan = new Plan(PLACEHOLDER_ID, "[ Select a plan ]");
        fakePlan.status = Plan.STATUS_ACTIVE;
        fakePlan.sourceId = PLACEHOLDER_ID;
        fakePlan.sortOrder = PLACEHOLDER_ID;
        // Both synthetic entries are inserted at index 0, but the sort below decides their final
        // positions by sortOrder.
        basePlans.add(0, fakePlan);
        Plan customPlan = new Plan(CUSTOM_PLAN_ID, "Custom Plan");
        customPlan.status = Plan.STATUS_ACTIVE;
        customPlan.sourceId = CUSTOM_PLAN_ID;
        customPlan.sortOrder = CUSTOM_PLAN_ID;
        basePlans.add(0, customPlan);
        
        // filter out the active plans
        for (Map.Entry<Integer, Plan> entry : knownPlans.entrySet()) {
            Plan tempPlan = entry.getValue();
            String tempPlanStatus = tempPlan.status;
            
            // Any other status is left out of the dropdown, so such a plan cannot be chosen here.
            if (tempPlanStatus.equals(Plan.STATUS_ACTIVE)
                    || tempPlanStatus.equals(Plan.STATUS_GRANDFATHERED)) {
                basePlans.add(entry.getValue());
            }
        }
        
        Collections.sort(basePlans, Plan.BySortOrderComparator);
        
        
        // populate the array for the dropdown list
        ArrayList<String> planNames = new ArrayList<>();
        // If several entries share the account's sourceId, the last one wins; if none does, the
        // dropdown starts on index 0.
        curSelection = 0;
        for (int i=0; i < basePlans.size(); i++) {
            Plan temp = basePlans.get(i);
            planNames.add(buildPlanNameString(temp));

            // auto-select the right entry
            if (temp.sourceId == account.plan.sourceId) {
                savedSelection = i;
                curSelection = i;
            }
        }
        

        Spinner planListDropdown = (Spinner)findViewById(R.id.configPlanListPlans);
        
        ArrayAdapter<String> planAdapter = new ArrayAdapter<>(
                PlanConfigActivity.this,
                android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, planNames);
        
        planAdapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        
        planListDropdown.setAdapter(planAdapter);
        // The form fields are filled only through the listener below, via populatePlanDetails.
        planListDropdown.setSelection(curSelection);
        planListDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                parent.setSelection(position);
                populatePlanDetails(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        // wire up the reset and save buttons
        Button btnReset = (Button)findViewById(R.id.resetButton);
        Button btnSave = (Button)findViewById(R.id.saveButton);
        
        btnReset.setOnClickListener(new View.OnClickListener() {
           
            public void onClick(View v) {
                resetButtonClick(v);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                saveButtonClick(v);
            }
        });

        // keyboard dismiss on side tap
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeKeyboard();
            }
        });

    }
    
    /**
     * Builds the dropdown label as fee, " - ", then name; for example, a grandfathered plan named
     * Basic with price 0 gives "* $0.00 - Basic". The custom entry drops the fee part, the
     * placeholder shows only its name, and the entry matching a modified account plan gets "
     * (edited)" appended.
     */
    private String buildPlanNameString(Plan p) {

        String feeString;
        // A zero or negative price is shown as $0.00 and is never passed to the converter.
        if (p.price > 0) {
            feeString = "$" + NthUtils.centsToDollars(p.price);
        }
        else {
            feeString = "$0.00";
        }

        String tempPlanName = feeString + " - ";
        String configuredString = "";

        if (p.sourceId == CUSTOM_PLAN_ID) {
            tempPlanName = "";
        }
        else if (p.status.equals(Plan.STATUS_GRANDFATHERED)) {
            tempPlanName = "* " + tempPlanName;
            
        }

        // if the currently set plan is configured
        if (account.plan.status.equals(Plan.STATUS_MODIFIED)
                && p.sourceId == account.plan.sourceId) {
            configuredString += " (edited)";
        }

        // Checked by id rather than sourceId; this overrides any prefix or edited marker built
        // above.
        if (p.id == PLACEHOLDER_ID) {
            tempPlanName = p.name;
        }
        else {
            tempPlanName += p.name + configuredString;
        }
        
        return tempPlanName;
    }
    
    /**
     * Populate the plan details based on selected plan
     * @param position index of the selected entry in the dropdown
     */
    private void populatePlanDetails(int position) {

        // basePlans is static and set only in initActivity; while it is still null, this guard
        // returns without touching the fields.
        if (basePlans == null) {
            return;
        }

        Plan selectedPlan;
            curSelection = position;
        // Choosing the account's own entry again shows the stored plan with the user's earlier
        // edits instead of the base entry's defaults.
        if (curSelection == savedSelection) {
            selectedPlan = account.plan;
        }
        else {
            selectedPlan = basePlans.get(curSelection);
        }
        
        int[] allots = {
                selectedPlan.allotMinCell,
                selectedPlan.allotMinWifi,
                selectedPlan.allotMsgSms,
                selectedPlan.allotMsgSmsIntl,
                selectedPlan.allotMsgMms,
                selectedPlan.allotDataMB};
        
        double[] overs = {
                selectedPlan.overageRateMin,
                selectedPlan.overageRateWifi,
                selectedPlan.overageRateSms,
                selectedPlan.overageRateSmsIntl,
                selectedPlan.overageRateMms,
                selectedPlan.overageRateMB};

        for (int i=0; i < allots.length; i++) {
            String strAllot;
            // -1 stands for unlimited and is shown as an empty field, the same mapping
            // savePlanDetails reverses.
            if(allots[i] == -1) {
                strAllot = "";
            }
            else {
                strAllot = String.valueOf(allots[i]);
            }
            
            editAllots[i].setText(strAllot);
            // Fields are editable for every entry except the one at index 0.
            editAllots[i].setEnabled(position > 0);

            // Negative rates are shown as 0; savePlanDetails compares against the same clamp, so
            // an untouched field does not count as a change.
            String strOver = String.valueOf(
                    NthUtils.formatTwoDecimals(
                            Math.max(overs[i], 0)));


            editOvers[i].setText(strOver);
            editOvers[i].setEnabled(position > 0);

        }
        
        // A zero or negative price shows as 0.00.
        String strPrice = selectedPlan.price <= 0 ?
                "0.00" : NthUtils.centsToDollars(selectedPlan.price);

        editPlanFee.setText(strPrice);
        editPlanFee.setEnabled(position > 0);
        
        // cycleLength is shown as the renewal day; the date picker reads this field back as a day
        // of the month.
        editRenewDay.setText(String.valueOf(selectedPlan.cycleLength));
        editRenewDay.setEnabled(position > 0);

    }

    /**
     * Only shows a confirmation: nothing is deleted until the positive button runs resetPlan, and
     * Cancel just closes the dialog.
     */
    public void resetButtonClick(View v) {
        
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        String warningText = getString(R.string.warn_reset_plan);
        String warningTitle = getString(R.string.warn_reset_plan_title);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(warningText);
        alertBuilder.setTitle(warningTitle);
        alertBuilder.setNeutralButton(R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetPlan();
            }
        });

        alertBuilder.setIcon(R.drawable.ic_warning_dark);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Deletes the stored plan, then clears the in-memory Plan and reloads the known plans and this
     * account's plan, so the account reflects the state after deletion before the activity closes
     * with RESULT_OK.
     */
    protected void resetPlan() {

        Plan.dbDeletePlan(this, account.plan);

        account.plan.init();
        account.plan.loadKnownPlans(this);
        account.plan.loadPlan(this, account.getId());

        setResult(RESULT_OK);
        finish();
    }

    public void saveButtonClick(View v) {
        savePlanDetails();
    }
    
    /**
     * Rate and fee fields are checked first. The allotment loop then checks and normalises each
     * field in turn, so a bad allotment returns after earlier blanks have already been turned into
     * -1. Only when every check passes are the values parsed into editPlan, compared with the
     * selected base entry and copied into the account's Plan, which is then inserted.
     */
    private void savePlanDetails() {

        Plan editPlan;

        // The saved values are written into this object; editPlan only holds the parsed input for
        // the comparison and the fallbacks.
        Plan ogPlan = account.getPlan();

        Plan selectedPlan = basePlans.get(curSelection);
        editPlan = new Plan();
        

        // user must have selected a plan
        if (selectedPlan.sourceId < 0 && selectedPlan.sourceId != CUSTOM_PLAN_ID) {
            showSnack("No plan selected");
            return;
    	}

        // used for validating input only: a rate and the fee (with or without "$", blank for 0)
        // must be numbers, so a blank rate or a lone "." is refused
        for(int i=0; i < editOvers.length; i++ ) {
            
            String strOver = editOvers[i].getText().toString();
                // A minus sign also fails, so a typed rate is never negative; "12.345" passes,
                // since the number of digits after the point is not limited.
                if(!strOver.matches(DECIMAL)) {
                editOvers[i].requestFocus();
                showSnack("Invalid entry");
                return;
            }
        }
        // With every "$" stripped, the optional group lets an empty fee through, and it becomes
        // "0" below; "$1.50" passes as "1.50".
        if(!editPlanFee.getText().toString().replace("$", "").matches("(" + DECIMAL + ")?")) {
            editPlanFee.requestFocus();
            showSnack("Invalid entry");
            return;
        }

                
        for(int i=0; i < editAllots.length; i++) {
            
            // if nothing, set it to -1 for unlimited
            String strAllot = editAllots[i].getText().toString();
            String val = strAllot;
            if("".equals(strAllot)) {
                val = "-1";
            } else if(!strAllot.matches("-?\\d+")) {
                // a lone "-" is no number
                editAllots[i].requestFocus();
                showSnack("Invalid entry");
                return;
            }

            // Writing the normalised text back lets the Integer parsing below read each allotment
            // field directly; a blank field, for example, now holds "-1".
            editAllots[i].setText(val);
            
        }


        // The fee field itself is rewritten without "$", so the cents conversion gets a bare
        // number.
        editPlanFee.setText(editPlanFee.getText().toString().replace("$", ""));
        
        if("".equals(editPlanFee.getText().toString())) {
            editPlanFee.setText("0");
        }


        // get all the edit details
        editPlan.allotMinCell = Integer.valueOf(editAllotCell.getText().toString());
        editPlan.allotMinWifi = Integer.valueOf(editAllotWifi.getText().toString());
        editPlan.allotMsgSms = Integer.valueOf(editAllotSms.getText().toString());
        editPlan.allotMsgSmsIntl = Integer.valueOf(editAllotSmsIntl.getText().toString());
        editPlan.allotMsgMms = Integer.valueOf((editAllotMms.getText().toString()));
        editPlan.allotDataMB = Integer.valueOf(editAllotData.getText().toString());
        
        editPlan.overageRateMin = Double.valueOf(editOverCell.getText().toString());
        editPlan.overageRateWifi = Double.valueOf(editOverWifi.getText().toString());
        editPlan.overageRateSms = Double.valueOf(editOverSms.getText().toString());
        editPlan.overageRateSmsIntl = Double.valueOf(editOverSmsIntl.getText().toString());
        editPlan.overageRateMms = Double.valueOf((editOverMms.getText().toString()));
        editPlan.overageRateMB = Double.valueOf(editOverData.getText().toString());

        editPlan.price = NthUtils.dollarsToCents(editPlanFee.getText().toString());
        editPlan.cycleLength = Integer.valueOf(editRenewDay.getText().toString());

        boolean newPlanSelected = false;
        boolean isCustom = false;
        boolean planHasChanged = false;
        
        // A stored sortOrder of DIFF_PLAN_SORT_ORDER means the saved plan already differed from
        // its source, so it still counts as newly selected even with the same sourceId.
        if (ogPlan.sourceId != selectedPlan.sourceId || ogPlan.sortOrder == DIFF_PLAN_SORT_ORDER) {
            newPlanSelected = true;
        }

        if (selectedPlan.sourceId == CUSTOM_PLAN_ID) {
            isCustom = true;
        }
        
        // Compares against the base entry in basePlans, not the stored plan, so editing a modified
        // plan back to the base values clears its modified status. Rates use the same clamp at 0
        // as the display: a base rate of -1 shows as 0.00, parses back as 0.0 and equals max(-1,
        // 0).
        if (editPlan.allotMinCell == selectedPlan.allotMinCell 
                && editPlan.allotMinWifi == selectedPlan.allotMinWifi 
                && editPlan.allotMsgSms == selectedPlan.allotMsgSms
                && editPlan.allotMsgSmsIntl == selectedPlan.allotMsgSmsIntl
                && editPlan.allotMsgMms == selectedPlan.allotMsgMms
                && editPlan.allotDataMB == selectedPlan.allotDataMB
                && editPlan.overageRateMin == Math.max(selectedPlan.overageRateMin, 0)
                && editPlan.overageRateWifi == Math.max(selectedPlan.overageRateWifi, 0)
                && editPlan.overageRateSms == Math.max(selectedPlan.overageRateSms, 0) 
                && editPlan.overageRateSmsIntl == Math.max(selectedPlan.overageRateSmsIntl, 0)
                && editPlan.overageRateMms == Math.max(selectedPlan.overageRateMms, 0) 
                && editPlan.overageRateMB == Math.max(selectedPlan.overageRateMB, 0)
                && editPlan.price == selectedPlan.price
                && editPlan.cycleLength == selectedPlan.cycleLength)
        {
            planHasChanged = false;
        }
        else {
            planHasChanged = true;
        }
        
        // update the selected details with editted values
        if (isCustom) {
            ogPlan.sourceId = CUSTOM_PLAN_ID;
            ogPlan.name = ogPlan.getCommonName();
            ogPlan.desc = "custom";
            ogPlan.status = selectedPlan.status;
            
            ogPlan.sortOrder = DIFF_PLAN_SORT_ORDER;
        }
        else {
            ogPlan.sourceId = selectedPlan.sourceId;
            ogPlan.name = selectedPlan.name;
            ogPlan.desc = selectedPlan.desc;
            // A changed plan is marked STATUS_MODIFIED, which buildPlanNameString shows as "
            // (edited)" the next time the list is built.
            ogPlan.status = planHasChanged ? Plan.STATUS_MODIFIED : selectedPlan.status;

            ogPlan.sortOrder = newPlanSelected ? DIFF_PLAN_SORT_ORDER : selectedPlan.sortOrder;
        }
        
        ogPlan.allotMinCell = editPlan.allotMinCell;
        ogPlan.allotMinWifi = editPlan.allotMinWifi;
        ogPlan.allotMsgSms = editPlan.allotMsgSms;
        ogPlan.allotMsgSmsIntl = editPlan.allotMsgSmsIntl;
        ogPlan.allotMsgMms = editPlan.allotMsgMms;
        ogPlan.allotDataMB = editPlan.allotDataMB;

        // a non-positive overage rate falls back to the selected plan's rate
        ogPlan.overageRateMin = editPlan.overageRateMin > 0 ?
                editPlan.overageRateMin : selectedPlan.overageRateMin;

        // The same fallback applies to each rate: with a base rate of 0.25, entering 0 stores
        // 0.25, and with a base rate of -1 the displayed 0.00 parses to 0.0, so -1 is kept.
        ogPlan.overageRateWifi = editPlan.overageRateWifi > 0 ?
                editPlan.overageRateWifi : selectedPlan.overageRateWifi;

        ogPlan.overageRateSms = editPlan.overageRateSms > 0 ?
                editPlan.overageRateSms : selectedPlan.overageRateSms;

        ogPlan.overageRateSmsIntl = editPlan.overageRateSmsIntl > 0 ?
                editPlan.overageRateSmsIntl : selectedPlan.overageRateSmsIntl;

        ogPlan.overageRateMms = editPlan.overageRateMms > 0 ?
                editPlan.overageRateMms : selectedPlan.overageRateMms;

        ogPlan.overageRateMB = editPlan.overageRateMB > 0 ?
                editPlan.overageRateMB : selectedPlan.overageRateMB;

        ogPlan.price = editPlan.price;
        ogPlan.cycleLength = editPlan.cycleLength;


        // The whole plan, fallbacks included, is written in one insert; the activity then closes
        // with RESULT_OK, as it does after a reset.
        Plan.dbInsertPlan(this, ogPlan);

        setResult(RESULT_OK);
        finish();
    }


    /**
     * Public with a single View parameter, the signature an XML android:onClick handler needs;
     * shows the picker under the tag "datePicker".
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    
    /**
     * Finds the renewal field of its host activity by view id, so it works only while attached to
     * an activity that has that field.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
            // Use the current year and month as the default in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            
            // The picker opens on the current year and month, with the day read from the renewal
            // field, which must hold a whole number for parseInt.
            EditText renewDay = (EditText) getActivity().findViewById(R.id.configPlanEditRenewDate);
            
            // set the last selected day
            day = Integer.parseInt(renewDay.getText().toString());
            
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(),this, year, month, day);
        }
        
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            
            // Year and month are dropped, so picking the 15th of any month stores 15.
            EditText renewDay = (EditText) getActivity().findViewById(R.id.configPlanEditRenewDate);
            
            // only the chosen day of month is kept
            renewDay.setText(String.valueOf(day));
        }
    }
    
    
    /**
     * Shows a short toast centred on the screen.
     */
    protected void showToast(String output) {
        Toast toast = Toast.makeText(this, output, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Snackbar anchored to root; savePlanDetails uses it for each validation message.
     */
    private void showSnack(String output) {

        Snackbar snacker = Snackbar.make(root, output, Snackbar.LENGTH_SHORT);
        snacker.show();
    }


    /**
     * Public View handler like the other button callbacks; loads the help title and text and hands
     * them to dialogHelp.
     */
    public void configPlanHelpButtonClick(View v) {
        String warningTitle = getString(R.string.help_config_plan_title);
        String warningText = getString(R.string.help_config_plan);

        dialogHelp(warningTitle, warningText);
    }

    /**
     * Has a single OK button that only closes it; it replaces any reset or help dialog already
     * showing through the shared alertDialog.
     */
    protected void dialogHelp(String warningTitle, String warningText) {

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(warningText);
        alertBuilder.setTitle(warningTitle);
        alertBuilder.setPositiveButton(R.string.ok, null);

        alertBuilder.setIcon(R.drawable.ic_help_dark);
        alertDialog =  alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Clearing focus first keeps the tapped field from holding the cursor; the keyboard is then
     * hidden through root's window token, whichever field had focus.
     */
    protected void closeKeyboard() {

        View focussed = this.getCurrentFocus();
        if (focussed != null) {
            focussed.clearFocus();
        }

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);

    }
}
