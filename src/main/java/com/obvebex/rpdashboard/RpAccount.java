/*
 * Holds one account's details, loaded from a cached JSON file named by the account id, and asks
 * RestClientService to fetch that file when it is absent. populateData copies the account fields,
 * the active device and the service list. loadPlanData rebuilds the plan from the same file's
 * active_billing_subscriptions, then calls plan.loadPlan. The photo methods look up device
 * contacts by phoneNumber, cache a found bitmap in photo, and otherwise fall back to the ic_user
 * icon tinted by the account's line in ALL_ACCOUNTS.
 */
package com.obvebex.rpdashboard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object modeling an account.
 */
public class RpAccount {
	public static final boolean TEST_MODE = false;
	
	static final String STATUS_ACTIVE = "live";
	static final String STATUS_SUSPENDED = "suspend";
	static final String STATUS_EXPIRED = "expired";
	
	protected int userID;
	protected String userEmail;
	protected int id;
	protected String name;
	protected double balance;
	protected String phoneNumber;
	protected String status;
	protected String msid;
	protected String registeredDate;
	protected String lastUpdate;

	protected Plan plan;
	
	protected RpDevice device;
	protected RpServices services;
	protected AlertsManager alertsManager;
	
	/**
	 * Cached contact bitmap, filled by reloadContactPhoto (always round-cropped) or by the first
	 * successful lookup in getContactPhoto. Once it is set, the round and square getters both
	 * return this same bitmap, whatever shape it was cut to.
	 */
	private Bitmap photo;

	/**
	 * Id 0 is the no-account value: populateData, loadPlanData and getAccountPosition return early
	 * for it.
	 */
	public RpAccount() {
		this(0, "No Account");
	}

	/**
	 * init runs first so every field has a non-null value. Then id, name and a non-empty phone
	 * number replace its defaults, so getContactPhoto takes the contact-lookup path rather than
	 * the empty-number path.
	 */
	public RpAccount(int id, String name) {
		init();
		this.id = id;
		this.name = name;
		phoneNumber = "5555555555";
	}

	/**
	 * Assigns new empty plan, device, services and alertsManager objects rather than clearing the
	 * old ones, so references held elsewhere keep the old data.
	 */
	void init() {
		userID = 0;
		userEmail = "";
		id = 0;
		name = "";
		balance = 0;
		phoneNumber = "";
		status = "";
		msid = "";
		registeredDate = "";
		lastUpdate = "";
		
		plan = new Plan();
		
		device = new RpDevice();
		services = new RpServices();
		alertsManager = new AlertsManager();
	}

	///////////////
	// Mutators
	///////////////

	void setUserId(int userId) {
		this.userID = userId;
	}
	
	void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	
	void setId(int id) {
		this.id = id;
	}

	void setName(String name) {
		this.name = name;
	}

	void setBalance(double balance) {
		this.balance = balance;
	}

	void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	void setStatus(String status) {
		this.status = status;
	}

	void setMsid(String msid) {
		this.msid = msid;
	}

	void setRegisteredDate(String registeredDate) {
		this.registeredDate = registeredDate;
	}

	void setLastUpdate(String lastUpdateDateTime) {
		this.lastUpdate = lastUpdateDateTime;
	}

	void setPlan(Plan plan) {
		this.plan = plan;
	}

	void setDevice(RpDevice device) {
		this.device = device;
	}
	
	void setServices(RpServices services) {
		this.services = services;
	}
	
	void setAlertsManager(AlertsManager alerts) {
		this.alertsManager = alerts;
	}

	
	///////////////
	// Accessors
	///////////////
	
	int getUserID() {
		return userID;
	}
	
	String getUserEmail() {
		return userEmail;
	}
	
	int getId() {
		return id;
	}

	String getName() {
		return name;
	}

	double getBalance() {
		return balance;
	}

	String getPhoneNumber() {
		return phoneNumber;
	}

	String getStatus() {
		return status;
	}

	String getMsid() {
		return msid;
	}

	String getRegisteredDate() {
		return registeredDate;
	}
	
