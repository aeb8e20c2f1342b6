/*
 * Builds subscriptions from JSON with sub and feeds them to Plan.setUsage. It then checks
 * classification, catalogue matching, allotment sums, usage totals and cycle dates. START and END
 * frame a cycle from ten days before to twenty days after class load, and the date checks compare
 * against these same strings. The matching case writes to the plan table and swaps the static
 * knownPlans table by reflection, setting it to null in finally.
 */
package com.obvebex.rpdashboard;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Subscription classification, matching against SubNames.json, allotments, usage and dates. */
public class PlanRulesTest extends AppTest {
    /**
     * Fixed once, when the class loads; 86400000 ms is one day.
     */
    static final String START = NthUtils.millisToIso8601(System.currentTimeMillis() - 10 * 86400000L);
    static final String END = NthUtils.millisToIso8601(System.currentTimeMillis() + 20 * 86400000L);

    /**
     * The subscription id is ten times the scheme. All four dates come from START and END, and the
     * usage object holds voice, SMS and data under RpSub's field names.
     */
    static RpSub sub(int scheme, String name, long voice, long sms, long bytes) throws Exception {
        JSONObject json = new JSONObject().put("id", scheme * 10).put("billing_scheme_id", scheme)
                .put("name", name).put("start_date", START).put("end_date", END)
                .put("recur_until_date", END).put("next_billed_at", END).put("usage", new JSONObject()
                        .put(RpSub.FIELD_VOICE, voice).put(RpSub.FIELD_SMS, sms).put(RpSub.FIELD_DATA, bytes));
        return new RpSub().loadJson(json);
    }

    @Test
    public void namesClassifySubscriptionsUntilATypeIsSet() throws Exception {
        // Trailing spaces and letter case in the name do not stop a base match, whether the plan
        // name argument is null or empty.
        assertTrue(sub(1, "Gold - Base Package  ", 0, 0, 0).isBaseSubscription(null));
        assertTrue(sub(1, "gold - free amounts", 0, 0, 0).isBaseSubscription(""));
        assertTrue(sub(1, "Super Gold Plan Package", 0, 0, 0).isBaseSubscription("Gold"));
        assertFalse(sub(1, "Super Go Plan Package", 0, 0, 0).isBaseSubscription("Go"));
        assertTrue(sub(1, "Overage 10 per min/5 per msg", 0, 0, 0).isOverageSubscription());
        assertTrue(sub(1, "Talk International Rate Sheet", 0, 0, 0).isIntlSubscription());
        assertTrue(sub(1, "Home WiFi FluidCall", 0, 0, 0).isWifiSubscription());
        assertTrue(sub(1, "Gold Magic 0\u00a2 Package", 0, 0, 0).isMagicSubscription());
        assertTrue(sub(1, "Magic Plan - Magic Gold", 0, 0, 0).isMagicPlanSubscription());
        assertTrue(sub(1, "Gold - 2GB of Data", 0, 0, 0).isAddonSubscription());
        assertTrue(sub(1, "Gold - 100 Domestic Minutes", 0, 0, 0).isAddonSubscription());
        assertTrue(sub(1, "Unlimited In Network", 0, 0, 0).isUnlRp2RPSubscription());
        assertFalse(sub(1, "Gold - Base Package", 0, 0, 0).isFreeSubscription());

        // Once a type is set, it decides the classification instead of the name. With wifi, a
        // base-named subscription is no longer base, and with magic-plan it counts as base again.
        RpSub typed = sub(1, "Gold - Base Package", 0, 0, 0);
        typed.setType("wifi");
        assertTrue(typed.isWifiSubscription());
        assertFalse(typed.isBaseSubscription(null));
        typed.setType("magic-plan");
        assertTrue(typed.isBaseSubscription(null));
        typed.setType("free");
        assertTrue(typed.isFreeSubscription());
    }

