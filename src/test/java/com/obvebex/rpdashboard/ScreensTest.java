/*
 * Covers the forecast, account info, top up and about screens for the signed-in sample user. Each
 * test computes its expected values from the loaded account. The day of the cycle runs from the
 * plan start to now, with a floor of 1, and daily averages and extrapolations are built from that
 * day. The premium forecast test changes the in-memory plan before each launch, and the screen
 * shows those changes. Account info and top up go through a confirm dialog to a browser intent.
 */
package com.obvebex.rpdashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Forecast, account info, top up and about. */
public class ScreensTest extends AppTest {

    @Test
    public void forecastShowsTheCycleAndDailyAveragesAndTheAddonsSwitch() throws Exception {
        signIn();
        RpAccount home = loadAccount(HOME);
        int minutes = subscription(HOME, "Basic Plan - Base Package").getJSONObject("usage")
                .getInt("voice_usage_in_mins");
        ForecastActivity forecast = launch(ForecastActivity.class,
                new Intent(app, ForecastActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        // The floor of 1 keeps the first day from dividing by zero. For example, 120 minutes on
        // day 4 shows "30 daily avg".
        int day = Math.max(NthUtils.daysBetween(NthUtils.toCalendar(home.plan.getPlanStartDate()),
                java.util.Calendar.getInstance()), 1);
        assertEquals("Day " + day, text(forecast, R.id.currentUsedDays));
        assertEquals("MIN used: " + minutes + " of 500", text(forecast, R.id.currentUsedMin));
        assertEquals(Math.round(minutes / (double) day) + " daily avg", text(forecast, R.id.currentRemainingMin));
        assertTrue(text(forecast, R.id.currentUsedData).endsWith(" of 1524"));
        // Free users get no forecast, only the premium message.
        assertEquals(View.VISIBLE, forecast.findViewById(R.id.forecastPremiumMessage).getVisibility());
        assertEquals("", text(forecast, R.id.forecastUsageMin));

        // The switch is found by type while walking the view tree; tapping it changes the data
        // total shown from 1524 to 500.
        findView(forecast.getWindow().getDecorView(), v -> v instanceof SwitchCompat).performClick();
        assertTrue(text(forecast, R.id.currentUsedData).endsWith(" of 500"));
    }

    @Test
    public void premiumForecastExtrapolatesTheCycleAndPricesTheOverage() throws Exception {
        signIn();
        buyPremiumByTestPurchase();
        RpAccount home = loadAccount(HOME);
        // More minutes than the plan has, so the forecast goes over.
        home.plan.subscriptions.get(0).setAmount(RpSub.FIELD_VOICE, 450);
        ForecastActivity forecast = launch(ForecastActivity.class,
                new Intent(app, ForecastActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        java.util.Calendar now = java.util.Calendar.getInstance();
        int day = Math.max(NthUtils.daysBetween(NthUtils.toCalendar(home.plan.getPlanStartDate()), now), 1);
        int total = NthUtils.daysBetween(NthUtils.toCalendar(home.plan.getPlanStartDate()),
                NthUtils.toCalendar(home.plan.getPlanEndDate()));
        // Extrapolation is used minutes times cycle length over days elapsed. For example, 450
        // minutes by day 15 of a 30-day cycle forecasts 900 minutes.
        int minutes = (int) Math.round(450 * total / (double) day);
        assertEquals("MIN used: " + minutes + " of 500", text(forecast, R.id.forecastUsageMin));
        // Basic Plan: 2 cents a minute over 500.
        assertEquals("$" + NthUtils.centsToDollars((minutes - 500) * 2) + " overage",
                text(forecast, R.id.forecastOverageMin));
        // There is no WiFi usage yet, so there is no WiFi overage.
        assertEquals("$0.00 overage", text(forecast, R.id.forecastOverageWifi));
        assertEquals(View.GONE, forecast.findViewById(R.id.forecastPremiumMessage).getVisibility());

        // WiFi minutes past a WiFi allotment are priced too, and the total adds up every overage.
        forecast.finish();
        // Usage becomes a single WiFi subscription; an allotment of 0 with a rate of 1 makes its
        // minutes billable.
        home.plan.setUsage(PlanRulesTest.sub(1, "Home WiFi FluidCall", 30, 0, 0));
        home.plan.allotMinWifi = 0;
        home.plan.overageRateWifi = 1;
        forecast = launch(ForecastActivity.class, forecast.getIntent());
        assertFalse(text(forecast, R.id.forecastOverageWifi).startsWith("$0.00"));
        double sum = 0;
        for (int id : new int[]{R.id.forecastOverageMin, R.id.forecastOverageWifi, R.id.forecastOverageSms,
                R.id.forecastOverageMms, R.id.forecastOverageData}) {
            // Each field reads "$x.xx overage"; removing the suffix and the dollar sign leaves the
            // number.
            sum += Double.parseDouble(text(forecast, id).replace(" overage", "").substring(1));
        }
        // The 1e-9 tolerance absorbs floating-point error in the parsed sum.
        assertEquals(sum, Double.parseDouble(text(forecast, R.id.forecastOverageTotal).substring(1)), 1e-9);
    }

    @Test
    public void accountInfoShowsDetailsAndServicesAndOffersTheWebsite() throws Exception {
        signIn();
        loadAccount(HOME);
        AccountInfoActivity info = launch(AccountInfoActivity.class,
                new Intent(app, AccountInfoActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        assertEquals("Home", info.getTitle().toString());
        assertEquals("sam@example.com", text(info, R.id.deviceUserEmail));
        assertEquals("555-123-0001", text(info, R.id.devicePhone));
        assertEquals("LIVE", text(info, R.id.deviceStatus));
        assertEquals("Sample Phone 1", text(info, R.id.deviceName));
        // HOME has international, SMS, MMS and data checked and 3-way unchecked; the work account
        // checked below has SMS and data off.
        CheckBox intl = (CheckBox) info.findViewById(R.id.deviceCheckBoxIntlCall);
        assertTrue(intl.isChecked());
        assertFalse(((CheckBox) info.findViewById(R.id.deviceCheckBox3Way)).isChecked());
        assertTrue(((CheckBox) info.findViewById(R.id.deviceCheckBoxSms)).isChecked());
        assertTrue(((CheckBox) info.findViewById(R.id.deviceCheckBoxMms)).isChecked());
        assertTrue(((CheckBox) info.findViewById(R.id.deviceCheckBoxData)).isChecked());

        // A tap does not change the service here; it offers the carrier's website.
        intl.performClick();
        assertTrue(intl.isChecked());
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent web = started(info);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("/devices/" + (HOME + 7000)));

        loadAccount(WORK);
        info = launch(AccountInfoActivity.class,
                new Intent(app, AccountInfoActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, WORK));
        assertFalse(((CheckBox) info.findViewById(R.id.deviceCheckBoxSms)).isChecked());
        assertFalse(((CheckBox) info.findViewById(R.id.deviceCheckBoxData)).isChecked());
    }

    @Test
    public void topUpOpensTheAccountsPageAndAboutShowsTheVersion() throws Exception {
        MainActivity main = signedInMain();
        main.navigateTo(R.id.navTopUp);
        // Top up confirms through a dialog before opening the account's page in a browser.
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent web = started(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("/accounts/" + HOME + "/"));

        main.navigateTo(R.id.navAbout);
        // The about dialog is a fragment, and it is only shown after the main looper runs.
        idle();
        BasicDialog about = (BasicDialog) main.getSupportFragmentManager().findFragmentByTag("BasicDialog");
        // The about content names the free license and contains "(210)", and the dialog title
        // carries the version name.
        assertTrue(about.content.startsWith("License: Free"));
        assertTrue(about.content.contains("(210)"));
        TextView title = (TextView) about.getDialog().findViewById(R.id.titleText);
        assertEquals("RP Dashboard v2.1.0", title.getText().toString());
    }

    @Test
    public void topUpWithoutAnAccountSaysSo() {
        // Marks the app as initialized and in preview mode without signing in, so top up has no
        // account to open.
        prefs.edit().putBoolean("app_init", true).putInt("app_init_version", 210)
                .putBoolean("app_preview_mode", true).commit();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        main.navigateTo(R.id.navTopUp);
        assertEquals("Account not found", ShadowToast.getTextOfLatestToast());
    }
}