	Plan getPlan() {
		return plan;
	}

	String getLastUpdate() {
		return lastUpdate;
	}
	
	AlertsManager getAlertsManager() {
		return alertsManager;
	}

	
	///////////////////
	// Helper Methods
	///////////////////
	
	protected void populateData(Context context) {
		if (id==0)  return;

		String filename = Constants.REST_JSON_ACCOUNT_PREFIX + String.valueOf(id);
		File file = context.getFileStreamPath(filename);
		if (file.exists()) {
			// lastUpdate comes from the file's modification time, not from the JSON. It is set
			// before parsing, so it changes even when the content fails to parse.
			Date dateModified = new Date(file.lastModified());
			Calendar calModified = new GregorianCalendar();
			calModified.setTime(dateModified);
			setLastUpdate(NthUtils.toIso8601(calModified));
			
			String rawData = NthUtils.readFile(context, filename);
			try {
				// Required fields use getInt/getString and throw at the first missing one. Setters
				// already called keep their new values, while later fields, the device and the
				// services are skipped. optDouble yields NaN for a missing balance.
				JSONObject jsonObj = new JSONObject(rawData);
				
				JSONObject account = jsonObj.getJSONObject("account");
				setId(account.getInt("id"));
				setName(account.getString("name"));
				setBalance(account.optDouble("balance"));
				setPhoneNumber(account.getString("phone_number"));
				setStatus(account.getString("status"));
				setUserId(account.getInt("user_id"));
				setMsid(account.optString("msid"));
				setRegisteredDate(account.optString("registered_on"));
				device.loadJson(account);
				// services adds to its existing map without clearing it, so repeated calls keep
				// ids from earlier loads.
				services.populateData(account);

			} catch (JSONException e) {
				Log.e("RpAccount", "JSONException: Error importing "+ filename);
			}
		} else {
			// Without a cached file this call only requests it and leaves every field unchanged.
			RestClientService.getAccount(context, id);
		}
	}
	
	protected void loadPlanData(Context context) {
		if (id==0)  return;
		
		String filename = Constants.REST_JSON_ACCOUNT_PREFIX + String.valueOf(id);
		File file = context.getFileStreamPath(filename);
		if (file.exists()) {
			String rawData = NthUtils.readFile(context, filename);
			// The plan is reset before parsing so subscriptions from an earlier load do not
			// survive; it stays empty if parsing fails early.
			this.plan.init();
			this.plan.subscriptions.clear();
			try {
				JSONObject jsonObj = new JSONObject(rawData);
				JSONObject account = jsonObj.getJSONObject("account");
				JSONArray jsonArray = account.getJSONArray("active_billing_subscriptions");
				int length = jsonArray.length();
				// An empty array returns here, so plan.loadPlan below is not called.
				if (0==length)  return;
				
				for (int i=0; i<length; i++){
					RpSub cur = new RpSub();
					cur.loadJson(jsonArray.getJSONObject(i));
					runTests(cur);
					plan.setUsage(cur);
				}
			} catch (JSONException e) {
				Log.e("RpAccount", "JSONException: Error importing " + filename);
			}
			// Also reached after a JSONException, since the catch falls through, so the plan loads
			// with whatever subscriptions were added before the error.
			plan.loadPlan(context, id);
		}
	}
	
	protected boolean reloadContactPhoto(Context context) {
		// Always asks for a round crop and overwrites the cache, even with null when no photo is
		// found; in that case the next getContactPhoto repeats the lookup.
		photo = findContactPhoto(context, phoneNumber, true);
		return (photo != null);
	}
	
	protected Drawable getContactPhoto(Context context) {
		return getContactPhoto(context, true);
	}
	
	protected Drawable getContactPhotoSquare(Context context) {
		return getContactPhoto(context, false);
	}
	
