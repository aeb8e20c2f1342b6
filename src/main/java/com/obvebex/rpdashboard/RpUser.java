/*
 * Holds the signed-in user's profile and account list, read from a saved JSON response and ordered
 * by a saved file of "id,name" lines. populateData fills the fields from the first user in the
 * JSON, then moves accounts into the order listed in that file. getAccounts can then narrow the
 * list to active accounts. saveRpUserFiles replaces the JSON, merges the old and new account
 * order, stores the user id in preferences, and rewrites the all-accounts and active-accounts
 * files. saveOrderedAccounts rewrites the order file from a list the caller has arranged.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpUser {
    /**
     * These defaults remain when the JSON file is missing or has no users, so id stays 0 if no
     * user was loaded.
     */
    protected int id = 0;
    protected String email = "";
    protected String role = "";
    protected String preferredLanguage = "";
    protected String registeredOn = "";
    /**
     * Only populateData fills this list, and it only appends, so saveRpUserFiles reads each JSON
     * file into a fresh RpUser.
     */
    private ArrayList<RpAccount> allAccounts = new ArrayList<>();

    protected ArrayList<RpAccount> getAccounts(Context context) {
        ArrayList<RpAccount> accountList = new ArrayList<>();

        // The preference defaults to true, so with no saved choice every account is returned.
        boolean showAll = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_show_inactive", true);

        if (showAll) {
            // This returns the internal list itself, not a copy, so a caller that changes it
            // changes this user's accounts.
            accountList = allAccounts;
        } else {
            for(RpAccount a : allAccounts) {
                if (a.getStatus().equals(RpAccount.STATUS_ACTIVE)) {
                    accountList.add(a);
                }
            }
        }

        return accountList;
    }

    /**
     * The JSON is parsed only when the file exists, but the reorder step at the end runs either
     * way.
     */
    protected void populateData(Context context) {
        File file = context.getFileStreamPath(Constants.REST_JSON_USER);
        if (file.exists()) {
            String jsonData = NthUtils.readFile(context, Constants.REST_JSON_USER);
            try {
                JSONObject obj = new JSONObject(jsonData);
                // Only the first entry of "users" is used, and an empty array leaves every field
                // at its default.
                JSONArray users = obj.getJSONArray("users");

                if (users.length() >= 1) {
                    JSONObject user = users.getJSONObject(0);
                    this.id = user.getInt("id");
                    this.email = user.optString("email");
                    this.role = user.optString("role");
                    this.preferredLanguage = user.optString("preferred_language");
                    this.registeredOn = user.optString("registered_on");

                    // The accounts value is read as text and parsed again as a separate array.
                    JSONArray jArray = new JSONArray(user.getString("accounts"));
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = jArray.getJSONObject(i);  // json object

                        // "id", "name", "status" and "user_id" are required: a missing one throws
                        // JSONException, which ends the loop, and accounts added before it stay in
                        // the list. The opt calls fall back to defaults instead.
                        RpAccount account  = new RpAccount(jObject.getInt("id"),
                                jObject.getString("name"));
                        account.setBalance(jObject.optDouble("balance"));
                        account.setPhoneNumber(jObject.optString("phone_number"));
                        account.setStatus(jObject.getString("status"));
                        account.setUserId(jObject.getInt("user_id"));
                        account.setMsid(jObject.optString("msid"));
                        account.setRegisteredDate(jObject.optString("registered_on"));
                        allAccounts.add(account);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no JSON file the list is empty here, so nothing moves.
        reorderAccountsBasedOnFile(context);
    }

    /**
     * Each line of the order file starts with an account id. Example: list [A1,A2,A3] and file
     * lines "3,x" then "1,y" give [A1,A2,A3] after the first line and [A2,A3,A1] after the second.
     * Accounts not listed stay at the front in their parsed order, and listed ones follow in file
     * order.
     */
    protected void reorderAccountsBasedOnFile(Context context) {
        String allAccountsStr = NthUtils.readFile(context, Constants.ALL_ACCOUNTS);
        String[] acctArray = allAccountsStr.split("\n");

        if (acctArray != null && acctArray.length > 0) {
            for (String s : acctArray) {
                String[] parts = s.split(",");
                // An empty first field, as on a blank trailing line, is skipped.
                if (!parts[0].isEmpty()) {
                    int id = 0;
                    try {
                        // A first field that is not a number leaves id at 0, which is then looked
                        // up like any other id.
                        id = Integer.valueOf(parts[0]);
                    } catch (NumberFormatException e) {}
                    RpAccount tempAcct = getAccount(id);
                    if (tempAcct != null) {
                        // Removing and re-adding moves the account to the end of the list.
                        allAccounts.remove(tempAcct);
                        allAccounts.add(tempAcct);
                    }
                }
            }
        }
    }

    /**
     * Appends to the caller's list, which is changed in place, each account of this user it does
     * not already contain (by equals). It then writes one "id,name" line per account in the list's
     * order. A null or empty list writes nothing.
     */
    protected void saveOrderedAccounts(Context context, ArrayList<RpAccount> accounts) {
        if (accounts != null && accounts.size() > 0) {
            Iterator<RpAccount> i = allAccounts.iterator();
            while (i.hasNext()) {
                RpAccount a = i.next();
                if (!accounts.contains(a)) {
                    accounts.add(a);
                }
            }

            String reorderedAccounts = "";
            i = accounts.iterator();
            while (i.hasNext()) {
                RpAccount a = i.next();
                reorderedAccounts += a.getId() + "," + a.getName() + "\n";
            }

            NthUtils.writeFile(context, Constants.ALL_ACCOUNTS, reorderedAccounts);
        }
    }

    /**
     * Order matters: oldUser must read the JSON before it is overwritten and newUser after, so the
     * two lists can be compared. newUser's populateData also applies the current order file to the
     * new accounts.
     */
    protected static void saveRpUserFiles(Context context, String jsonString) {
        RpUser oldUser = new RpUser();
        oldUser.populateData(context);

        NthUtils.writeFile(context, Constants.REST_JSON_USER, jsonString);
        RpUser newUser = new RpUser();
        newUser.populateData(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The stored id comes from the new data and is 0 when the new JSON has no user.
        editor.putInt("user_id", newUser.id);
        editor.commit();

        //get the old accounts list
        ArrayList<RpAccount> oldAccts = oldUser.allAccounts;
        //get the new accounts list
        ArrayList<RpAccount> newAccts = newUser.allAccounts;

        // For the same user with earlier accounts, the old order is kept. Accounts gone from the
        // new data are dropped, new ones go at the end, and each keeps its new data. For a new
        // user id, or with no earlier accounts, the list is sorted by status.
        if (newAccts.size() == 0) {
            //Do nothing.
        } else if (oldAccts.size() == 0 || oldUser.id != newUser.id) {
            //sort by live vs not live (assuming this is a new user)
            Collections.sort(newAccts, SortByStatus);
        } else {
            //we're not dealing with new user, do a simple sync of list here
            ArrayList<RpAccount> toAppend = new ArrayList<>();
            // Worked example: old order [3,1,2] and new ids [1,2,4]. Here 4 goes to toAppend and 3
            // is removed, giving [1,2] and then [1,2,4].
            Iterator<RpAccount> i = newAccts.iterator();
            while (i.hasNext()) {
                RpAccount a = i.next();
                if (!accountFound(a.getId(), oldAccts)) {
                    toAppend.add(a);
                }
            }

            i = oldAccts.iterator();
            while(i.hasNext()) {
                RpAccount a = i.next();
                if (!accountFound(a.getId(), newAccts)) {
                    i.remove();
                }
            }
            oldAccts.addAll(toAppend); //appends new accts to end of list
            // The kept order now holds the new account objects, with their new status and name.
            for (int k = 0; k < oldAccts.size(); k++) {
                // Every id here is in newAccts, since kept ones passed the check above and
                // appended ones came from newAccts, so getAccount does not return null at this
                // point.
                oldAccts.set(k, newUser.getAccount(oldAccts.get(k).getId()));
            }

            // newAccts now refers to oldUser's list, and that list is what gets written below.
            newAccts = oldAccts;
        }

        //write all accounts to file
        String allAccounts = "";
        String activeAccounts = "";
        if (newAccts != null) {
            for (RpAccount a : newAccts) {
                String acct = a.getId() + "," + a.getName() + "\n";
                allAccounts += acct;
                // Calling equals on the constant means a null status counts as not active.
                if (RpAccount.STATUS_ACTIVE.equals(a.getStatus())) {
                    activeAccounts += acct;
                }
            }
        }
        // Both files are rewritten even when the list is empty, which leaves them empty.
        NthUtils.writeFile(context, Constants.ALL_ACCOUNTS, allAccounts);
        NthUtils.writeFile(context, Constants.ACTIVE_ACCOUNTS, activeAccounts);
    }

    /**
     * Linear search of this user's list: it returns the first account with that id, or null.
     */
    private RpAccount getAccount(int accountId) {
        Iterator<RpAccount> i = allAccounts.iterator();
        while (i.hasNext()) {
            RpAccount a = i.next();
            if (a.getId() == accountId) {
                return a;
            }
        }
        return null;
    }

    /**
     * Matches by id rather than by object, because the old and new lists hold separately parsed
     * objects.
     */
    private static boolean accountFound(int acctNum, ArrayList<RpAccount> list) {
        for (RpAccount a : list) {
            if (a.getId() == acctNum) return true;
        }
        return false;
    }

    /**
     * Counts the entries of listA whose id appears in listB and returns true when that count
     * equals listB's size.
     */
    private static boolean listsAreEqual(ArrayList<RpAccount> listA, ArrayList<RpAccount> listB) {
        ArrayList<RpAccount> temp = new ArrayList<>();

        for (RpAccount a : listA) {
            if (accountFound(a.getId(), listB)) {
                temp.add(a);
            }
        }
        return (temp.size() == listB.size());
    }

    /**
     * Orders by upper-cased status in descending text order, so "B" comes before "A".
     * Collections.sort is stable, so equal statuses keep their relative order.
     */
    private static Comparator<RpAccount> SortByStatus =
            new Comparator<RpAccount>() {
                @Override
                public int compare(RpAccount account1, RpAccount account2) {
                    //compare strings, invert result for live first status
                    String status1 = account1.getStatus().toUpperCase();
                    String status2 = account2.getStatus().toUpperCase();

                    //pass it backwards (for ACTIVE first)
                    return status2.compareTo(status1);
                }
            };
}
