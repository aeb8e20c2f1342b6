/*
 * Keeps an account's services as a map from numeric id to name. The map is filled from the account
 * JSON's account_services array and queried either by id or by exact name.
 */
package com.obvebex.rpdashboard;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object modeling the services of an account.
 */
public class RpServices {
	// Different types of services from API.
	public static final int PICTURE_MESSAGING = 1;
	public static final int VIDEO_MESSAGING = 2;
	public static final int BLOCK_ALL_TEXTS = 103;
   public static final int THREE_WAY_CALLING = 149;
   public static final int CALL_WAITING = 150;
   public static final int SUSPEND_DATA_SPRINT = 155;
   public static final int INTERNATIONAL_DIALING = 29;
   public static final int SUSPEND_DATA_DOMESTIC_ROAMING = 164;
   public static final int PHONE_AS_MODEM = 167;
	
	/**
	 * A duplicate id keeps the last name read. populateData never clears the map, so entries from
	 * earlier calls remain.
	 */
	protected HashMap<Integer, String> map;

	public RpServices() {
		map = new HashMap<>();
	}
	
	protected boolean hasService(int id) {
		return map.containsKey(id);
	}
	
	protected boolean hasService(String name) {
		// containsValue scans every entry and compares names exactly, so case and spacing must
		// match.
		return map.containsValue(name);
	}
	
	protected void populateData(JSONObject account) {
		try {
			JSONArray services = account.optJSONArray("account_services");
			if (services != null) {
				for (int i=0; i<services.length(); i++) {
					// An entry missing id or name throws, and the catch then ends the loop;
					// entries already added stay in the map.
					JSONObject s = services.getJSONObject(i);
					map.put(s.getInt("id"), s.getString("name"));					
				}
			}
		} catch (JSONException e) {
			Log.e("rpdashboard", "JSONException: Error loading account_services");
		}
	}

}
