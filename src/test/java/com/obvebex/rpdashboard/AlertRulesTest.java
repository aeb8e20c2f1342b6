/*
 * Checks AlertsManager.processAlerts against stored alerts for one fixed account. Each alert key
 * is given a trigger one step past the account's value and one not yet reached, and then the
 * notification services it starts are counted. A second run checks that each alert is sent only
 * once per cycle. A final test checks that no alert is sent before the app is authorized.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** processAlerts: each alert key firing past its trigger and not before, once per cycle. */
public class AlertRulesTest extends AppTest {

    /**
     * Account HOME has a $4.00 balance and usage from two subscriptions, plus 6 MMS set on the
     * first one; the expected messages give its totals of 120 cell minutes, 40 WiFi minutes, 30
     * SMS, 6 MMS and 6 MB.
     */
    private RpAccount account() throws Exception {
        RpAccount account = new RpAccount(HOME, "Home");
        account.setBalance(4.00);
        Plan plan = account.getPlan();
        plan.setUsage(PlanRulesTest.sub(1, "Gold - Base Package", 120, 30, 5 * 1048576 + 1));
        plan.setUsage(PlanRulesTest.sub(1, "Home WiFi FluidCall", 40, 0, 0));
        plan.subscriptions.get(0).setAmount(RpSub.FIELD_MMS, 6);
        plan.id = 1;
        return account;
    }

    /**
     * Stores one alert for HOME; status 1 is active, and status 0 is not active.
     */
    private void alert(int key, int trigger, int status) {
        Alert alert = new Alert(key);
        alert.account = HOME;
        alert.status = status;
        alert.trigger = trigger;
        AlertsManager.dbInsertAlert(app, alert);
    }

    /** The alert keys whose notifications processAlerts started. */
    private List<String> fired() {
        List<String> messages = new ArrayList<>();
        Intent intent;
        // Each notification is a started NotificationService whose message extra holds the text.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            messages.add(intent.getStringExtra(NotificationService.EXTRA_MESSAGE));
        }
        return messages;
    }

    @Test
    public void eachKeyFiresPastItsTriggerOncePerCycle() throws Exception {
        // processAlerts does nothing until the app is authorized, as the second test shows.
        prefs.edit().putBoolean("app_authorized", true).commit();
        RpAccount account = account();
        // Past the trigger:
        alert(Alert.KEY_CELL, 119, 1);     // 160 minutes less 40 over WiFi
        alert(Alert.KEY_WIFI, 39, 1);
        alert(Alert.KEY_SMS, 29, 1);
        alert(Alert.KEY_MMS, 5, 1);
        alert(Alert.KEY_DATA, 5, 1);       // 5 MB and a byte round up to 6
        alert(Alert.KEY_BALANCE, 5, 1);    // $4.00 is below $5
        // Renewal works the other way: it fires when the days left are at or below the trigger, so
        // 20 fires and 18 does not.
        alert(Alert.KEY_RENEW, 20, 1);     // renews in 20 days
        // Not yet, or not active:
        alert(Alert.KEY_CELL, 120, 1);
        alert(Alert.KEY_WIFI, 40, 1);
        alert(Alert.KEY_SMS, 30, 1);
        alert(Alert.KEY_MMS, 6, 1);
        alert(Alert.KEY_DATA, 6, 1);
        // The balance fires only when the balance is below the trigger, so $4.00 is below 5 but
        // not below 3.
        alert(Alert.KEY_BALANCE, 3, 1);
        alert(Alert.KEY_RENEW, 18, 1);
        alert(Alert.KEY_CELL, 1, 0);
        alert(Alert.KEY_OVERAGE, 0, 1);

        new AlertsManager().processAlerts(app, account);
        List<String> messages = fired();
        // There are seven notifications, one for each alert in the first group, and none from the
        // second.
        assertEquals(messages.toString(), 7, messages.size());
        assertTrue(messages.contains("555-555-5555: 120 cell min used"));
        assertTrue(messages.contains("555-555-5555: 40 WiFi min used"));
        assertTrue(messages.contains("555-555-5555: 30 SMS used"));
        assertTrue(messages.contains("555-555-5555: 6 MMS used"));
        assertTrue(messages.contains("555-555-5555: 6 MB used"));
        assertTrue(messages.contains("555-555-5555: Balance is $4.00"));
        assertTrue(messages.contains("555-555-5555: Renews in 20 days"));

        // The same cycle does not notify twice.
        new AlertsManager().processAlerts(app, account);
        assertEquals(0, fired().size());
    }

    @Test
    public void nothingRunsUntilTheAppIsAuthorized() throws Exception {
        // The alert would fire, because its trigger of 1 is below every usage value, but
        // app_authorized was never set.
        alert(Alert.KEY_CELL, 1, 1);
        new AlertsManager().processAlerts(app, account());
        assertEquals(0, fired().size());
    }
}
