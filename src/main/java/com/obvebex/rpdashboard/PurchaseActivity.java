/*
 * Lets the user buy an in-app product or enter a license key by hand, and shows the current
 * license. onCreate wires the toolbar, the key field and the floating button, then populateViews
 * fills prices and titles from the LicenseManager. Tapping a product row records one SKU in
 * selectedSku; the button then either starts checkout for that SKU or saves the typed key. The
 * purchase result comes back through onActivityResult into the IabHelper, which calls
 * mPurchaseFinishedListener to grant the item and refresh the views. Only one dialog is kept in
 * alertDialog at a time, and the button is hidden while it shows.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvebex.rpdashboard.billing.IabHelper;
import com.obvebex.rpdashboard.billing.IabResult;
import com.obvebex.rpdashboard.billing.Purchase;

public class PurchaseActivity extends AppCompatActivity {

    static final String TAG = "PurchaseActivity";
    static final String LF = System.getProperty("line.separator");

    protected static final String EXTRA_PRODUCT_SKU = "com.obvebex.rpdashboard.PurchaseActivity.extra.PRODUCT_SKU";
    protected static final String EXTRA_LICENSE_KEY = "com.obvebex.rpdashboard.PurchaseActivity.extra.LICENSE_KEY";

    /**
     * Shared license and billing state; set in onCreate and read by the purchase listener, so
     * neither may run before onCreate.
     */
    LicenseManager lm;
    ViewGroup root;
    FloatingActionButton fab;
    EditText licenseEdit;
    /**
     * The one dialog currently shown, so a new dialog or onStop can dismiss it first.
     */
    AlertDialog alertDialog;
    /**
     * Check icon of the selected product row; kept in step with selectedSku, and null when nothing
     * is selected.
     */
    ImageView selectedIcon;

    /**
     * The empty string means no product is selected; the button's click handler and
     * productItemClick both test for it.
     */
    String selectedSku = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Intent intent = getIntent();
        int accountId = intent.getIntExtra(Constants.EXTRA_ACCOUNT_ID, 0);
        MainActivity.getAccountById(accountId);
        lm = LicenseManager.getInstance(this);

        root = (ViewGroup) findViewById(R.id.purchaseActivityContent);

        // Set Up Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_activity_purchase);

        // Set Up Status Bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        }

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
            }
        });

        // Set up Edittext
        licenseEdit = (EditText) findViewById(R.id.manualLicenseKeyEdit);
        // The keyboard's action key saves a non-empty key the same way the button does, and always
        // consumes the event.
        licenseEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                closeKeyboard();
                String license = licenseEdit.getText().toString();
                if (license != null && !"".equals(license)) {
                    saveLicense(license);
                }
                return true;
            }
        });
        licenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the button so it does not sit over the keyboard; losing
                // focus brings it back through closeKeyboard.
                if (hasFocus) {
                    hideFab();
                    openKeyboard();
                } else {
                    closeKeyboard();
                }
            }
        });
        licenseEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed while the field has key focus, so it only closes the keyboard
                // and does not leave the screen.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    closeKeyboard();
                    return true;
                }
                return false;
            }
        });
        licenseEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    closeKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Set up FloatingActionButton
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard();
                String license = licenseEdit.getText().toString();
                // A selected product takes priority: with a SKU selected, any typed key is ignored
                // and checkout starts instead.
                if (!"".equals(selectedSku)) {
                    startCheckOut(selectedSku);
                } else if (license != null && !"".equals(license)) {
                    saveLicense(license);
                } else {
                    // Reached only when nothing is selected and the field is empty.
                    String title = "You touch it. You buy it.";
                    String message = "Really. You must select an item to purchase it, or enter a license key to save.";
                    showAlertDialog(title, message, R.string.ok);
                }
            }
        });

        populateViews();
    }

    private void populateViews() {
        // Get view references
        ViewGroup premiumBtn = (ViewGroup) findViewById(R.id.purchasePremiumBtn);
        TextView premiumDesc = (TextView) findViewById(R.id.purchasePremiumDesc);
        TextView premiumPrice = (TextView) findViewById(R.id.purchasePremiumPrice);
        ViewGroup subscriptionBtn = (ViewGroup) findViewById(R.id.purchaseSubscriptionBtn);
        TextView crossgradeDesc = (TextView) findViewById(R.id.purchaseCrossgradeDesc);
        TextView crossgradePrice = (TextView) findViewById(R.id.purchaseCrossgradePrice);
        ViewGroup crossgradeBtn = (ViewGroup) findViewById(R.id.purchaseCrossgradeBtn);
        TextView subscriptionDesc = (TextView) findViewById(R.id.purchaseSubscriptionDesc);
        TextView subscriptionPrice = (TextView) findViewById(R.id.purchaseSubscriptionPrice);
        ViewGroup spangeBtn = (ViewGroup) findViewById(R.id.purchaseSpangeBtn);
        TextView spangeDesc = (TextView) findViewById(R.id.purchaseSpangeDesc);
        TextView spangePrice = (TextView) findViewById(R.id.purchaseSpangePrice);

        // If any lookup returns null, the NullPointerException skips the remaining rows, which
        // keep their layout text; the license line below is still filled.
        try {
            // Populate in-app purchase views
            premiumDesc.setText(lm.getSkuDetails("premium").getTitle().replace(" (RP Samara)", "").toUpperCase() + "\n" + lm.getSkuDetails("premium").getDescription());
            premiumPrice.setText(lm.getSkuDetails("premium").getPrice());
            crossgradeDesc.setText(lm.getSkuDetails("premium_crossgrade").getTitle().replace(" (RP Samara)", "").toUpperCase() + "\n" + lm.getSkuDetails("premium_crossgrade").getDescription());
            crossgradePrice.setText(lm.getSkuDetails("premium_crossgrade").getPrice());
            spangeDesc.setText(lm.getSkuDetails("karma_spare_change").getTitle().replace(" (RP Samara)", "").toUpperCase() + "\n" + lm.getSkuDetails("karma_spare_change").getDescription());
            spangePrice.setText(lm.getSkuDetails("karma_spare_change").getPrice());
        } catch (NullPointerException ex) {
            Log.e(TAG, "Error loading in-app products");
        }

        // Populate license info views
        TextView alreadOwned = (TextView) findViewById(R.id.purchaseCurrentLicense);
        // Read again on each call, so calling populateViews after a save or purchase shows the new
        // license.
        alreadOwned.setText(lm.getLicenseDescription());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed and cleared here so a dialog does not outlive the visible activity and a later
        // showAlertDialog does not touch a stale one.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // lm is obtained with this activity as context in onCreate, so the activity hands it back
        // when it is destroyed.
        if (lm != null) {
            lm.releaseContext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for the purchase flow (request code 4000 in startCheckOut) must reach the
        // IabHelper, or the purchase listener is never called; results it does not handle, or any
        // result when billing is not set up, go to the superclass.
        if (lm.getIabHelper() == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!lm.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void hideFab() {
        fab.hide();
    }

    protected void showFab() {
        fab.show();
    }

    protected void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showSnack(String message) {
        Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Replaces any shown dialog and hides the button while the new one is up; both the positive
     * button and a cancel show the button again.
     */
    protected void showAlertDialog(String title, String message, int buttonText) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);
        alertBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFab();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showFab();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        hideFab();
    }

    protected void showBillingDialog(String message) {
        showAlertDialog("Google Play Billing", message, R.string.ok);
    }

    /**
     * Unlike showAlertDialog this dialog has no cancel listener and does not hide the button; its
     * Finish button returns RESULT_OK and closes the activity.
     */
    protected void showCheckOutSuccess(String message) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setTitle("Thank you for purchasing");
        alertBuilder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    private void openKeyboard() {
        // Hidden only if shown, so repeated calls from the focus and click handlers do not re-run
        // the hide animation.
        if (fab.isShown()) {
            hideFab();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(root, 0);
    }

    private void closeKeyboard() {
        // Clearing focus makes the key field's focus listener run with hasFocus false.
        View focussed = getCurrentFocus();
        if (focussed != null) {
            focussed.clearFocus();
        }
        if (!fab.isShown()) {
            showFab();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    private void fixFabMargins(FloatingActionButton mFab) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFab.getLayoutParams();
            p.setMargins(0, 0, dpToPx(8), 0);
            mFab.setLayoutParams(p);
        }
    }

    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Selects the product whose row was tapped, or clears the selection when the already selected
     * row is tapped again.
     */
    public void productItemClick(View v) {
        closeKeyboard();

        // The old check mark is hidden first, so at most one mark is visible after this method.
        if (selectedIcon != null && selectedIcon.getVisibility() == View.VISIBLE) {
            selectedIcon.setVisibility(View.INVISIBLE);
        }
        String newSku = "";
        ImageView newIcon = null;
        // An unknown view id leaves newSku empty and newIcon null, which clears the selection.
        switch (v.getId()) {
            case R.id.purchasePremiumBtn:
                newSku = "premium";
                newIcon = (ImageView) findViewById(R.id.purchasePremiumSelected);
                break;
            case R.id.purchaseCrossgradeBtn:
                newSku = "premium_crossgrade";
                newIcon = (ImageView) findViewById(R.id.purchaseCrossgradeSelected);
                break;
            case R.id.purchaseSubscriptionBtn:
                newSku = "subscription";
                newIcon = (ImageView) findViewById(R.id.purchaseSubscriptionSelected);
                break;
            case R.id.purchaseSpangeBtn:
                newSku = "karma_spare_change";
                newIcon = (ImageView) findViewById(R.id.purchaseSpangeSelected);
                break;
        }
        // Clicking the selected item again deselects it
        if (newSku == selectedSku) {
            newSku = "";
        }
        selectedSku = newSku;
        if (newIcon == selectedIcon) {
            newIcon = null;
        }
        selectedIcon = newIcon;
        if (selectedIcon != null) {
            selectedIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after every failed or refused checkout so the next button tap does not retry the same
     * SKU.
     */
    protected void deselectProduct() {
        if (selectedIcon != null) {
            selectedIcon.setVisibility(View.GONE);
        }
        selectedIcon = null;
        selectedSku = "";
    }

    /**
     * On success the field is cleared, the license line refreshed and RESULT_OK set so the caller
     * sees a change; a rejected key only shows a toast and keeps the text for editing.
     */
    private void saveLicense(String license) {
        if (lm.saveLicenseKey(license)) {
            licenseEdit.setText("");
            showAlertDialog("License Updated", "Thank you for upgrading to:\n" + getString(R.string.license_name_premium), R.string.ok);
            populateViews();
            setResult(RESULT_OK);
        } else {
            showToast("Invalid license key");
        }
    }

    /**
     * Checks run in order: network, then app authorization, then billing setup, then the SKU
     * itself; each refusal shows a message and clears the selection, and only the last branch
     * starts a purchase.
     */
    private void startCheckOut(String sku) {
        if (!lm.checkNetworkConnection()) {
            showToast("No internet connection");
            deselectProduct();
        } else if (!MainActivity.appAuthorized) {
            showBillingDialog(getString(R.string.error_purchase_without_sync));
            deselectProduct();
        } else if (lm.getIabHelper() == null) {
            // Setup is started again but the purchase is not retried; the user has to select and
            // tap once more.
            lm.setupLicenseManager();
            showBillingDialog(getString(R.string.error_iab_not_initialized));
            deselectProduct();
        } else if (sku != null && !"".equals(sku)) {
            if (sku.equals("subscription")) {
                showSnack("Sorry, product is discontinued.");
                deselectProduct();
            } else if (sku.equals("premium_crossgrade") && !lm.isSubscription()) {
                showSnack("For existing subscriptions only.");
                deselectProduct();
            } else {
                // The payload is passed with the purchase, and the returned purchase goes through
                // verifyDeveloperPayload before any item is granted.
                String payLoad = String.valueOf(lm.getDevPayload());
                lm.getIabHelper().launchPurchaseFlow(this, sku, 4000, mPurchaseFinishedListener, payLoad);
            }
        }
    }

    // IAB stuff

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (lm.getIabHelper() == null) {
                showSnack("Cannot complete purchase");
                deselectProduct();
                return;
            } else if (result.isFailure()) {
                // A -1005 response is reported only as a cancellation, with no error dialog.
                if (result.getResponse() == -1005) {          // Cancel purchase, no problem
                    showSnack("Purchase cancelled");
                    deselectProduct();
                    return;
                }
                showBillingDialog("Sorry, cannot complete purchase. " + result);           // Problem making purchase, alert
                deselectProduct();
                return;
            }

            // Payload must match before the purchased item is provided
            if (!lm.verifyDeveloperPayload(purchase)) {
                showBillingDialog("Sorry, cannot verify purchase.");
                deselectProduct();
                return;
            }
            // Purchase successful, set status and provide purchased item
            String sku = purchase.getSku();
            // Each known SKU sets its own flag and shows its own thank-you text; an unknown SKU
            // sets nothing and only refreshes the views.
            if (sku.equals("premium")) {
                lm.setPremium(true);                           // Premium
                setResult(RESULT_OK);
                showCheckOutSuccess(getString(R.string.purchase_success_premium));
            } else if (sku.equals("premium_crossgrade")) {
                lm.setPremium(true);                           // Crossgrade
                setResult(RESULT_OK);
                showCheckOutSuccess(getString(R.string.purchase_success_crossgrade));
            } else if (sku.equals("subscription")) {
                lm.setSubscription(true);                       // Subscription token
                setResult(RESULT_OK);
                showCheckOutSuccess(getString(R.string.purchase_success_subscription));
            } else if (sku.equals("karma_spare_change")) {
                lm.setKarma(true);                              // Spare change
                // Consuming the spare-change purchase lets the same product be bought again.
                lm.consumePurchase(purchase);                   // consume Karma, it is meant to be "spent"
                setResult(RESULT_OK);
                showCheckOutSuccess(getString(R.string.purchase_success_spange));
            }
            // Refreshes prices and the license line so the new status shows behind the thank-you
            // dialog.
            populateViews();
        }
    };
}
