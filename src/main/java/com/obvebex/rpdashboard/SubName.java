package com.obvebex.rpdashboard;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubName {
    private String name;
    private String type;
    private String category;
    private int matchedPlanId;

    /**
     * These are void methods, not constructors. new SubName() leaves the strings null and
     * matchedPlanId 0 until one is called.
     */
    public void SubscriptionName() {
        SubscriptionName("", "", "", 0);
    }

    public void SubscriptionName(String name, String type, String category, int matchedPlanId) {
        setName(name);
        this.type = type;
        this.category = category;
        this.matchedPlanId = matchedPlanId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public int getMatchedPlanId() {
        return matchedPlanId;
    }

    /**
     * Setters need non-null input and store trimmed values. SubscriptionName trims only the name.
     */
    public void setName(String name) {
        this.name = name.trim();
    }

    public void setType(String type) {
        this.type = type.trim();
    }

    public void setCategory(String category) {
        this.category = category.trim();
    }

    public void setMatchedPlanId(int matchedPlanId) {
        this.matchedPlanId = matchedPlanId;
    }

    // RETURNS: returns the lastUpdated of the Subname json file, or an empty string if not found
    protected static String getJsonLastUpdated(Context context) {
        String lastUpdate = "";
        String fileName = Constants.SUB_NAMES_FILE;
        String jsonFile = NthUtils.readFile(context, fileName);
        // One retry when the first read comes back empty.
        if (jsonFile.equals("")) {
            //nothing read for subscription names, try reading the file again
            jsonFile = NthUtils.readFile(context, fileName);
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonFile);
            JSONArray allPlans = obj.getJSONArray("results");

            String updatedAt;
            Calendar calA;
            Calendar calB;

            //set lastUpdate to the first item in the array in case we can't find the actual last updated item
            lastUpdate = allPlans.getJSONObject(0).optString("updatedAt");

            //find and capture the date of the last updated subscription name
            for (int i = 0; i < allPlans.length(); i++) {
                JSONObject jObject = allPlans.getJSONObject(i);
                updatedAt = jObject.optString("updatedAt");

                calA = NthUtils.toCalFromIso8601Millis(lastUpdate);
                calB = NthUtils.toCalFromIso8601Millis(updatedAt);
                if (calA.before(calB)) {
                    lastUpdate = updatedAt;
                }
            }

        } catch (JSONException e) {
            Log.e(MainActivity.TAG, "JSONException: Error loading Subscription Names json");
        }

        return lastUpdate;
    }
}
