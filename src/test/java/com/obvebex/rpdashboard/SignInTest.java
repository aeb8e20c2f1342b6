/*
 * Follows the sign-in from the splash through the login WebView, against a test carrier server.
 * The test plays the browser: it signs in itself and passes the callback URL to the login screen's
 * WebViewClient. The login then exchanges the code, stores the user id and finishes OK, after
 * which the splash marks the app authorized and starts main with one pager page per account. The
 * second test shows that a denied sign-in, a made-up code and a missing network leave either a
 * cancelled login or no token.
 */
package com.obvebex.rpdashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvebex.carrier.CarrierApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * The WebViewClient is read from the shadow so that callback URLs can be fed to it directly.
     */
    private WebViewClient loginClient(LoginActivity login) {
        return shadowOf((WebView) login.findViewById(R.id.loginWebview)).getWebViewClient();
    }

    @Test
    public void signInFromTheSplashGivesOnePagePerAccount() throws Exception {
        SplashActivity splash = launch(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra("display_category", "authorize"));
        splash.findViewById(R.id.authorizeButton).performClick();
        // A confirm dialog stands between the authorize button and the login screen.
        tap(splash.alertDialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult forLogin = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());

        // The WebView loads nothing here: the test is the browser, and hands over the callback.
        LoginActivity login = launch(LoginActivity.class, forLogin.intent);
        String callback = browserSignIn(CarrierApiServer.EMAIL, CarrierApiServer.PASSWORD);
        // A true return means the client handles the callback URL itself instead of loading it.
        assertTrue(loginClient(login).shouldOverrideUrlLoading(null, callback));
        runServices();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(CarrierApiServer.USER_ID, prefs.getInt("user_id", 0));

        // Handing the login's OK result to the splash is what marks the app authorized and starts
        // main.
        shadowOf(splash).receiveResult(forLogin.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("app_authorized", false));
        MainActivity main = launch(MainActivity.class, started(splash));
        runServices();
        // The sample user has three accounts, so the pager shows three pages.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(app.getFileStreamPath(Constants.REST_JSON_ACCOUNT_PREFIX + HOME).exists());
    }

    @Test
    public void refusedSignInAndNoNetworkCancelTheLogin() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        String callback = browserSignIn(CarrierApiServer.EMAIL, "wrong-password");
        // A denied callback ends with error=access_denied; the login then cancels and stores no
        // user id.
        assertTrue(callback.endsWith("error=access_denied"));
        loginClient(login).shouldOverrideUrlLoading(null, callback);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(0, prefs.getInt("user_id", 0));

        // A used or made-up code is refused by the token endpoint.
        RestClientService.requestAccessToken(app, "made-up-code");
        runServices();
        assertEquals("", prefs.getString("oauth_access_token", ""));

        // With no active network, the login cancels as soon as it starts.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        LoginActivity offline = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertTrue(offline.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
    }
}
