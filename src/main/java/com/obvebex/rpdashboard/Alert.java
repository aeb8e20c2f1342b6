/*
 * Holds one usage or smart alert for an account: the metric it watches (key), the threshold that
 * fires it, whether it is on, and when it last notified. Constructors reset every field with init
 * and then derive the category, type name and description from the key through setKeyType, so the
 * labels match the key given at creation. The static comparator orders alerts by key and then by
 * trigger value.
 */
package com.obvebex.rpdashboard;

import java.util.Calendar;
import java.util.Comparator;

public class Alert {

	public static final String
		CATEGORY_USAGE  = "Usage Alert",
		CATEGORY_SMART  = "Smart Alert";

	/**
	 * KEY_HEADER (-1) is below every other key and KEY_FOOTER (999999) is above them all, so
	 * SortByKeyAndAmt places them first and last.
	 */
	public static final int
		KEY_DEFAULT  =   0, // program use only
		KEY_CELL     =  10,
		KEY_WIFI     =  11,
		KEY_SMS      =  20,
		KEY_MMS      =  21,
		KEY_DATA     =  30,
		KEY_BALANCE  = 100,
		KEY_OVERAGE  = 101,
		KEY_RENEW    = 102,
		KEY_HEADER   =  -1, // program use only
		KEY_FOOTER   = 999999; // program use only

	public static final int
		STATUS_NEW = -1,
		STATUS_INACTIVE = 0,
		STATUS_ACTIVE = 1;

	/**
	 * Entries at the same index in ALERT_KEYS and ALERT_DESCS belong together, e.g. index 2 is
	 * KEY_SMS and DESC_SMS; neither array includes the overage key.
	 */
	public static final int[] ALERT_KEYS = {
		KEY_CELL, KEY_WIFI,
		KEY_SMS, KEY_MMS, KEY_DATA,
		KEY_BALANCE, KEY_RENEW
	};

	public static final String
		TYPE_DEFAULT = "New",
		TYPE_CELL = "Cell",
		TYPE_WIFI = "WiFi",
		TYPE_SMS = "SMS",
		TYPE_MMS = "MMS",
		TYPE_DATA = "Data",
		TYPE_BALANCE = "Balance",
		TYPE_OVERAGE = "Overage",
		TYPE_RENEWAL = "Renewal";

	public static final String
		DESC_DEFAULT = "SELECT TYPE",
		DESC_CELL    = "Cell min exceeds",
		DESC_WIFI    = "WiFi min exceeds",
		DESC_SMS     = "SMS exceeds",
		DESC_MMS     = "MMS exceeds",
		DESC_DATA    = "Data MB exceeds",
		DESC_BALANCE = "Balance below $",
		DESC_OVERAGE = "Overages exceed $",
		DESC_RENEW   = "Plan renews in (days)";

	public static final String[] ALERT_DESCS = {
		DESC_CELL, DESC_WIFI,
		DESC_SMS, DESC_MMS, DESC_DATA,
		DESC_BALANCE, DESC_RENEW
	};

	long id;
	int account; // account ID
	int status;  // active=1, inactive=0, new=-1
	int key;     // key for alert type
	String category; // Usage alert, smart alert, etc.
	String type; // alert type name (Cell, SMS, Data, etc.)
	String desc;
	int trigger; // value to trigger alert
	long lastNotification; // time last posted in millis

	public Alert() {
		this(KEY_DEFAULT);
	}

	public Alert(int key) {
		// init runs first because it resets the key and labels to defaults, which setKeyType then
		// overwrites.
		init();
		setKeyType(key);
	}

	protected void init() {
		this.id = 0;
		this.account = 0;
		this.status = STATUS_NEW;
		this.key = KEY_DEFAULT;
		this.category = "";
		this.type = "";
		this.desc = "";
		this.trigger = 0;
		this.lastNotification = 0;
	}

	protected void setKeyType(int key) {
		this.key = key;
		switch(key) {
			case KEY_CELL:
				category = CATEGORY_USAGE;
				type = TYPE_CELL;
				desc = DESC_CELL;
				break;
			case KEY_WIFI:
				category = CATEGORY_USAGE;
				type = TYPE_WIFI;
				desc = DESC_WIFI;
				break;
			case KEY_SMS:
				category = CATEGORY_USAGE;
				type = TYPE_SMS;
				desc = DESC_SMS;
				break;
			case KEY_MMS:
				category = CATEGORY_USAGE;
				type = TYPE_MMS;
				desc = DESC_MMS;
				break;
			case KEY_DATA:
				category = CATEGORY_USAGE;
				type = TYPE_DATA;
				desc = DESC_DATA;
				break;
			case KEY_BALANCE:
				category = CATEGORY_SMART;
				type = TYPE_BALANCE;
				desc = DESC_BALANCE;
				break;
			case KEY_OVERAGE:
				category = CATEGORY_SMART;
				type = TYPE_OVERAGE;
				desc = DESC_OVERAGE;
				break;
			case KEY_RENEW:
				category = CATEGORY_SMART;
				type = TYPE_RENEWAL;
				desc = DESC_RENEW;
				break;
			// Any key not listed, including KEY_DEFAULT, KEY_HEADER and KEY_FOOTER, gets the
			// placeholder type "New" and the "SELECT TYPE" description.
			default:
				category = CATEGORY_USAGE;
				type = TYPE_DEFAULT;
				desc = DESC_DEFAULT;
				break;
		}
	}

	/**
	 * A new alert (status -1) counts as not active.
	 */
	protected boolean isActive() {
		return (this.status == STATUS_ACTIVE);
	}

	protected void setActive(boolean active) {
		// This setter cannot return an alert to STATUS_NEW: false gives 0 and true gives 1.
		this.status = active? STATUS_ACTIVE : STATUS_INACTIVE;
	}

	protected void setLastNotification(long timeMs) {
		this.lastNotification = timeMs;
	}

	protected void updateNotificationTime() {
		Calendar cal = Calendar.getInstance();
		setLastNotification(cal.getTimeInMillis());
	}

	// key + amt (comparator)
	public static Comparator<Alert>SortByKeyAndAmt = new Comparator<Alert>() {
		public int compare(Alert alert1, Alert alert2) {
			// Example: keys 20 (SMS) and 30 (Data) give -10, so SMS sorts first. Two SMS alerts
			// with triggers 100 and 50 give 50, so the lower trigger comes first.
			if(alert1.key == alert2.key) {
				return alert1.trigger - alert2.trigger;
			} else {
				return alert1.key - alert2.key;
			}
		}
	};

}
