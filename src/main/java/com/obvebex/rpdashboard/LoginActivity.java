package com.obvebex.rpdashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Authorization and login activity
 */
public class LoginActivity extends AppCompatActivity {

    // Public Class Constants
    static final String RP_USER_SIGNIN_URL =
    "https://my.ringplus.net/users/sign_in";
    /**
     * The redirect_uri in this URL must start with the prefix tested in
     * shouldOverrideUrlLoading(), or the callback is never caught and the code never reaches
     * authSuccess().
     */
    static final String RP_USER_OAUTH_URL =
    "https://my.ringplus.net/oauth/authorize?" +
    "client_id=YOUR_CLIENT_ID" +
    "&response_type=code" +
    "&redirect_uri=https://callback.example/oauth/callback/rpdashboard";

    // Private Class Data
    private WebView webview;                                                    // The authorization webpage
    /**
     * One receiver instance is kept so that the object unregistered in onPause() is the same one
     * registered in onResume().
     */
    private final ResponseReceiver loginStatusReceiver = new ResponseReceiver();  // Intent broadcast receiver

    /**
     * Method: onCreate()
     * Activity Lifecycle
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Open the RingPlus Authorization page
        showWebView();
    }

    /**
     * Method: onResume()
     * Registers the status receiver
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register this activity to receive notifications from the service
        IntentFilter mIntentFilter = new IntentFilter(
                RestClientService.ACTION_BROADCAST);
        // Results are handled only between onResume() and onPause(), so a broadcast sent while
        // this activity is paused is not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver
                (loginStatusReceiver, mIntentFilter );

    }

    /**
     * Method: onPause()
     * Unregisters the status receiver
     *
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister this activity from receiving notifications from the service
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginStatusReceiver);
    }

    /**
     * Method: onStop()
     * Activity lifecycle
     *
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Method: onDestroy()
     * Activity Lifecycle
     *
     */
    @Override
    public void onDestroy() {
        // webview stays null when showWebView() aborted for lack of a network. Cache and history
        // are cleared before destroy() so the sign-in pages do not persist on disk.
        if (webview != null) {
            webview.clearCache(true);
            webview.clearHistory();
            webview.destroy();
        }

        super.onDestroy();
    }

    /**
     * Method: onKeyDown()
     * Returns to the previous page if the device back button is pressed.  If on the
     * first page, the activity is cancelled and returns to the calling activity.
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean handled;

        // Back walks the WebView history first. Only on the first page does the default handling
        // close the activity, which returns RESULT_CANCELED because no result was set.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Method: authSuccess()
     * Starts a background task to obtain the AccessToken using the temp_code.  Called by
     * shouldOverrideUrlLoading() when the temp_code is successfully obtained during a sign in.
     *
     */
    private void authSuccess( String tempCode ) {
        // A null code (parameter absent) and an empty one ("code=" with no value) are both
        // rejected. Unlike authError(), this leaves the activity open.
        if ( (tempCode != null) && !tempCode.isEmpty() ) {
            showToast("Please wait...");
            // Start RestClientService to get the data from RingPlus
            RestClientService.requestAccessToken(this, tempCode);
        } else {
            // Received but could not parse the temp_code
            showToast("Problem getting authorization");
        }
    }

    /**
     * Method: authError()
     * Notifies the user that an error happened during authorization and cancels the login.
     * Called by shouldOverrideUrlLoading() when the user fails to sign in.
     *
     */
    private void authError(String errStr ) {
        showToast("Authorization failed\n" + errStr);

        // Exit this activity
        cancelLogin();
    }

    /**
     * Method: restGetAllUsers()
     * Gets the account data using the AccessToken.
     *
     */
    private void restGetAllUsers() {
        // Start RestClientService to get the data from RingPlus
        RestClientService.getAllUsers(this);
    }