	private Drawable getContactPhoto(Context context, boolean round) {
		Drawable result = null; 
		
		if ("".equals(phoneNumber)) {
			Bitmap def = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_user);
			result = new BitmapDrawable(context.getResources(), def);
		} else {
			if (photo==null) {
				Bitmap temp = findContactPhoto(context, phoneNumber, round);
				// A failed lookup is not cached, so every call queries the contacts again and
				// rebuilds the tinted default.
				if (temp==null) {
					// No contact photo: tint the default avatar with the account's color
					Bitmap def = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_user);
					result = new BitmapDrawable(context.getResources(), def);
					result = DrawableCompat.wrap(result);
					// colors is built from the line count of ALL_ACCOUNTS and indexed by this
					// account's line. For example, with three lines and this account on the
					// second, colorCycle gets 3, position is 1 and the tint is colors[1]. The
					// bound check leaves the icon untinted when position falls outside the array.
					// mutate gives the drawable its own state so the tint is not shared.
					int[] colors = NthUtils.colorCycle(getMaxPosition(context), 255);
					int position = getAccountPosition(context);
					if (position < colors.length)  DrawableCompat.setTint(result.mutate(), colors[position]);
					result = DrawableCompat.unwrap(result);
				} else {
					photo = temp;
					result = new BitmapDrawable(context.getResources(), photo);			
				}
			} else {
				result = new BitmapDrawable(context.getResources(), photo);
			}
		}
		return result;
	}
	
	
	/**
	 * Looks the number up with PhoneLookup, takes the first matching contact's _ID and opens that
	 * contact's photo stream. Returns null when no contact matches or the contact has no photo.
	 */
	private Bitmap findContactPhoto(Context context, String phoneNumber, boolean round) {
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = new String[] {ContactsContract.Contacts._ID};
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(contactUri, projection, null, null, null);
		Uri photoUri = null;
		Bitmap result = null;
		if(cursor != null && cursor.moveToFirst()) {
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		}
		if (photoUri != null) {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
			if (input != null) {
				result = BitmapFactory.decodeStream(input);
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (round)  result = roundCropBitmap(result);
			}
		}
		if(cursor != null) cursor.close();
		return result;
	}
	
	/**
	 * Draws an opaque circle of radius width/2 at the centre, then draws the bitmap with SRC_IN,
	 * so only pixels inside the circle keep the source and the rest stay transparent. A 100x80
	 * bitmap gets radius 50 centred at (50, 40), clipped at top and bottom.
	 */
	private Bitmap roundCropBitmap(Bitmap bitmap) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
		
	}
	
	/**
	 * Returns the zero-based index of the ALL_ACCOUNTS line whose first comma-separated field
	 * equals id. Blank lines are skipped but still counted, so "7,a\n\n12,b" gives 2 for id 12. No
	 * match, an empty file and id 0 all return 0, the same as a match on the first line. A
	 * non-numeric first field makes Integer.valueOf throw NumberFormatException.
	 */
	int getAccountPosition(Context context) {
		int position = 0;
		
		if (id == 0)  return position;
		
		String rawData = NthUtils.readFile(context, Constants.ALL_ACCOUNTS);
		if (rawData.isEmpty())  return position;
		String[] lines = rawData.split("\n");
		if (lines.length > 0) {
			for (int i=0; i<lines.length; i++) {
				String[] accountInfo = lines[i].split(",");
				if (accountInfo[0].isEmpty())  continue;
				int accountId = (Integer.valueOf(accountInfo[0]));
				if (accountId==id) return i;
			}
		}
		return position;
	}
	
	/**
	 * Counts the lines of ALL_ACCOUNTS, blank ones included. String.split drops trailing empty
	 * strings, so trailing newlines add nothing, and an empty file gives 0.
	 */
	int getMaxPosition(Context context) {
		int maxPosition = 0;
		String rawData = NthUtils.readFile(context, Constants.ALL_ACCOUNTS);
		if (rawData.isEmpty()) {
			return  maxPosition;
		} else {
			String[] lines = rawData.split("\n");
			maxPosition = lines.length;			
		}
		return maxPosition;
	}
	
	
	/////////////////////
	// DEBUG/Test Methods
	/////////////////////
	
	private void runTests(RpSub cur) {
	}
	
}
