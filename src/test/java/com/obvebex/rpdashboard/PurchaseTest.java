/*
 * Drives the upgrade flow for a signed-in free user, from the drawer footer of the main screen
 * into the purchase screen. The first test shows that checkout ends in an error dialog with no SKU
 * kept and no premium, that a made-up manual license key is refused with a toast, and that an
 * empty key gives no toast. The second test feeds purchase results straight into the screen's
 * purchase listener. A payload other than the license manager's developer payload is ignored, the
 * matching one unlocks premium, and the forecast, history and alerts screens are then checked with
 * premium open.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obvebex.rpdashboard.billing.IabHelper;
import com.obvebex.rpdashboard.billing.IabResult;
import com.obvebex.rpdashboard.billing.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    /** Opens the purchase screen from the drawer footer, as a user would. */
    private PurchaseActivity openFromDrawer(MainActivity main) {
        // The footer click starts the purchase screen for a result; its intent is taken from the
        // shadow and launched, so the test holds the real activity.
        main.findViewById(R.id.drawerNavFooter).performClick();
        return launch(PurchaseActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
    }

    @Test
    public void checkoutEndsInTheBillingDialogAndAWrongKeyIsRefused() throws Exception {
        MainActivity main = signedInMain();
        assertEquals("Upgrade", text(main, R.id.drawerNavFooterText));
        PurchaseActivity purchase = openFromDrawer(main);
        assertTrue(text(purchase, R.id.purchaseCurrentLicense).startsWith("License: Free"));

        View premium = purchase.findViewById(R.id.purchasePremiumBtn);
        premium.performClick();
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.purchasePremiumSelected).getVisibility());
        // The fab starts checkout, which ends in the dialog whose message is read next.
        purchase.findViewById(R.id.fab).performClick();
        String message = String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText());
        assertTrue(message, message.startsWith("Sorry, cannot complete purchase."));
        // An empty selectedSku after the failed checkout shows that the premium choice was
        // cleared.
        assertEquals("", purchase.selectedSku);
        assertFalse(LicenseManager.getInstance(app).premiumAllowed());

        EditText key = (EditText) purchase.findViewById(R.id.manualLicenseKeyEdit);
        key.setText("0123456789abcdef0123456789abcdef01234567");
        // The key is submitted through the keyboard's Done action, not through a button.
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Invalid license key", ShadowToast.getTextOfLatestToast());
        // A refused key leaves no stored license preference behind.
        assertFalse(prefs.contains("app_user_license"));
        assertFalse(LicenseManager.getInstance(app).premiumAllowed());

        // An empty key is ignored.
        ShadowToast.reset();
        key.setText("");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The toasts were reset just before, so a null here means the empty key produced no toast
        // at all, not even the invalid-key one.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseMadeByTheTestOpensThePremiumGates() throws Exception {
        MainActivity main = signedInMain();
        PurchaseActivity purchase = openFromDrawer(main);
        LicenseManager lm = LicenseManager.getInstance(app);

        // A purchase whose payload is not this user's is not honoured.
        IabResult ok = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "OK");
        // The result code is OK, so only the payload decides, and "someone-else" does not match.
        purchase.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase("premium", "someone-else"));
        assertFalse(lm.premiumAllowed());

        // The payload comes from the license manager itself, the value the listener accepts here.
        purchase.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase("premium", lm.getDevPayload()));
        assertTrue(lm.premiumAllowed());
        assertEquals("License: Premium", text(purchase, R.id.purchaseCurrentLicense));
        // The drawer is redrawn explicitly before its footer text is read.
        main.updateDrawer();
        assertEquals("Premium", text(main, R.id.drawerNavFooterText));

        // Forecast, history and alerts open up.
        loadAccount(HOME);
        ForecastActivity forecast = launch(ForecastActivity.class,
                new Intent(app, ForecastActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        assertEquals(View.GONE, forecast.findViewById(R.id.forecastPremiumMessage).getVisibility());
        // Premium forecast fields now hold text, "MIN used:" and a dollar total, where a free user
        // gets an empty field.
        assertTrue(text(forecast, R.id.forecastUsageMin).startsWith("MIN used: "));
        assertTrue(text(forecast, R.id.forecastOverageTotal).startsWith("$"));

        HistoryActivity history = launch(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        assertFalse(history.restricted);

        AlertsActivity alerts = launch(AlertsActivity.class,
                new Intent(app, AlertsActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, HOME));
        // Three alerts are added through the screen's own UI helper in a mixed order. The sort
        // button must reorder them to cell, SMS, data, with the footer row kept last.
        AlertsTest.addAlert(alerts, 4);
        AlertsTest.addAlert(alerts, 0);
        AlertsTest.addAlert(alerts, 2);
        alerts.findViewById(R.id.alertsSortBtn).performClick();
        AlertsAdapter adapter = (AlertsAdapter) AlertsTest.list(alerts).getAdapter();
        assertEquals(Alert.KEY_CELL, adapter.getItemByPosition(0).key);
        assertEquals(Alert.KEY_SMS, adapter.getItemByPosition(1).key);
        assertEquals(Alert.KEY_DATA, adapter.getItemByPosition(2).key);
        assertEquals(Alert.KEY_FOOTER, adapter.getItemByPosition(3).key);
    }
}
