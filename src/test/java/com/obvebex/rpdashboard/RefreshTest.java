/*
 * Checks how the main screen refreshes an account page and handles REST failures. The pull helper
 * fires the page's SwipeRefreshLayout listener, read by reflection from its private field, then
 * runs the queued services so the request completes. The tests cover a refetch that overwrites an
 * edited local copy, a refresh of an expired token followed by a 401 on a revoked one, and a 404
 * shown as a toast.
 */
package com.obvebex.rpdashboard;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class RefreshTest extends AppTest {

    /** Pulls the current page down, as a finger would, and lets the request run. */
    private void pull(MainActivity main) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) AccountPageTest.page(main)
                .findViewById(R.id.pageSwipeRefresh);
        // Calling the listener directly stands in for the swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        runServices();
    }

    @Test
    public void pullToRefreshFetchesTheAccountAndRedraws() throws Exception {
        MainActivity main = signedInMain();
        String file = Constants.REST_JSON_ACCOUNT_PREFIX + HOME;
        // The cached account file is edited to 99.99 and redrawn from disk, so the pull can show
        // the server's 12.50 replacing it.
        NthUtils.writeFile(app, file, NthUtils.readFile(app, file).replace("\"balance\":12.5", "\"balance\":99.99"));
        main.testButtonOrange(null);
        assertEquals("Balance: $99.99", AccountPageTest.pageText(main, R.id.pageBalance));

        pull(main);
        assertEquals("Balance: $12.50", AccountPageTest.pageText(main, R.id.pageBalance));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) AccountPageTest.page(main)
                .findViewById(R.id.pageSwipeRefresh);
        // The refresh spinner has stopped once the request finishes.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void expiredTokenIsRefreshedFirstAnd401SendsToTheSplash() throws Exception {
        MainActivity main = signedInMain();
        String oldToken = prefs.getString("oauth_access_token", "");
        // With the token expired, the pull first fetches a new token: the value changes, the
        // expiry moves into the future, and the app stays authorized.
        main.expireToken();
        pull(main);
        assertNotEquals(oldToken, prefs.getString("oauth_access_token", ""));
        assertTrue(prefs.getLong("oauth_exp_time", 0) > System.currentTimeMillis());
        assertTrue(prefs.getBoolean("app_authorized", false));

        // A token the server does not know: 401, the app is no longer authorized.
        prefs.edit().putString("oauth_access_token", "revoked").commit();
        pull(main);
        assertFalse(prefs.getBoolean("app_authorized", false));
        Intent splash = started(main);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void otherErrorsShowAToast() throws Exception {
        MainActivity main = signedInMain();
        // The server answers 404 for account 9999, and that error reaches the user as a toast.
        main.restGetAccount(9999);
        runServices();
        assertEquals("Server Error: 404 Not Found", ShadowToast.getTextOfLatestToast());
    }
}
