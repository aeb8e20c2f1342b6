package com.obvebex.rpdashboard;

import android.app.Dialog;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountPageTest extends AppTest {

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
        JSONObject base = subscription(HOME, "Basic Plan - Base Package");
        int minutes = base.getInt("voice_usage_in_mins");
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
        assertEquals("Estimated overage cost: Premium", pageText(main, R.id.pageCostEstimate));

        // Inverted meters show what is left, and the choice is kept.
        main.toggleInvertedUsage(null);
        assertEquals("Cell min: " + (500 - minutes) + " / 500", pageText(main, R.id.pageUsageCell));
        assertTrue(prefs.getBoolean("app_display_inverted", false));

        main.helpCostEstimate(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Next goes to the account whose plan is not identified, then to the expired one.
        main.nextButton(null);
        assertEquals("Work", pageText(main, R.id.pageAccountName));
        assertEquals(WORK, prefs.getInt("account_id_current", 0));
        main.nextButton(null);
        assertEquals("Old Phone", pageText(main, R.id.pageAccountName));
        main.prevButton(null);
        assertEquals("Work", pageText(main, R.id.pageAccountName));
    }
}
