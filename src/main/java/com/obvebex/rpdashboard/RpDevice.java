/*
 * Holds an account's active device fields, left blank or zero until loadJson copies them from the
 * account JSON's active_device object.
 */
package com.obvebex.rpdashboard;

import org.json.JSONObject;

/**
 * Object modeling an account's active device.
 */
public class RpDevice {
	
	protected int id;
	protected int accountId;
	protected String modelName;
	protected String deviceEsn;
	protected String registeredOn;
	protected String deviceIccid;

	public RpDevice() {
		id = 0;
		accountId = 0;
		modelName = "";
		deviceEsn = "";
		registeredOn = "";
		deviceIccid = "";
	}
	
	protected void loadJson(JSONObject account) {
		// An absent active_device changes nothing. The opt getters give 0 or an empty string for
		// missing fields, so a partial object never throws.
		JSONObject device = account.optJSONObject("active_device");
		if (device != null) {
			id = device.optInt("id");
			accountId = device.optInt("account_id");			
			modelName = device.optString("model_name");
			deviceEsn = device.optString("device_esn");
			registeredOn = device.optString("registered_on");
			deviceIccid = device.optString("device_iccid");
		}
	}
	
}
