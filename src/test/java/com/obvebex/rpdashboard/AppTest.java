package com.obvebex.rpdashboard;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvebex.carrier.CarrierApiServer;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the carrier stand-in started in-process, started services run as Android would
 * run them, and a signed-in user made through the app's own sign-in path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String API = "http://localhost:8089/";
    static final String CALLBACK = RestClientService.REDIRECT_URI;
    static final int HOME = 2001, WORK = 2002, OLD = 2003;

    Application app;
    SharedPreferences prefs;
    /** The REST actions runServices ran, in order. */
    final java.util.List<String> ranActions = new java.util.ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        CarrierApiServer.ensureRunning(8089);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LicenseManager.getInstance(app).reset();
        // Plan look-ups run at once, so a page shows the plan they find.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Screens of one test must not outlive it: the app keeps its accounts in static fields.
        for (org.robolectric.android.controller.ActivityController<?> controller : launched) {
            try {
                controller.close();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test
            }
        }
        launched.clear();
        ParseReset.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void tap(android.app.Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Runs every started service, and what their broadcasts start in turn, until none is left. */
    void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(RestClientService.class.getName())) {
                ranActions.add(intent.getAction().replace(RestClientService.ACTION_PREFIX, ""));
                Robolectric.buildIntentService(RestClientService.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (name.equals(SyncScheduler.class.getName())) {
                Robolectric.buildService(SyncScheduler.class, intent).create().startCommand(0, 1);
            } else if (name.equals(NotificationService.class.getName())) {
                Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs in on the stand-in as a browser would and returns the callback URL it redirects to. */
    static String browserSignIn(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + "users/sign_in").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("email=" + email + "&password=" + password + "&redirect_uri="
                + CALLBACK).getBytes("UTF-8"));
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** The app's sign-in path without the screens: code, token, users, then every account. */
    void signIn() throws Exception {
        String callback = browserSignIn(CarrierApiServer.EMAIL, CarrierApiServer.PASSWORD);
        RestClientService.requestAccessToken(app, callback.substring(callback.indexOf("code=") + 5));
        runServices();
        RestClientService.setAppAuthorized(app, true);
        RestClientService.getAllUsers(app);
        runServices();
        for (int id : new int[]{HOME, WORK, OLD}) {
            RestClientService.getAccount(app, id);
        }
        runServices();
        prefs.edit().putBoolean("app_init", true).putInt("app_init_version", 210).commit();
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>>
            launched = new java.util.ArrayList<>();

    /** Starts the activity an intent names, as Android would. */
    static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller =
                Robolectric.buildActivity(type, intent);
        launched.add(controller);
        return controller.setup().get();
    }

    /** The activity the given one started last. */
    static Intent started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in, then opens the main screen with one page per account and their data. */
    MainActivity signedInMain() throws Exception {
        signIn();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        runServices();
        return main;
    }

    /** The first view in the tree that the test accepts, or null. */
    static android.view.View findView(android.view.View view,
                                      java.util.function.Predicate<android.view.View> accept) {
        if (accept.test(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findView(group.getChildAt(i), accept);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** A subscription of an account as the carrier stand-in served it. */
    org.json.JSONObject subscription(int accountId, String name) throws Exception {
        org.json.JSONArray subs = new org.json.JSONObject(NthUtils.readFile(app,
                Constants.REST_JSON_ACCOUNT_PREFIX + accountId)).getJSONObject("account")
                .getJSONArray("active_billing_subscriptions");
        for (int i = 0; i < subs.length(); i++) {
            if (subs.getJSONObject(i).getString("name").equals(name)) return subs.getJSONObject(i);
        }
        throw new AssertionError(name);
    }

    /** Premium bought the one way a test may: the purchase result handed over by test code. */
    void buyPremiumByTestPurchase() {
        LicenseManager.getInstance(app).setupLicenseManager();
        PurchaseActivity purchase = launch(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        purchase.mPurchaseFinishedListener.onIabPurchaseFinished(
                new com.obvebex.rpdashboard.billing.IabResult(0, "OK"),
                new com.obvebex.rpdashboard.billing.Purchase("premium",
                        LicenseManager.getInstance(app).getDevPayload()));
    }

    /** A loaded account, as MainActivity keeps it for the other screens. */
    RpAccount loadAccount(int id) {
        RpAccount account = new RpAccount(id, "");
        account.populateData(app);
        account.loadPlanData(app);
        MainActivity.accountList.clear();
        MainActivity.accountList.add(account);
        return account;
    }
}