    /**
     * Method: finishLogin()
     * Sends OK back to the calling activity and finishes this activity.
     *
     */
    private void finishLogin() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Method: cancelLogin()
     * Sends CANCEL back to the calling activity and finishes this activity.
     *
     */
    private void cancelLogin() {
        // The result must be set before finish() so the caller receives it.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Method: getParamValue()
     * Returns the value of a named query parameter from a URL.
     *
     */
    private String getParamValue( String url, String param ) {
        // getQueryParameter() percent-decodes and returns the first value, e.g.
        // "?code=ab%2Fc&code=z" gives "ab/c".
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(param);
    }

    /**
     * Broadcast receiver response:
     * Method: ResponseReceive.onReceive()
     * Handles resuls transmitted by an intent service.  On receiving a result from a particular
     * intent service the function performs the following:
     * RestClientService.ACTION_ACCESS_TOKEN     Requests the account data using the AccessToken
     *                                           and closes this activity
     */
    public class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // These extra keys must match the ones the service puts in its broadcast. A
                // missing status code reads as 0 and so counts as success.
                String action = intent.getStringExtra(RestClientService.EXTRA_TASK_NAME);
                int statusCode = intent.getIntExtra(RestClientService.EXTRA_STATUS_CODE, 0);
                String statusMessage = intent.getStringExtra(RestClientService.EXTRA_STATUS_DESC);

                // Was the intent successful?
                if ( statusCode >= 400 ){
                    // Alert the user a problem occurred
                    showToast("Server Error: " + statusCode + " " + statusMessage);
                } else if (action.equals(RestClientService.ACTION_ACCESS_TOKEN)) {
                    // The account request is sent before finishLogin(), because this receiver is
                    // unregistered once the activity pauses and would not see any later result.
                    restGetAllUsers();
                    showToast("Authorization successful");
                    // Exit this activity
                    finishLogin();
                }
            }
        }
    }

    /**
     * Method: isConnected()
     * Returns true if the device is connected to a network.
     *
     */
    public boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo() returns null when there is no default network, which counts as
        // not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * Method: showToast()
     * Display a toast popup in the center of the screen
     * Parameter: message String to display inside the popup
     *
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(LoginActivity.this,
                message,
                Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Method: showWebView()
     * Creates the WebView for the user authorization page.  The WebView is programmed to
     * detect the RingPlus callback page and parse out the temp_code.  The callback page
     * and the temp_code are not displayed.
     */
    private void showWebView() {

        // Ensure there is a network connection.
        if (!isConnected()){
            // Finishing from onCreate() leaves webview null, and onDestroy() checks for that.
            showToast("No network connection\nLoad website aborted");
            cancelLogin();
        } else {
            // Manage a progress bar
            final ProgressBar progress = (ProgressBar) findViewById(R.id.loginProgress);

            // Manage a webview to sign the user in or notify the user a problem occurred
            webview = (WebView) findViewById(R.id.loginWebview);
            WebSettings websettings = webview.getSettings();
            websettings.setJavaScriptEnabled(true);
            // The WebView keeps no form entries or passwords typed on the sign-in page.
            websettings.setSaveFormData(false);
            websettings.setSavePassword(false);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hide progress bar
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView view,
                                            int errorCode, String description, String failingUrl) {
                    // Display the error in a popup
                    showToast("Error " + errorCode + ": " + failingUrl + "\n\n" + description);

                }

                // Any certificate error cancels the load and ends the login with RESULT_CANCELED
                // instead of proceeding.
                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler, SslError error) {
                    // Cancel the request
                    showToast("Login cancelled. SSL Error " + error.getPrimaryError());
                    handler.cancel();

                    // Exit this activity
                    cancelLogin();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled;

                    // Returning true for the callback URL stops the WebView from loading it, so
                    // neither the callback page nor the code is shown.
                    if (url.startsWith(RestClientService.REDIRECT_URI)) {
                        // Parse the temp_code or error string from the URI for processing
                        if ( url.contains("code=") ) {
                            final String tempCode = getParamValue(url, "code");
                            authSuccess(tempCode);

                        } else if ( url.contains("error=") ) {
                            // Keeps everything from "error=" onward, undecoded, e.g.
                            // "?error=access_denied&state=x" gives "error=access_denied&state=x".
                            final String errStr = url.substring(url.indexOf("error="));
                            Log.e( getLocalClassName(), "Error getting temp_code: " + errStr);
                            authError(errStr);

                        } else {
                            authError( "Unknown error" );
                        }

                        // Callback page additional processing was handled
                        handled = true;

                    } else {
                        // RingPlus auth and login pages or other page fall here
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }

                    // Return TRUE to indicate url was handled, FALSE to NOT handle url
                    return handled;
                }
            });

            // Loaded only after the client is set, so the very first redirect is intercepted.
            webview.loadUrl(RP_USER_OAUTH_URL);
        }
    }
}