    @Test
    public void subNamesMatchBaseAddOnAndInNetworkAndAddOnsAddTheirAllotments() throws Exception {
        Plan plan = new Plan();
        // All three subscriptions are added before loadPlan, so matching sees them together. The
        // add-on's bill date is the string "null", and the checks below expect it to be
        // non-recurring, with END as its expiry.
        plan.setUsage(sub(5101, "Basic Plan - Base Package", 120, 30, 0));
        plan.setUsage(sub(5101, "Unlimited In Network", 50, 0, 0));
        RpSub addon = sub(5201, "Add-on - 1 GB of Data", 0, 0, 3 * 1048576);
        addon.setBillDate("null");
        plan.setUsage(addon);
        plan.loadPlan(app, HOME);

        assertEquals(5101, plan.id);
        assertTrue(plan.planIdentified);
        assertEquals("Basic Plan", plan.name);
        assertEquals("base", plan.subscriptions.get(0).getType());
        assertEquals("Unlimited In-Network", plan.subscriptions.get(1).getMatchedPlanName());
        Allotment data = plan.getAddons().get(0);
        assertEquals(Allotment.TYPE_MB, data.getType());
        // The add-on allots 1024 MB, while its usage is 3 times 1048576 bytes.
        assertEquals(1024, data.getAllotAmount());
        assertEquals(3 * 1048576, data.getUsedAmount());
        assertEquals(END, data.getExpiration());
        assertFalse(data.isRecurring());

        // Add-ons add to the base allotment; unlimited (-1) stays unlimited.
        assertEquals(1524, plan.getAllotDataMBTotal());
        assertEquals(500, plan.getAllotMinCellTotal());
        assertEquals(-1, plan.getAllotMinWifiTotal());
        assertEquals(-1, plan.sumAllotments(500, -1));
        assertEquals(800, plan.sumAllotments(500, 300));

        // The in-network subscription's minutes are not counted.
        assertEquals(120, plan.getCellUsage());

        // The identified plan is stored, and the next load reads it back.
        Plan stored = new Plan(5101, "");
        assertTrue(Plan.dbLoadPlan(app, stored));
        assertEquals(101, stored.sourceId);
        assertEquals(HOME, stored.accountId);
        assertEquals(2.0, stored.overageRateMin, 0);
        assertNull(Plan.dbInsertPlan(app, new Plan(5101, "no account")));

        // An in-network subscription whose plan the catalogue lacks loads, with no plan name.
        java.lang.reflect.Field catalogue = Plan.class.getDeclaredField("knownPlans");
        catalogue.setAccessible(true);
        catalogue.set(null, new java.util.Hashtable<Integer, Plan>());
        try {
            Plan unmatched = new Plan();
            unmatched.setUsage(sub(5101, "Unlimited In Network", 50, 0, 0));
            unmatched.loadPlan(app, WORK);
            assertEquals("", unmatched.subscriptions.get(0).getMatchedPlanName());
        } finally {
            catalogue.set(null, null);
        }
    }

    @Test
    public void usageSumsPerTypeAndPlanDates() throws Exception {
        Plan plan = new Plan();
        plan.setUsage(sub(1, "Gold - Base Package", 100, 10, 1048576));
        plan.setUsage(sub(1, "Home WiFi FluidCall", 40, 0, 0));
        plan.setUsage(sub(1, "Gold Magic 0\u00a2 Package", 30, 7, 0));
        plan.setUsage(sub(2, "Overage 10 per min/5 per msg", 0, 5, 1048576));
        // Cell usage counts only the base's 100 voice minutes, and WiFi's 40 comes from the
        // FluidCall subscription. SMS is base 10 plus overage 5, leaving out the magic package's
        // 7, and splits into 10 for the plan and 5 for overage. Data is two amounts of 1048576
        // bytes, giving 2.0.
        assertEquals(100, plan.getCellUsage());
        assertEquals(40, plan.getWifiUsage());
        assertEquals(15, plan.getSmsUsage());
        assertEquals(10, plan.getSmsPlanUsage());
        assertEquals(5, plan.getSmsOverageUsage());
        assertEquals(2.0, plan.getDataUsage(), 1e-9);
        assertTrue(plan.hasMagicRewards());
        assertTrue(plan.hasBaseSubscription());
        Plan noBase = new Plan();
        noBase.setUsage(sub(1, "Home WiFi FluidCall", 0, 0, 0));
        noBase.setUsage(sub(2, "Overage 10 per min/5 per msg", 0, 0, 0));
        assertFalse(noBase.hasBaseSubscription());

        // The base subscription gives the cycle; its end counts when its scheme is the plan's.
        plan.id = 1;
        assertEquals(START, plan.getPlanStartDate());
        assertEquals(END, plan.getPlanEndDate());
        plan.id = 9;
        Calendar end = NthUtils.toCalendar(plan.getPlanEndDate());
        assertEquals(NthUtils.toCalendar(END).getTimeInMillis(), end.getTimeInMillis());
    }
}
