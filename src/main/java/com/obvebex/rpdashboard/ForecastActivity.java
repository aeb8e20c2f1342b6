/*
 * Shows one account's billing-cycle progress, its usage so far and a forecast of end-of-cycle
 * usage and overage cost. onCreate restores the add-on switch state, looks up the account from the
 * intent extra and checks the premium licence before calling populateData. populateData fills the
 * whole screen from the account's plan, and the add-on switch calls it again after changing
 * includeAddons. Usage is projected linearly from the day of the cycle to its full length. The
 * forecast and overage section is filled only when the cycle can be forecast and premium is
 * allowed. Progress bars go through setProgress, which animates them on newer platforms.
 */
package com.obvebex.rpdashboard;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class ForecastActivity extends AppCompatActivity {
    /**
     * Account resolved in onCreate from the intent's account id; populateData reads its plan and
     * status.
     */
    RpAccount account;
    AlertDialog alertDialog;
    /**
     * Starts true and is replaced in onCreate by the licence check; while true the forecast
     * section stays empty and the premium message is shown.
     */
    boolean premiumBlocker = true;

    static final String LF = System.getProperty( "line.separator" );

    /**
     * Common maximum for every usage and forecast bar, so a ratio of 1.0 fills a bar exactly.
     */
    static final int PROGRESS_MAX = 10000;
    /**
     * Forecast ratios at or above this value and below LEVEL_EXCEEDS colour a forecast bar yellow;
     * ratios at or above LEVEL_EXCEEDS make it red, and lower ratios make it green.
     */
    public static final double LEVEL_WARNING = 0.75;
    public static final double LEVEL_EXCEEDS = 1.00;
    static final int UNL = 20; // forecasted Unlimited usage will be MAX*UNL

    /**
     * Bundle key used to carry includeAddons across activity recreation.
     */
    static final String STATE_INCLUDE_ADDONS = "includeAddons";
    private boolean includeAddons;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_forecast);

        // A restored state keeps the user's last switch choice; a fresh start counts add-ons in
        // the allotments.
        if(null!=savedInstanceState) {
            includeAddons = savedInstanceState.getBoolean(STATE_INCLUDE_ADDONS);
        } else {
            includeAddons = true;
        }

        Intent intent = getIntent();
        // Falls back to id 0 when the extra is missing.
        int accountId = intent.getIntExtra( Constants.EXTRA_ACCOUNT_ID, 0 );
        account = MainActivity.getAccountById( accountId );
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // must come BEFORE assignments to actionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );

        // On Honeycomb and earlier the title goes straight onto the support action bar, elsewhere
        // through the activity title.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setTitle( account.name );
        } else {
            setTitle( account.name );
        }

        // Status bar colouring needs system bar background drawing enabled and translucency
        // cleared before the colour takes effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.setStatusBarColor( ContextCompat.getColor(this, R.color.statusbar) );
        }

        premiumBlocker = !LicenseManager.getInstance(this).premiumAllowed();
        populateData();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(STATE_INCLUDE_ADDONS, includeAddons);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void populateData() {
        Calendar nowCal = Calendar.getInstance();
        Calendar startCal = NthUtils.toCalendar(account.plan.getPlanStartDate());
        Calendar endCal = NthUtils.toCalendar(account.plan.getPlanEndDate());
        // Clamped to at least 1 so the daily averages and the forecast multiplier never divide by
        // zero, even on the first day.
        int dayOfCycle = Math.max(NthUtils.daysBetween(startCal, nowCal), 1);
        int daysRemain = NthUtils.daysBetween(nowCal, endCal);
        int totalCycle = NthUtils.daysBetween(startCal, endCal);
        // Forecasting is skipped when over 300 days remain, the account is not active, the plan is
        // a magic plan, or the remaining-time text reports "Invalid".
        boolean skipForecast = (daysRemain > 300 || !account.getStatus().equals(RpAccount.STATUS_ACTIVE) || account.plan.isMagicPlan() || NthUtils.timeBetweenStr(nowCal, endCal).equalsIgnoreCase("Invalid"));

        if(skipForecast) {
            showToast("Cannot forecast this account");
        }

        TextView currentDay = (TextView) findViewById(R.id.currentUsedDays);
        TextView remainDays = (TextView) findViewById(R.id.currentRemainingDays);
        ProgressBar currentCycleBar = (ProgressBar) findViewById(R.id.currentBarDays);
        // When skipped, placeholders replace the day number and remaining time, and the cycle bar
        // is left untouched.
        String dayOfString = "Day " + (skipForecast?"#":String.valueOf(dayOfCycle));
        String daysRemainString = (skipForecast?"Unknown":NthUtils.timeBetweenStr(nowCal,endCal));
        currentDay.setText(dayOfString);
        remainDays.setText(daysRemainString);
        if(!skipForecast) {
            // Max and progress are both scaled by 300, which keeps the ratio. For example, day 10
            // with 20 days left gives max 9000 and progress 3000, one third of the bar.
            currentCycleBar.setMax((dayOfCycle + daysRemain) * 300);
            setProgress( currentCycleBar, dayOfCycle * 300 );
        }

        int uMin = account.plan.getCellUsage();
        int uWifi = account.plan.getWifiUsage();
        int uSms = account.plan.getSmsUsage();
        int uMms = account.plan.getMmsUsage();
        int uData = (int)Math.ceil(account.plan.getDataUsage());

        // With add-ons the plan's totals are used, otherwise the base allotment fields; -1 means
        // unlimited, as the string mapping below shows.
        int aMin = includeAddons?account.plan.getAllotMinCellTotal():account.plan.allotMinCell;
        int aWifi = includeAddons?account.plan.getAllotMinWifiTotal():account.plan.allotMinWifi;
        int aSms = includeAddons?account.plan.getAllotMsgSmsTotal():account.plan.allotMsgSms;
        int aMms = includeAddons?account.plan.getAllotMsgMmsTotal():account.plan.allotMsgMms;
        int aData = includeAddons?account.plan.getAllotDataMBTotal():account.plan.allotDataMB;

        // Both arrays keep the order minutes, wifi, SMS, MMS, data, which the bar arrays below
        // must match index for index.
        int [] usages = { uMin, uWifi, uSms, uMms, uData };
        int [] allots = { aMin, aWifi, aSms, aMms, aData };

        String aMinStr = aMin==-1?Plan.UNLIMITED:String.valueOf(aMin);
        String aWifiStr = aWifi==-1?Plan.UNLIMITED:String.valueOf(aWifi);
        String aSmsStr = aSms==-1?Plan.UNLIMITED:String.valueOf(aSms);
        String aMmsStr = aMms==-1?Plan.UNLIMITED:String.valueOf(aMms);
        String aDataStr = aData==-1?Plan.UNLIMITED:String.valueOf(aData);
        String uMinPrefix = Plan.UNIT_MIN.toUpperCase() + " used: ";
        String uWifiPrefix = Plan.WIFI.toUpperCase() + " used: ";
        String uSmsPrefix = Plan.UNIT_SMS.toUpperCase() + " used: ";
        String uMmsPrefix = Plan.UNIT_MMS.toUpperCase() + " used: ";
        String uDataPrefix = Plan.UNIT_MB.toUpperCase() + " used: ";

        TextView currentMin, currentWifi, currentSms, currentMms, currentData;
        TextView remainMin, remainWifi, remainSms, remainMms, remainData;
        // When skipped, the current-usage texts and bars are not updated at all.
        if(!skipForecast) {
            currentMin = (TextView) findViewById(R.id.currentUsedMin);
            currentWifi = (TextView) findViewById(R.id.currentUsedWifi);
            currentSms = (TextView) findViewById(R.id.currentUsedSms);
            currentMms = (TextView) findViewById(R.id.currentUsedMms);
            currentData = (TextView) findViewById(R.id.currentUsedData);
            currentMin.setText(uMinPrefix + uMin + " of " + aMinStr);
            currentWifi.setText(uWifiPrefix + uWifi + " of " + aWifiStr);
            currentSms.setText(uSmsPrefix + uSms + " of " + aSmsStr);
            currentMms.setText(uMmsPrefix + uMms + " of " + aMmsStr);
            currentData.setText(uDataPrefix + uData + " of " + aDataStr);

            remainMin = (TextView) findViewById(R.id.currentRemainingMin);
            remainWifi = (TextView) findViewById(R.id.currentRemainingWifi);
            remainSms = (TextView) findViewById(R.id.currentRemainingSms);
            remainMms = (TextView) findViewById(R.id.currentRemainingMms);
            remainData = (TextView) findViewById(R.id.currentRemainingData);
            // Rounded average per day so far. For example, 95 minutes on day 10 gives 9.5, which
            // rounds to 10.
            remainMin.setText(Math.round(uMin / (double)dayOfCycle) + " daily avg");
            remainWifi.setText(Math.round(uWifi / (double)dayOfCycle) + " daily avg");
            remainSms.setText(Math.round(uSms / (double)dayOfCycle) + " daily avg");
            remainMms.setText(Math.round(uMms / (double)dayOfCycle) + " daily avg");
            remainData.setText(Math.round(uData / (double)dayOfCycle) + " daily avg");

            ProgressBar currentBarMin = (ProgressBar) findViewById(R.id.currentBarMin);
            ProgressBar currentBarWifi = (ProgressBar) findViewById(R.id.currentBarWifi);
            ProgressBar currentBarSms = (ProgressBar) findViewById(R.id.currentBarSms);
            ProgressBar currentBarMms = (ProgressBar) findViewById(R.id.currentBarMms);
            ProgressBar currentBarData = (ProgressBar) findViewById(R.id.currentBarData);

            ProgressBar[] currentBars = {currentBarMin, currentBarWifi, currentBarSms, currentBarMms, currentBarData};

            for (int i = 0; i < currentBars.length; i++) {
                double percentUsed = 0;
                // An unlimited allotment uses usage/(usage*UNL+1), which stays below 1/UNL. For
                // example, 100 units gives 100/2001, about 0.05, or level 499 of 10000.
                if (allots[i] == -1) {
                    percentUsed = usages[i] / (double) (usages[i] * UNL + 1);
                } else if (allots[i] == 0) {
                    percentUsed = usages[i] / (double) (1);
                } else {
                    percentUsed = usages[i] / (double) allots[i];
                }
                currentBars[i].setMax( PROGRESS_MAX);
                // The level can exceed PROGRESS_MAX when usage is over the allotment;
                // animateProgress clamps it to the bar maximum.
                int level = (int) (percentUsed * PROGRESS_MAX);
                setProgress( currentBars[i], level );
            }
        }

        TextView forecastDay = (TextView)findViewById(R.id.forecastDay);
        TextView forecastDaySubtitle = (TextView)findViewById( R.id.forecastDaySubtitle );
        TextView overageTotal = (TextView)findViewById(R.id.forecastOverageTotal);
        forecastDay.setText("Usage Forecast");
        // Without a forecast the overage total text is also left unset.
        forecastDaySubtitle.setText("for cycle ending " + (skipForecast?"N/A":NthUtils.toShortDate(NthUtils.toIso8601(endCal))) );

        if(!skipForecast && !premiumBlocker) {
            // Linear projection factor of cycle length over days elapsed. For example, day 10 of a
            // 30-day cycle gives 3.0, so 100 minutes used forecasts to 300.
            double multiplier = totalCycle / (double) dayOfCycle;
            int fMin = (int) Math.round(uMin * multiplier);
            int fWifi = (int) Math.round(uWifi * multiplier);
            int fSms = (int) Math.round(uSms * multiplier);
            int fMms = (int) Math.round(uMms * multiplier);
            int fData = (int) Math.round(uData * multiplier);

            int[] forecasts = {fMin, fWifi, fSms, fMms, fData};

            // Unlimited allotments never produce overage; otherwise overage is the forecast beyond
            // the allotment, floored at 0. For example, 300 forecast against 250 allotted gives
            // 50.
            int oMin = aMin == -1 ? 0 : Math.max(fMin - aMin, 0);
            int oWifi = aWifi == -1 ? 0 : Math.max(fWifi - aWifi, 0);
            int oSms = aSms == -1 ? 0 : Math.max(fSms - aSms, 0);
            int oMms = aMms == -1 ? 0 : Math.max(fMms - aMms, 0);
            int oData = aData == -1 ? 0 : Math.max(fData - aData, 0);
            int[] overageUnits = {oMin, oWifi, oSms, oMms, oData};
            // Total overage units only decide whether the total string is "$0.00"; the displayed
            // total is the sum of the per-type costs.
            int oTotal = oMin + oWifi + oSms + oMms + oData;

            // Cost is overage units times the plan's rate, rounded to an int that is later passed
            // to centsToDollars. For example, 50 units at rate 5 gives 250.
            int oMinCost = (int) Math.round(oMin * account.plan.overageRateMin);
            int oWifiCost = (int) Math.round(oWifi * account.plan.overageRateWifi);
            int oSmsCost = (int) Math.round(oSms * account.plan.overageRateSms);
            int oMmsCost = (int) Math.round(oMms * account.plan.overageRateMms);
            int oDataCost = (int) Math.round(oData * account.plan.overageRateMB);
            // Negative costs are floored at 0 before they are formatted or summed.
            oMinCost = Math.max(oMinCost, 0);
            oWifiCost = Math.max(oWifiCost, 0);
            oSmsCost = Math.max(oSmsCost, 0);
            oMmsCost = Math.max(oMmsCost, 0);
            oDataCost = Math.max(oDataCost, 0);

            // A zero overage prints a fixed "$0.00" instead of formatting a cost.
            String oMinStr = (oMin == 0?"$0.00":("$"+NthUtils.centsToDollars(oMinCost)));
            String oWifiStr = (oWifi == 0?"$0.00":("$"+NthUtils.centsToDollars(oWifiCost)));
            String oSmsStr = (oSms == 0?"$0.00":("$"+NthUtils.centsToDollars(oSmsCost)));
            String oMmsStr = (oMms == 0?"$0.00":("$"+NthUtils.centsToDollars(oMmsCost)));
            String oDataStr = (oData == 0?"$0.00":("$"+NthUtils.centsToDollars(oDataCost)));
            String oTotalStr = (oTotal == 0?"$0.00":("$"+NthUtils.centsToDollars(oMinCost + oWifiCost + oSmsCost + oMmsCost + oDataCost)));

            TextView forecastMin = (TextView) findViewById(R.id.forecastUsageMin);
            TextView forecastWifi = (TextView) findViewById(R.id.forecastUsageWifi);
            TextView forecastSms = (TextView) findViewById(R.id.forecastUsageSms);
            TextView forecastMms = (TextView) findViewById(R.id.forecastUsageMms);
            TextView forecastData = (TextView) findViewById(R.id.forecastUsageData);

            forecastMin.setText(uMinPrefix + fMin + " of " + aMinStr);
            forecastWifi.setText(uWifiPrefix + fWifi + " of " + aWifiStr);
            forecastSms.setText(uSmsPrefix + fSms + " of " + aSmsStr);
            forecastMms.setText(uMmsPrefix + fMms + " of " + aMmsStr);
            forecastData.setText(uDataPrefix + fData + " of " + aDataStr);

            TextView overageMin = (TextView) findViewById(R.id.forecastOverageMin);
            TextView overageWifi = (TextView) findViewById(R.id.forecastOverageWifi);
            TextView overageSms = (TextView) findViewById(R.id.forecastOverageSms);
            TextView overageMms = (TextView) findViewById(R.id.forecastOverageMms);
            TextView overageData = (TextView) findViewById(R.id.forecastOverageData);

            overageMin.setText(oMinStr + " overage");
            overageWifi.setText(oWifiStr + " overage");
            overageSms.setText(oSmsStr + " overage");
            overageMms.setText(oMmsStr + " overage");
            overageData.setText(oDataStr + " overage");
            overageTotal.setText(oTotalStr);

            ProgressBar forecastBarMin = (ProgressBar) findViewById(R.id.forecastBarMin);
            ProgressBar forecastBarWifi = (ProgressBar) findViewById(R.id.forecastBarWifi);
            ProgressBar forecastBarSms = (ProgressBar) findViewById(R.id.forecastBarSms);
            ProgressBar forecastBarMms = (ProgressBar) findViewById(R.id.forecastBarMms);
            ProgressBar forecastBarData = (ProgressBar) findViewById(R.id.forecastBarData);

            ProgressBar[] forecastBars = {forecastBarMin, forecastBarWifi, forecastBarSms, forecastBarMms, forecastBarData};

            for (int i = 0; i < forecastBars.length; i++) {
                double percentForecast = 0;
                // Forecast ratios use the same three allotment cases as the current-usage bars,
                // applied to the forecast amounts.
                if (allots[i] == -1) {
                    percentForecast = forecasts[i] / (double) (forecasts[i] * UNL + 1);
                } else if (allots[i] == 0) {
                    percentForecast = forecasts[i] / (double) (1);
                } else {
                    percentForecast = forecasts[i] / (double) allots[i];
                }
                // Colouring by ratio applies only above API level 10: red at LEVEL_EXCEEDS or
                // above, yellow from LEVEL_WARNING, green otherwise.
                if (Build.VERSION.SDK_INT > 10) {
                    Drawable progressDrawable;
                    if (percentForecast >= LEVEL_EXCEEDS) {
                        progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_red, null);
                    } else if (percentForecast >= LEVEL_WARNING) {
                        progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_yellow, null);
                    } else {
                        progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_green, null);
                    }
                    forecastBars[i].setProgressDrawable(progressDrawable);
                }
                forecastBars[i].setMax( PROGRESS_MAX);

                int level = (int) (percentForecast * PROGRESS_MAX);
                setProgress( forecastBars[i], level );
            }
        }

        TextView premiumMessage = (TextView)findViewById(R.id.forecastPremiumMessage);
        // The premium message is shown exactly when the forecast section was blocked by the
        // licence check.
        premiumMessage.setVisibility(premiumBlocker?View.VISIBLE:View.GONE );
    }

    public void toggleDailyAverage(View v) {


    }

    /**
     * Show alert dialogue with given title and message
     */
    protected void showAlertDialog(String title, String message) {
        // Uses the shared OK string for the single button.
        showAlertDialog(title, message, R.string.ok);
    }

    /**
     * Show alert dialogue with given title, message, and text on acceptance button
     */
    protected void showAlertDialog(String title, String message, int buttonText) {
        // Any dialog already shown is dismissed before the field is replaced, so only one alert
        // from this method is open at a time.
        if(alertDialog != null){
            alertDialog.dismiss();
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);
        alertBuilder.setPositiveButton(buttonText, null);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Show toast notification with given message
     */
    protected void showToast(String message) {
        // Short toast shown centred on screen.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * From Honeycomb on, bars animate from 0; older platforms get the level set directly.
     */
    void setProgress(final ProgressBar bar, final int level) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animateProgress(bar, level);
        } else {
            bar.setProgress(level);
        }
    }

    void animateProgress(final ProgressBar bar, final int level) {
        // The target is clamped to the bar's current maximum, so callers must call setMax before
        // setProgress, as populateData does.
        final int animateTo = (bar.getMax()>level?level:bar.getMax());
        // The animation is posted to the current thread's message queue rather than started
        // inline, and always runs from 0 to the target over 1000 ms.
        new Handler().post( new Runnable() {
            @TargetApi( Build.VERSION_CODES.HONEYCOMB )
            @Override
            public void run() {
                if(bar != null) {
                    ObjectAnimator animation = ObjectAnimator.ofInt( bar, "progress", 0, animateTo );
                    animation.setDuration( 1000 );
                    animation.start();
                }
            }
        } );
    }

    /**
     * Shows the add-on help dialog and stores it in alertDialog so onStop can dismiss it.
     */
    public void forecastAddonHelp(View view) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ForecastActivity.this);

        alertBuilder.setIcon(R.drawable.ic_help_dark);
        alertBuilder.setTitle(R.string.forecast_addons_title);
        alertBuilder.setMessage(R.string.forecast_addons);
        alertBuilder.setPositiveButton(R.string.ok, null);
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    public void forecastAddonSwitchClick(View view) {
        // The view must be the add-on SwitchCompat; its checked state replaces includeAddons and
        // the whole screen is recomputed.
        includeAddons = ((SwitchCompat)view).isChecked();
        populateData();
    }
}
