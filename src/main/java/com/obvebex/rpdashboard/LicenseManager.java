/*
 * Keeps the app's licence state in one lazily created instance. getInstance swaps in the caller's
 * application context on every call. setupLicenseManager starts the billing helper once and, when
 * setup succeeds, reads the store inventory, setting the premium or subscription flag for each
 * purchase whose developer payload matches this user's hash. premiumAllowed combines those
 * in-memory flags with the key and trial checks, which read default shared preferences on each
 * call. reset disposes the helper and clears the flags so setup can run again.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.obvebex.rpdashboard.billing.IabHelper;
import com.obvebex.rpdashboard.billing.IabResult;
import com.obvebex.rpdashboard.billing.Inventory;
import com.obvebex.rpdashboard.billing.Purchase;
import com.obvebex.rpdashboard.billing.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * One shared instance that knows the user's licence. Premium comes from a verified purchase, a
 * stored licence key that matches this user's licence hash, or an unexpired trial whose stored
 * hash matches; a preference alone grants nothing.
 */
public class LicenseManager {
    static final String SKU_PREMIUM = "premium";
    static final String SKU_CROSSGRADE = "premium_crossgrade";
    static final String SKU_SUBSCRIPTION = "subscription";
    static final String SKU_KARMA = "karma_spare_change";
    /** The values the licence key and the purchase payload are hashed from. */
    static final int LICENSE_PREMIUM = 1;
    static final int LICENSE_PAYLOAD = 2;

    private static LicenseManager instance;

    private Context appContext;
    private IabHelper iabHelper;
    private Inventory inventory;
    private boolean premium;
    private boolean subscription;
    private boolean karma;

    private LicenseManager() {
    }

    static LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager();
        }
        // Reassigned on every call, not only when the instance is created, so the latest caller's
        // application context is the one used.
        instance.appContext = context.getApplicationContext();
        return instance;
    }

    /** Only the application context is kept, so no activity outlives its screen here. */
    void releaseContext() {
    }

    void reset() {
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;
        inventory = null;
        premium = false;
        subscription = false;
        karma = false;
    }

    /** Takes the new context and asks the store again for what the user owns. */
    void reload(Context context) {
        getInstance(context);
        if (iabHelper != null) {
            readInventory();
        }
    }

    void setupLicenseManager() {
        if (iabHelper != null) {
            return;
        }
        // The field is set only inside a successful setup callback, so a failed setup leaves
        // iabHelper null and a later call tries again.
        final IabHelper helper = new IabHelper(appContext);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    iabHelper = helper;
                    readInventory();
                }
            }
        });
    }

    private void readInventory() {
        inventory = iabHelper.queryInventory(
                Arrays.asList(SKU_PREMIUM, SKU_CROSSGRADE, SKU_SUBSCRIPTION, SKU_KARMA));
        // Purchases with a non-matching payload are skipped, and karma purchases set nothing here.
        // This loop only turns flags on; clearing them takes reset or the setters.
        for (Purchase purchase : inventory.getAllPurchases()) {
            if (verifyDeveloperPayload(purchase)) {
                if (SKU_SUBSCRIPTION.equals(purchase.getSku())) {
                    setSubscription(true);
                } else if (SKU_PREMIUM.equals(purchase.getSku())
                        || SKU_CROSSGRADE.equals(purchase.getSku())) {
                    setPremium(true);
                }
            }
        }
    }

    IabHelper getIabHelper() {
        return iabHelper;
    }

    SkuDetails getSkuDetails(String sku) {
        return (inventory == null) ? null : inventory.getSkuDetails(sku);
    }

    boolean premiumAllowed() {
        // Checks the cheap in-memory flags first; the key and trial checks each hash and read
        // preferences.
        return premium || subscription || licenseKeyValid() || trialValid();
    }

    boolean isSubscription() {
        return subscription;
    }

    String getLicenseName() {
        String name = "";
        // Subscription is tested first, so a user with both a subscription and premium sees the
        // subscription name.
        if (subscription) {
            name = appContext.getString(R.string.license_name_subscription);
        } else if (premiumAllowed()) {
            name = appContext.getString(R.string.license_name_premium);
        }
        return name;
    }

    String getLicenseDescription() {
        String name = getLicenseName();
        if (name.isEmpty()) {
            return "License: Free. Upgrade for unlimited alerts, full history and forecasts.";
        } else if (!premium && !licenseKeyValid() && !subscription) {
            return "License: " + name + " trial until " + prefs().getInt("app_trial_expiration", 0);
        }
        return "License: " + name + (karma ? ". Thank you for the spare change!" : "");
    }

    /** Binds a value to this app and this user, so a hash made for one user fails for another. */
    String generateLicenseSha1(int value) {
        // For user 42 and value 1 the hashed text is the package name, ":42:1". A missing user id
        // hashes as 0.
        return NthUtils.sha1(appContext.getPackageName() + ":" + prefs().getInt("user_id", 0)
                + ":" + value);
    }

    /** Stores the key only when it is this user's premium licence. */
    boolean saveLicenseKey(String key) {
        // Surrounding spaces and upper-case letters in a typed key are removed before the exact
        // comparison.
        String trimmed = key.trim().toLowerCase(Locale.US);
        if (!trimmed.equals(generateLicenseSha1(LICENSE_PREMIUM))) {
            return false;
        }
        // commit writes synchronously, so the key is stored before true is returned.
        prefs().edit()
                .putString("app_user_license", trimmed)
                .putString("app_product_sku", SKU_PREMIUM)
                .commit();
        return true;
    }

    private boolean licenseKeyValid() {
        return generateLicenseSha1(LICENSE_PREMIUM).equals(prefs().getString("app_user_license", ""));
    }

    private boolean trialValid() {
        int expiration = prefs().getInt("app_trial_expiration", 0);
        // Today as a yyyyMMdd integer, so dates order numerically. An expiry equal to today still
        // counts, and a missing expiry of 0 is below any such date.
        int today = Integer.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(Calendar.getInstance().getTime()));
        // The trial hash uses the expiry date as its value, so changing the stored date without a
        // matching hash fails the check.
        return expiration >= today
                && generateLicenseSha1(expiration).equals(prefs().getString("app_trial_license", ""));
    }

    boolean checkNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    String getDevPayload() {
        return generateLicenseSha1(LICENSE_PAYLOAD);
    }

    boolean verifyDeveloperPayload(Purchase purchase) {
        // A null purchase, or one without the expected payload, fails.
        return purchase != null && getDevPayload().equals(purchase.getDeveloperPayload());
    }

    void setPremium(boolean premium) {
        this.premium = premium;
    }

    void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }

    void setKarma(boolean karma) {
        this.karma = karma;
    }

    void consumePurchase(Purchase purchase) {
        // Does nothing until billing setup has succeeded.
        if (iabHelper != null) {
            iabHelper.consume(purchase);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
