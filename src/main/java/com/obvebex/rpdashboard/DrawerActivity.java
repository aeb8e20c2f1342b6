/*
 * Base activity for screens with a navigation drawer; subclasses supply the accounts, the current
 * page, the license name and some actions through abstract methods. setupDrawer must run once the
 * layout holding these ids is set. It wires the toolbar, nav menu, footer link and drawer
 * listener, then fills the header. Menu selections go through selectNavItem, which builds an
 * Intent in a field and launches it, asking for a result on some screens. An accounts panel in the
 * drawer is rebuilt each time it is shown, and updateDrawer refreshes the header and the license
 * footer whenever the drawer is opened from the toolbar or dragged.
 */
package com.obvebex.rpdashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class DrawerActivity extends AppCompatActivity {

	/**
	 * Set by selectNavItem and cleared after launch, so items that only call a method (about,
	 * top-up) leave it null and nothing stale is started.
	 */
	private Intent intent;

	/**
	 * Kept so onStop can dismiss a dialog that is still showing.
	 */
	AlertDialog moveAccountDialog;

	static final int REQUEST_LOGIN = 1001;
	static final int REQUEST_SETTINGS = 1002;
	static final int REQUEST_CONFIGURE_PLAN = 1003;
	static final int REQUEST_PURCHASE = 1004;
	static final int REQUEST_ALERTS = 1005;
	/**
	 * Zero means a plain startActivity; a nonzero value is used for one startActivityForResult
	 * call and then reset.
	 */
	private int requestCode = 0;

	/**
	 * Separates the account name from its id in each list row; moveAccountDialog cuts the row text
	 * at this marker to recover the name.
	 */
	final static String NAME_PADDING = "\n\n\n";

	protected DrawerLayout mainLayout;
	protected ListView drawerAccountsListView;
	protected ViewGroup drawerAccounts;
	protected Toolbar toolbar;
	protected NavigationView drawerNavView;


	protected void setupDrawer() {

		mainLayout = (DrawerLayout) findViewById(R.id.mainActivityLayout);
		drawerNavView = (NavigationView) findViewById(R.id.drawerNavView);
		drawerAccounts = (ViewGroup) findViewById(R.id.drawerAccounts);
		drawerAccountsListView = (ListView) findViewById(R.id.drawerAccountsListView);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Set a Toolbar to replace the ActionBar.
		setSupportActionBar(toolbar);

		// Get a support ActionBar corresponding to this toolbar
		ActionBar actionBar = getSupportActionBar();

		// overrides default "back" icon for navDrawer
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
		// With the indicator enabled, taps on it reach onOptionsItemSelected as android.R.id.home,
		// which opens the drawer.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Setup Drawer Content
		if (drawerNavView != null) {
			drawerNavView.setNavigationItemSelectedListener(
					new NavigationView.OnNavigationItemSelectedListener() {
						@Override
						public boolean onNavigationItemSelected(MenuItem menuItem) {
							// The drawer is closed after the selection has already started any
							// activity.
							selectNavItem(menuItem);

							// Close drawer on item click
							mainLayout.closeDrawers();
							return true;
						}
					});
		}

		// setup click listener for navDrawer footer link (goto Upgrade)
		View navFooter = findViewById(R.id.drawerNavFooter);
		navFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// just navigate to the PURCHASE nav drawer item
				navigateTo(R.id.navPurchase);
			}
		});

		mainLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// call onDrawerSlide(), onDrawerOpened(), onDrawerClosed(),
		// onDrawerStateChanged

		mainLayout.addDrawerListener( new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View view, float v) {
				super.onDrawerSlide(view, v);
			}

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Collapsing the accounts panel on close means the drawer reopens showing the nav
				// menu.
				super.onDrawerClosed(drawerView);
				hideManageAccounts();
			}

			@Override
			public void onDrawerStateChanged(int i) {
				super.onDrawerStateChanged(i);
				// refresh the header once the user starts dragging the drawer
				if (i == DrawerLayout.STATE_DRAGGING) {
					updateDrawer();
				}
			}
		});
		// Fills the header and footer once at setup, before the drawer is ever opened.
		updateDrawer();
	}

	/**
	 * Searches the menu's own items by id and selects the first match as if tapped; an unknown id
	 * does nothing and leaves the drawer as it is.
	 */
	protected void navigateTo(int navMenuId) {
		Menu menu = drawerNavView.getMenu();
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				if (menuItem.getItemId() == navMenuId) {
					selectNavItem(menuItem);
					// Close drawer on item click
					mainLayout.closeDrawers();
					break;
				}
			}
		}
	}

	protected abstract int getPageCount();
	protected abstract int getCurrentPosition();
	protected abstract RpAccount getCurrentAccount();
	protected abstract ArrayList<RpAccount> getAccountList();
	protected abstract String getLicenseName();
	protected abstract void gotoPage(int position);
	protected abstract void actionAbout();
	protected abstract void actionTopUp();
	protected abstract void moveAccount(int from, int to);


	/**
	 * The clicked row position is passed straight to gotoPage, so the account list order must
	 * match the page order.
	 */
	private class DrawerAccountClickListener
			implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			mainLayout.closeDrawer(Gravity.START);
			gotoPage(position);
		}
	}

	/**
	 * On API 14 and later, the current list view is swapped for a freshly inflated DynamicListView
	 * in the same slot, and drawerAccountsListView is pointed at it so the next rebuild finds and
	 * removes it. Older versions reuse the plain ListView and reorder through the long-click
	 * dialog. Each account becomes one row string, e.g. "Home" with id 1234567.
	 */
	private void buildAccountsListView() {

		ArrayList<RpAccount> rpAccounts = getAccountList();

		ArrayList<String> accountsStr = new ArrayList<>();
		// format is :
		// "Account Name\n\n\n(1234567)",

		for (RpAccount a : rpAccounts) {
			accountsStr.add(a.getName() + NAME_PADDING + "(" + a.getId() + ")");
		}
		StableArrayAdapter adapter =
				new StableArrayAdapter(this,
						R.layout.drawer_row_accounts, R.id.drawerAccountRowText, accountsStr);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The index is taken before removal so the new list lands in the same position among
			// the panel's children.
			int index = drawerAccounts.indexOfChild(drawerAccountsListView);
			drawerAccounts.removeView(drawerAccountsListView);
			DynamicListView drawerDynamicAccountList = (DynamicListView)
					getLayoutInflater().inflate(R.layout.drawer_accounts_dynamic, drawerAccounts,
							false);
			drawerAccounts.addView(drawerDynamicAccountList, index);
			drawerDynamicAccountList.setItemList(accountsStr);

			drawerDynamicAccountList.setAdapter(adapter);
			drawerAccountsListView = drawerDynamicAccountList;
		} else {
			drawerAccountsListView.setAdapter(adapter);
			drawerAccountsListView.setOnItemLongClickListener(mOnItemLongClickListener);
		}
		// Set the list's click listener
		drawerAccountsListView.setOnItemClickListener(new
				DrawerAccountClickListener());

		drawerAccountsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Single-choice mode keeps one row highlighted, the one for the page now shown.
		drawerAccountsListView.setItemChecked(getCurrentPosition(), true);

	}

	/**
	 * Purchase, alerts and settings set a request code so their results come back to this
	 * activity. History, forecast, device and plan config start plainly. Every account screen
	 * receives the current account id as EXTRA_ACCOUNT_ID, while settings gets none.
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of the target.
	 */
	private void selectNavItem(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

			case R.id.navPurchase:
				requestCode = REQUEST_PURCHASE;
				intent = new Intent(this, PurchaseActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACCOUNT_ID,
						getCurrentAccount().getId());
				break;
			case R.id.navHistory:
				intent = new Intent(this, HistoryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACCOUNT_ID,
						getCurrentAccount().getId());
				break;
			case R.id.navForecast:
				intent = new Intent(this, ForecastActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACCOUNT_ID,
						getCurrentAccount().getId());
				break;
			case R.id.navAlerts:
				requestCode = REQUEST_ALERTS;
				intent = new Intent(this, AlertsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACCOUNT_ID,
						getCurrentAccount().getId());
				break;
			case R.id.navTopUp:
				actionTopUp();
				break;
			case R.id.navDevice:
				intent = new Intent(this, AccountInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACCOUNT_ID,
						getCurrentAccount().getId());
				break;
			case R.id.navPlanConfig:
				intent = new Intent(this, PlanConfigActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACCOUNT_ID,
						getCurrentAccount().getId());
				break;
			case R.id.navSettings:
				requestCode = REQUEST_SETTINGS;
				intent = new Intent(this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case R.id.navAbout:
				actionAbout();
				break;
			default:
		}
		if (intent != null) {
			// Resetting requestCode here keeps a later plain launch from being sent for a result
			// by mistake.
			if (requestCode != 0) {
				startActivityForResult(intent, requestCode);
				requestCode = 0;
			} else {
				startActivity(intent);
			}
			intent = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle drawer open command
		switch (item.getItemId()) {
			case android.R.id.home:
				// The header is refreshed before opening; the item is still passed to super and
				// its result returned.
				updateDrawer();
				mainLayout.openDrawer(Gravity.START);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismissing here keeps a move dialog from staying attached to a stopped activity's
		// window.
		if (moveAccountDialog != null) {
			moveAccountDialog.dismiss();
			moveAccountDialog = null;
		}
	}

	/**
	 * The View argument is ignored; this overload only has the shape a view click handler needs.
	 */
	public void toggleAccountsView(View v) {
		toggleAccountsView();
	}

	public void toggleAccountsView() {
		if (drawerAccounts.getVisibility() == View.GONE) {
			showManageAccounts();
		} else {
			hideManageAccounts();
		}
	}

	private void showManageAccounts() {
		// The list is rebuilt only when the panel goes from hidden to visible, so it shows the
		// latest order and selection each time.
		if (drawerAccounts.getVisibility() != View.VISIBLE) {
			buildAccountsListView();
			drawerAccounts.setVisibility(View.VISIBLE);
		}
	}

	private void hideManageAccounts () {
		if (drawerAccounts.getVisibility() != View.GONE) {
			drawerAccounts.setVisibility(View.GONE);
		}
	}

	/**
	 * Attached only in the pre-API-14 branch of buildAccountsListView; returning true consumes the
	 * long press, so no item click follows.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener =
			new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			moveAccountDialog(view, position);
			return true;
		}
	};

	protected void moveAccountDialog(final View view, final int position) {
		TextView text  = (TextView) view.findViewById(R.id.drawerAccountRowText);
		String accountName = text.getText().toString();
		// The row text must contain NAME_PADDING, or indexOf returns -1 and substring throws;
		// "Home\n\n\n(1234567)" gives "Home".
		accountName = accountName.substring(0, accountName.indexOf(NAME_PADDING));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Move Account").setMessage(accountName);
		builder.setPositiveButton("Up", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Position bounds are left to moveAccount; e.g. "Up" on row 0 asks to move from 0
				// to -1.
				moveAccount(position, position - 1);
				buildAccountsListView();
			}
		});
		builder.setNegativeButton("Down", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				moveAccount(position, position + 1);
				buildAccountsListView();
			}
		});
		moveAccountDialog = builder.create();
		moveAccountDialog.show();
	}

	/**
	 * Does nothing, footer included, when the nav view has no header. The phone line shows the
	 * formatted number, or the upper-cased status when the number is empty. Name and avatar are
	 * reloaded only when that line's text changes, so repeated opens skip the photo lookup.
	 */
	protected void updateDrawer() {
		View headerView = drawerNavView.getHeaderView(0);
		if (headerView != null) {
			RpAccount account = getCurrentAccount();

			TextView drawerPhone = (TextView) headerView.findViewById(R.id
					.drawerAccountTelephone);
			String oldPhoneStr = drawerPhone.getText().toString();
			String s;
			if ("".equalsIgnoreCase(account.getPhoneNumber())) {
				s = account.getStatus().toUpperCase();
			} else {
				s = NthUtils.formatPhoneNumber(account.getPhoneNumber());
			}

			if (!oldPhoneStr.equalsIgnoreCase(s)) {
				drawerPhone.setText(s);

				TextView drawerAccountName = (TextView) headerView.findViewById(R.id
						.drawerAccountName);
				drawerAccountName.setText(account.getName());
				ImageView drawerAvatar = (ImageView) headerView.findViewById(R.id
						.drawerAvatar);
				Drawable contactPhoto = account.getContactPhoto(this);
				drawerAvatar.setImageDrawable(contactPhoto);
			}

			// update nav footer in drawer
			TextView footer = (TextView) findViewById(R.id.drawerNavFooterText);
			String license = getLicenseName();
			int color =  ContextCompat.getColor(this, R.color.orange);
			// Premium and subscription licenses turn the footer green, and any other name keeps it
			// orange.
			if (license.equals(getString(R.string.license_name_premium)) ||
					license.equals(getString(R.string.license_name_subscription))) {
				color = ContextCompat.getColor(this, R.color.green);
			}
			// An empty license name shows "Upgrade" on the footer, which links to the purchase
			// screen.
			if (license.isEmpty()) {
				license = "Upgrade";
			}

			footer.setText(license);
			footer.setBackgroundColor(color);
		}
	}
}
