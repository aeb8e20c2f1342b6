/*
 * Shows one account's user, plan, device and service details on a read-only screen. onCreate sets
 * up the toolbar and status bar, loads the user with RpUser.populateData, reads the account ID
 * from the launching intent, looks the account up through MainActivity.getAccountById, and then
 * calls displayDeviceInfo to fill the views. The service check boxes cannot be changed here. A
 * click is undone, and when the account has a device, a dialog offers to open the device page on
 * the website instead.
 */
package com.obvebex.rpdashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

public class AccountInfoActivity extends AppCompatActivity {

	/**
	 * Looked up from accountId in onCreate; displayDeviceInfo and the click handler read its
	 * device, services and number from here.
	 */
	protected RpAccount account;
	private RpUser user;
	protected int accountId = 0; // account to display

	/**
	 * Passed as the parent when inflating the dialog title, so its layout parameters resolve
	 * without attaching it to this view.
	 */
	private ViewGroup root; // for dialogs

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);

		// for dialogs (custom title layout)
		root = (ViewGroup) findViewById(R.id.accountInfoContent);

		// TOOLBAR INITIALIZATION
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Drawing the system bar backgrounds and clearing translucent status are needed for
			// setStatusBarColor to take effect; this branch runs only on API 21 and up.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
		}

		user = new RpUser();
		user.populateData(this);

		// display details for specified account ID
		Intent intent = getIntent();
		// A missing extra gives 0, which displayDeviceInfo treats as nothing to show.
		accountId = intent.getIntExtra(Constants.EXTRA_ACCOUNT_ID, 0);
		account = MainActivity.getAccountById(accountId);

		// Up to Honeycomb the title goes on the support action bar directly; later versions use
		// the activity title.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			actionBar.setTitle(account.name);
		} else {
			setTitle(account.name);
		}

		displayDeviceInfo();
	}

	void displayDeviceInfo() {
		// Only positive IDs fill the views; with 0 the layout keeps its defaults.
		if (accountId > 0) {
			TextView
				userID = (TextView) findViewById(R.id.deviceUserID),
				userEmail = (TextView) findViewById(R.id.deviceUserEmail),
				accountName = (TextView) findViewById(R.id.deviceAccountName),
				accountNumber = (TextView) findViewById(R.id.deviceAccountNumber),
				accountRegisteredOn = (TextView) findViewById(R.id.deviceAccountRegisteredOn),
				name = (TextView) findViewById(R.id.deviceName),
				phoneNumber = (TextView) findViewById(R.id.devicePhone),
				status = (TextView) findViewById(R.id.deviceStatus),
				esn = (TextView) findViewById(R.id.deviceEsn),
				iccid = (TextView) findViewById(R.id.deviceIccid),
				msid = (TextView) findViewById(R.id.deviceMsid),
				deviceRegisteredOn = (TextView) findViewById(R.id.deviceRegisteredOn);

			userID.setText(String.valueOf(user.id));
			userEmail.setText(user.email);
			accountNumber.setText(String.valueOf(account.id));
			accountName.setText(account.name);
			status.setText(account.status.toUpperCase());
			accountRegisteredOn.setText(NthUtils.toFullDateTime(account.registeredDate));

			name.setText(account.device.modelName);
			String telephone = NthUtils.formatPhoneNumber(account.phoneNumber);
			if ("null".equals(telephone)) {
				telephone = ""; // fix instances where string "null" is saved
			}
			phoneNumber.setText(telephone);
			esn.setText(account.device.deviceEsn);
			iccid.setText(account.device.deviceIccid);
			// Same literal "null" rule as the phone number above: it is shown as an empty field.
			msid.setText("null".equals(account.msid)? "" : account.msid);
			deviceRegisteredOn.setText(NthUtils.toFullDateTime(account.device.registeredOn));

			// Expired accounts skip this block, so their check boxes keep the layout's initial
			// states.
			if (!account.getStatus().equalsIgnoreCase(RpAccount.STATUS_EXPIRED)) {
				// check boxes
				CheckBox
					intlCall = (CheckBox) findViewById(R.id.deviceCheckBoxIntlCall),
					threeWay = (CheckBox) findViewById(R.id.deviceCheckBox3Way),
					callWait = (CheckBox) findViewById(R.id.deviceCheckBoxCallWaiting),
					sms      = (CheckBox) findViewById(R.id.deviceCheckBoxSms),
					mms      = (CheckBox) findViewById(R.id.deviceCheckBoxMms),
					data     = (CheckBox) findViewById(R.id.deviceCheckBoxData),
					hotspot  = (CheckBox) findViewById(R.id.deviceCheckBoxHotspot);

				intlCall.setChecked(account.services.hasService(RpServices.INTERNATIONAL_DIALING));
				threeWay.setChecked(account.services.hasService(RpServices.THREE_WAY_CALLING));
				callWait.setChecked(account.services.hasService(RpServices.CALL_WAITING));
				// Checked means the block-all-texts service is absent.
				sms.setChecked(! account.services.hasService(RpServices.BLOCK_ALL_TEXTS)); // reverse service name
				// MMS shows as on only when both picture and video messaging are present.
				mms.setChecked(account.services.hasService(RpServices.PICTURE_MESSAGING) && account.services.hasService(RpServices.VIDEO_MESSAGING));
				// Data shows as on only when neither data suspension is present.
				data.setChecked( ! account.services.hasService(RpServices.SUSPEND_DATA_SPRINT) && ! account.services.hasService(RpServices.SUSPEND_DATA_DOMESTIC_ROAMING)); // reverse service name
				hotspot.setChecked(account.services.hasService(RpServices.PHONE_AS_MODEM));
			}
		}
	}

	/**
	 * A CheckBox has already toggled itself by the time its click handler runs, so flipping it
	 * back keeps the box showing the account's real service state.
	 */
	public void serviceCheckBoxClicked(View v) {
		CheckBox c = (CheckBox) v;
		c.setChecked(!c.isChecked());

		// With a device ID of 0 the click is only undone and no dialog appears.
		if (account.device.id != 0) {
			// popup alert to change service
			ViewGroup titleView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_title, root, false);
			TextView titleText = (TextView) titleView.findViewById(R.id.titleText);
			titleText.setText("Account Services");

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(R.string.account_services_website);
			alertBuilder.setCustomTitle(titleView);
			alertBuilder.setNeutralButton(R.string.cancel, null);
			alertBuilder.setPositiveButton("Go to website", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					String url = getString(R.string.rp_devices_url);
					// The URL resource holds a {device_id} placeholder; for device ID 42 it
					// becomes "42", and the page opens in whatever app handles ACTION_VIEW.
					Uri uri = Uri.parse(url.replace("{device_id}", String.valueOf(account.device.id)));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
			AlertDialog alert = alertBuilder.create();
			alert.show();
		}
	}

}
