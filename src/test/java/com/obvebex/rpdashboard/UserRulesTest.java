/*
 * Feeds server-shaped user JSON to RpUser.saveRpUserFiles and checks the saved user id, the
 * account order that fresh RpUser instances read back, and the active accounts file. A user seen
 * before keeps its stored order, and a different user is sorted again.
 */
package com.obvebex.rpdashboard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The user file, the account order it keeps and the active accounts file. */
public class UserRulesTest extends AppTest {

    /**
     * Builds the JSON a save reads: one user with the given id whose accounts come from rows of
     * id, name and status. The phone number is derived from the id, so id 4 gives "5550004".
     */
    private static String users(int userId, Object[][] accounts) throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] a : accounts) {
            list.put(new JSONObject().put("id", a[0]).put("name", a[1]).put("status", a[2])
                    .put("user_id", userId).put("phone_number", "555000" + a[0]));
        }
        return new JSONObject().put("users", new JSONArray()
                .put(new JSONObject().put("id", userId).put("accounts", list))).toString();
    }

    /**
     * Joins the ids with spaces so that a whole order can be compared as one string, such as "3 2
     * 1".
     */
    private String ids(ArrayList<RpAccount> accounts) {
        StringBuilder out = new StringBuilder();
        for (RpAccount a : accounts) out.append(a.getId()).append(' ');
        return out.toString().trim();
    }

    /**
     * Returns a new RpUser on each call, so every check reads what the saved files hold rather
     * than an earlier instance's state.
     */
    private RpUser user() {
        RpUser user = new RpUser();
        user.populateData(app);
        return user;
    }

    @Test
    public void newUserSortsByStatusAndAKnownUserKeepsItsOrder() throws Exception {
        RpUser.saveRpUserFiles(app, users(7, new Object[][]{
                {1, "A", "expired"}, {2, "B", "live"}, {3, "C", "suspend"}}));
        assertEquals(7, prefs.getInt("user_id", 0));
        // The first save for user 7 orders the accounts suspend (C), live (B), expired (A), and
        // only the live B is written to the active file.
        assertEquals("3 2 1", ids(user().getAccounts(app)));
        assertEquals("2,B\n", NthUtils.readFile(app, Constants.ACTIVE_ACCOUNTS));

        // The user moves B to the end; then the server drops C, adds D and renews A as "A2".
        RpUser known = user();
        ArrayList<RpAccount> order = known.getAccounts(app);
        // Removing index 1 and appending it turns 3 2 1 into 3 1 2.
        order.add(order.remove(1));
        known.saveOrderedAccounts(app, order);
        RpUser.saveRpUserFiles(app, users(7, new Object[][]{
                {1, "A2", "live"}, {4, "D", "live"}, {2, "B", "live"}}));
        // Accounts the user still has keep their saved relative order (1 before 2), while C is
        // dropped and the new D goes last.
        assertEquals("1 2 4", ids(user().getAccounts(app)));
        assertEquals("1,A2\n2,B\n4,D\n", NthUtils.readFile(app, Constants.ACTIVE_ACCOUNTS));

        // Another user on the same device starts sorted again.
        RpUser.saveRpUserFiles(app, users(8, new Object[][]{{5, "E", "expired"}, {6, "F", "live"}}));
        // User 8 does not match the stored id 7, so its accounts are sorted by status again: the
        // live F comes before the expired E.
        assertEquals("6 5", ids(user().getAccounts(app)));
        // commit() writes the preference before the next read, and with it false the expired E is
        // left out.
        prefs.edit().putBoolean("pref_show_inactive", false).commit();
        assertEquals("6", ids(user().getAccounts(app)));
    }
}
