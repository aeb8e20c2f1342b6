/*
 * Runs the app's Parse-backed paths against a server at localhost:1337. Parse does its work off
 * the main thread, so results are polled for rather than read straight away. await drives that
 * polling. submitted queries the SubmittedSubNames class directly to count what the app actually
 * sent.
 */
package com.obvebex.rpdashboard;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Against the Parse stand-in (stubs/parse), which .ci/run starts. */
public class ParseBackendTest extends AppTest {

    /** Lets Parse's background work and its main-thread callbacks run until the condition holds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Up to 150 rounds of 100 ms, about 15 seconds. idle runs queued main-thread callbacks
        // before each check. On time-out the result is false, which makes the caller's assertTrue
        // fail.
        for (int i = 0; i < 150; i++) {
            idle();
            if (condition.call()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static int submitted(String name) throws Exception {
        // The name goes into a JSON where clause, which is URL-encoded into the query. The result
        // is the length of the results array. The two headers supply the application id and client
        // key the server checks.
        String where = URLEncoder.encode(new JSONObject().put("name", name).toString(), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:1337/parse/classes/SubmittedSubNames?where=" + where).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Client-Key", "YOUR_PARSE_CLIENT_KEY");
        String body = new Scanner(c.getInputStream()).useDelimiter("\\A").next();
        return new JSONObject(body).getJSONArray("results").length();
    }

    @Test
    public void aNewerServerCopyReplacesTheLocalConfigFiles() throws Exception {
        // The application's start already asked for both files.
        assertTrue(await(() -> app.getFileStreamPath(Constants.PLANS_FILE).exists()
                && app.getFileStreamPath(Constants.SUB_NAMES_FILE).exists()));
        // The date stored for the plans file must be later than the date recorded inside the file
        // itself.
        String stored = prefs.getString("parse_plans_updated", "");
        // The server's own date is kept, later than any date inside the file.
        assertTrue(NthUtils.toDateFromIso8601Millis(stored)
                .after(NthUtils.toDateFromIso8601Millis(Plan.getJsonLastUpdated(app))));
        assertFalse(prefs.getString("parse_sub_names_updated", "").isEmpty());
        // The downloaded plans file equals the bundled asset, which is why the refresh below
        // reports it already up to date.
        assertEquals(NthUtils.readAssetFile(app, Constants.PLANS_FILE), NthUtils.readFile(app, Constants.PLANS_FILE));

        // Asked again with feedback, the server has nothing newer.
        ((SamaraApplication) app).refreshConfigFile(Constants.PLANS_FILE);
        // The refresh answers asynchronously, so await polls until the latest toast carries the
        // expected text.
        assertTrue(await(() -> (Constants.PLANS_FILE + " already up to date")
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void unknownSubscriptionNamesReachTheCloudFunction() throws Exception {
        signIn();
        // The account's cached JSON is edited in place and reloaded, with a random name each time.
        // Rows from earlier runs therefore cannot satisfy the counts.
        String file = Constants.REST_JSON_ACCOUNT_PREFIX + WORK;
        String original = NthUtils.readFile(app, file);
        String blocked = "Blocked " + UUID.randomUUID();
        String sent = "Unknown " + UUID.randomUUID();

        // A tester who has not allowed Parse tests submits nothing.
        prefs.edit().putBoolean("dev_mode_allowed", true).commit();
        NthUtils.writeFile(app, file, original.replace("Mystery Talk 300", blocked));
        loadAccount(WORK);

        prefs.edit().putBoolean("dev_allow_parse_tests", true).commit();
        NthUtils.writeFile(app, file, original.replace("Mystery Talk 300", sent));
        loadAccount(WORK);
        // The stored name carries the suffix " - Initial Amounts". Exactly one row must arrive for
        // the allowed name and none for the blocked one.
        final String sentName = sent + " - Initial Amounts";
        assertTrue(await(() -> submitted(sentName) == 1));
        assertEquals(0, submitted(blocked + " - Initial Amounts"));
    }
}
