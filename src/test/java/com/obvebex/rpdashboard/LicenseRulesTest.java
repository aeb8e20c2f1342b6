package com.obvebex.rpdashboard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** No preference alone grants premium; an expired trial grants nothing. */
public class LicenseRulesTest extends AppTest {

    @Test
    public void preferencesAloneAndExpiredTrialsGrantNothing() throws Exception {
        MainActivity main = signedInMain();
        LicenseManager lm = LicenseManager.getInstance(app);

        prefs.edit().putString("app_user_license", "premium").putString("app_product_sku", "premium")
                .putInt("app_trial_expiration", 29991231).putString("app_trial_license", "trial").commit();
        assertFalse(lm.premiumAllowed());
        assertEquals("", lm.getLicenseName());

        // The developer tool stores a trial that ended yesterday, with its own hash.
        main.expireTrialPrefs(null);
        assertFalse(lm.premiumAllowed());
        assertEquals("Upgrade", text(main, R.id.drawerNavFooterText));

        // The hash binds the value to this user.
        int expired = prefs.getInt("app_trial_expiration", 0);
        String mine = lm.generateLicenseSha1(expired);
        prefs.edit().putInt("user_id", 4242).commit();
        assertNotEquals(mine, lm.generateLicenseSha1(expired));

        main.deleteTrialPrefs(null);
        assertFalse(prefs.contains("app_trial_license"));
        main.deleteLicenseKey(null);
        assertFalse(prefs.contains("app_user_license"));
    }
}
