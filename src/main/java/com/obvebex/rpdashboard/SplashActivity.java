/*
 * Shows the splash screen in one of three modes, chosen by the DISPLAY_CATEGORY extra. Welcome and
 * authorize offer preview or sign-in, and update offers a continue button. Sign-in goes through a
 * confirmation dialog to LoginActivity, started for a result. A RESULT_OK answer records the app
 * as authorized, clears preview mode and opens MainActivity. Preview sets its preference flag and
 * then takes the same relaunch path as continue. The open dialog is kept in alertDialog so it can
 * be replaced or dismissed when the activity stops, and the class also carries network and toast
 * helpers.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    public static final String EXTRA_WELCOME = "welcome";
    public static final String EXTRA_AUTH = "authorize";
    public static final String EXTRA_UPDATE = "update";
    public static final String DISPLAY_CATEGORY = "display_category";
    ViewGroup root;
    /**
     * Holds the dialog on screen, or null. showSignInDialog sets it and onStop clears it.
     */
    AlertDialog alertDialog;

    /**
     * Identifies the login answer in onActivityResult.
     */
    static final int REQUEST_LOGIN = 101;  // The request code

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        root = (ViewGroup)findViewById(R.id.authorizeActivityContainer);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The window must draw system bar backgrounds and must not have translucent status set
            // for the status bar color to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        }

        PackageManager pm = getPackageManager();
        String versionName = "";
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            // Locale.US keeps the lowercasing independent of the device language. If the lookup
            // fails, the subtitle stays empty.
            versionName = "version " + pInfo.versionName.toLowerCase(Locale.US);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvTitle = (TextView) findViewById(R.id.title);
        TextView tvSubTitle = (TextView) findViewById(R.id.subTitle);
        TextView tvWelcome = (TextView) findViewById(R.id.splashTextWelcome);
        TextView tvAuth = (TextView) findViewById(R.id.splashTextAuthorize);
        TextView tvUpdate = (TextView) findViewById(R.id.splashTextUpdate);
        ViewGroup btnsAuth = (ViewGroup) findViewById(R.id.splashButtonsAuthorize);
        ViewGroup btnsCont = (ViewGroup) findViewById(R.id.splashButtonsContinue);
        Button btnPreview = (Button) findViewById(R.id.previewButton);
        Button btnAuthorize = (Button) findViewById(R.id.authorizeButton);
        Button btnCont = (Button) findViewById(R.id.continueButton);

        //setup dynamic texts and buttons
        String displayCategory = getIntent().getStringExtra(DISPLAY_CATEGORY);

        tvTitle.setText(R.string.app_name);
        tvSubTitle.setText(versionName);

        // The extra must be set, because switching on a null String throws NullPointerException.
        // An unknown value matches no case and leaves every view as the layout defines it.
        switch (displayCategory) {
            case EXTRA_WELCOME:
                tvWelcome.setVisibility(View.VISIBLE);
                //falls through to show the authorize options as well
            case EXTRA_AUTH:
                // The authorize case never sets the welcome text, so with EXTRA_AUTH alone that
                // text keeps its layout visibility.
                tvAuth.setVisibility(View.VISIBLE);
                btnsAuth.setVisibility(View.VISIBLE);
                tvUpdate.setVisibility(View.GONE);
                btnsCont.setVisibility(View.GONE);

                btnPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        continueAsPreview();
                    }
                });

                btnAuthorize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignInDialog();
                    }
                });

                break;  //end authorize
            case EXTRA_UPDATE:
                // Update mode hides every welcome and authorize view and shows only the update
                // text and continue group.
                tvWelcome.setVisibility(View.GONE);
                tvAuth.setVisibility(View.GONE);
                btnsAuth.setVisibility(View.GONE);
                tvUpdate.setVisibility(View.VISIBLE);
                btnsCont.setVisibility(View.VISIBLE);

                btnCont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        continueToMainActivity();
                    }
                });

                break;  //end update
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        //prevent window leak exception
        if (alertDialog != null) {
            alertDialog.dismiss();
            // Cleared so a later showSignInDialog starts with no stale dialog.
            alertDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_LOGIN) {
            // Make sure the request was successful
            switch(resultCode) {
                // Request codes other than REQUEST_LOGIN are ignored.
                case RESULT_OK:
                    //write flag to sharedPrefs indicating we have been authorized by user
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(this).edit();
                    // The authorized flag and the preview flag's removal go in one commit, so
                    // after login the app is no longer in preview mode.
                    editor.putBoolean("app_authorized", true);
                    editor.remove("app_preview_mode");  //in case we were in preview
                    editor.commit();

                    //continue on to overview
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP closes activities above an existing MainActivity in this task, and
                    // finish removes the splash so Back does not return to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                    break;
                // Cancel and any other result leave the splash on screen unchanged.
                case RESULT_CANCELED: //do nothing in this case, probably user pressed BACK
                default: //something happened here that we didn't expect, could be caught in logcat
            }
        }
    }

    public void continueToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives ACTION_RELAUNCH as the intent action.
        intent.setAction(MainActivity.ACTION_RELAUNCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The preview flag is committed before MainActivity starts. It then follows the same path as
     * continue, so preview also sends ACTION_RELAUNCH.
     */
    public void continueAsPreview() {
        //write flag to sharedPrefs indicating we are in "preview mode"
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("app_preview_mode", true).commit();

        continueToMainActivity();
    }

    private void startLoginActivity() {
        // Checks only for a connection, not the Wi-Fi-only preference that checkNetworkConnection
        // applies.
        if (isConnected()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The answer arrives in onActivityResult under REQUEST_LOGIN.
            startActivityForResult(intent, REQUEST_LOGIN);
        } else {
            showToast("No network connection");
        }
    }

    protected void showSignInDialog() {
        // Any earlier dialog is dismissed first, so repeated taps leave one dialog on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        String title = getString(R.string.login_website_title);
        String message = getString(R.string.login_dialog_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // The neutral button has a null listener, so it only closes the dialog.
        builder.setMessage(message)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startLoginActivity();
                    }
                })
                .setNeutralButton(R.string.cancel, null);
        // Stored so onStop can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }

    protected boolean networkConnected() {
        return checkNetworkConnection(false);
    }

    protected boolean networkConnectedShowToast() {
        return checkNetworkConnection(true);
    }

    /**
     * Applies the same rule as SamaraApplication.checkNetworkConnection: it returns true only when
     * connected and either on Wi-Fi or the preference is not Wi-Fi only. The toast names the
     * failing condition.
     */
    private boolean checkNetworkConnection(boolean showErrorToast) {
        boolean rValue = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String networkPref = prefs.getString("pref_data_network",
                getString(R.string.pref_opt_wifi_and_mobile));

        if (!isConnected()) {
            if (showErrorToast) showToast("No internet connection");
        } else if (!isWifi() && networkPref.equals(getString(R.string.pref_opt_wifi_only))) {
            if (showErrorToast) showToast("WiFi not connected");
        } else {
            rValue = true;
        }

        return rValue;
    }

    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public boolean isWifi() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The && skips getType when isConnected is false, which covers the case of no active
        // network.
        return (isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
    }

    protected void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Centers the toast on screen instead of leaving it at the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
