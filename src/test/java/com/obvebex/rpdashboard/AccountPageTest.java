/*
 * Robolectric tests of the main screen's account page. They sign in, open MainActivity with one
 * pager page per account, and then read the current page's text views. Each test then drives a
 * button handler directly, or through a click or a menu, and checks the change in the visible
 * text, the default preferences or the next started activity. The helpers page and pageText always
 * read whichever page the pager shows now.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountPageTest extends AppTest {

    /**
     * Asking the adapter for the item at the current position gives the fragment shown there, and
     * its view holds the page's widgets.
     */
    static View page(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return ((PageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()))
                .getView();
    }

    static String pageText(MainActivity main, int id) {
        return ((android.widget.TextView) page(main).findViewById(id)).getText().toString();
    }

    @Test
    public void pageShowsTheAccountFromTheStandInAndPages() throws Exception {
        MainActivity main = signedInMain();
        JSONObject base = subscription(HOME, "Basic Plan - Base Package").getJSONObject("usage");
        int minutes = base.getInt("voice_usage_in_mins");
        // Bytes become megabytes rounded up; for example, 5 MB and one byte is 5.000001 MB, which
        // rounds up to 6.
        int megabytes = (int) Math.ceil(base.getLong("data_usage_in_bytes") / 1048576.0);

        assertEquals("Home", pageText(main, R.id.pageAccountName));
        assertEquals("Balance: $12.50", pageText(main, R.id.pageBalance));
        assertEquals("Plan: Basic Plan", pageText(main, R.id.pagePlanName));
        assertTrue(pageText(main, R.id.pageRenewal).startsWith("Renews "));
        assertEquals("Cell min: " + minutes + " / 500", pageText(main, R.id.pageUsageCell));
        assertEquals("WiFi min: 0 / Unl", pageText(main, R.id.pageUsageWifi));
        // The 1 GB add-on adds to the plan's 500 MB and shows as its own card.
        assertEquals("Data(MB): " + megabytes + " / 1524", pageText(main, R.id.pageUsageData));
        assertEquals(1, ((ViewGroup) page(main).findViewById(R.id.pageAddons)).getChildCount());
        assertTrue(pageText(main, R.id.pageMagicRewards).startsWith("Magic usage: "));
        // A signed-in account that has no Premium shows Premium in place of an estimate.
        assertEquals("Estimated overage cost: Premium", pageText(main, R.id.pageCostEstimate));

        // Inverted meters show what is left, and the choice is kept.
        main.toggleInvertedUsage(null);
        // The inverted meter shows 500 minus the minutes used.
        assertEquals("Cell min: " + (500 - minutes) + " / 500", pageText(main, R.id.pageUsageCell));
        assertTrue(prefs.getBoolean("app_display_inverted", false));

        main.helpCostEstimate(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Next goes to the account whose plan is not identified, then to the expired one.
        main.nextButton(null);
        assertEquals("Work", pageText(main, R.id.pageAccountName));
        assertEquals(WORK, prefs.getInt("account_id_current", 0));
        // The Work account shows the unknown-plan button and not the inactive one.
        assertEquals(View.VISIBLE, page(main).findViewById(R.id.pageUnknownPlanButton).getVisibility());
        assertEquals(View.GONE, page(main).findViewById(R.id.pageInactiveButton).getVisibility());
        main.nextButton(null);
        assertEquals("Old Phone", pageText(main, R.id.pageAccountName));
        assertEquals(View.VISIBLE, page(main).findViewById(R.id.pageInactiveButton).getVisibility());
        main.prevButton(null);
        assertEquals("Work", pageText(main, R.id.pageAccountName));
        // A swipe to another page makes that account the current one.
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals(HOME, prefs.getInt("account_id_current", 0));
    }

    @Test
    public void developerToolsShowOnlyInDeveloperModeAndRun() throws Exception {
        MainActivity main = signedInMain();
        View tools = page(main).findViewById(R.id.pageDevTools);
        assertEquals(View.GONE, tools.getVisibility());
        // The sample user is a tester, so developer mode may be switched on.
        assertTrue(prefs.getBoolean("dev_mode_allowed", false));

        // The flag is read when MainActivity is created, so the activity is launched again before
        // the tools are checked.
        prefs.edit().putBoolean("app_dev_mode", true).commit();
        main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        tools = page(main).findViewById(R.id.pageDevTools);
        assertEquals(View.VISIBLE, tools.getVisibility());
        View expire = null;
        // The expireToken button is found by its label among the tool buttons.
        for (int i = 0; i < ((ViewGroup) tools).getChildCount(); i++) {
            android.widget.Button b = (android.widget.Button) ((ViewGroup) tools).getChildAt(i);
            if (b.getText().toString().equals("expireToken")) expire = b;
        }
        expire.performClick();
        // A missing key reads as Long.MAX_VALUE and fails, so only a stored expiry time at or
        // before now passes.
        assertTrue(prefs.getLong("oauth_exp_time", Long.MAX_VALUE) <= System.currentTimeMillis());
    }

    @Test
    public void loginMenuItemShowsWhenALoginIsNeeded() {
        // The app is marked as set up and in preview mode without any sign-in, which is the state
        // where the login item must show.
        prefs.edit().putBoolean("app_init", true).putInt("app_init_version", 210)
                .putBoolean("app_preview_mode", true).commit();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_login).isVisible());
        assertFalse(menu.findItem(R.id.action_alerts).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_login);
        Intent splash = started(main);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The login item opens SplashActivity on its authorize screen.
        assertEquals("authorize", splash.getStringExtra("display_category"));
    }

    @Test
    public void everyButtonOnThePageReachesItsHandler() throws Exception {
        // Developer mode is on so that the developer tool buttons are part of the count below.
        prefs.edit().putBoolean("app_dev_mode", true).commit();
        MainActivity main = signedInMain();
        java.util.List<android.widget.Button> buttons = new java.util.ArrayList<>();
        findView(page(main), v -> {
            if (v instanceof android.widget.Button) buttons.add((android.widget.Button) v);
            return false;
        });
        java.util.Set<String> started = new java.util.TreeSet<>();
        for (android.widget.Button button : buttons) {
            // Each button is made visible so that the run also covers the buttons that the current
            // account's state hides.
            button.setVisibility(View.VISIBLE);
            // A handler the layout names but the activity lacks would throw here.
            button.performClick();
            idle();
            Intent intent;
            // All activities started by this click are drained, so none is left for the next
            // button.
            while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
                started.add(intent.getComponent().getShortClassName());
            }
        }
        // This is the button count of the page with developer tools shown, so adding a button to
        // the layout changes it.
        assertEquals(34, buttons.size());
        // The set's contents are the failure message, so a missing screen is easy to see.
        assertTrue(started.toString(), started.containsAll(java.util.Arrays.asList(".HistoryActivity",
                ".ForecastActivity", ".AccountInfoActivity", ".PlanConfigActivity", ".SplashActivity",
                ".ShowPrefsActivity", ".MainActivity")));
    }
}
