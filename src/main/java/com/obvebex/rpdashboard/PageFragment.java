/*
 * Writes one account's data into the fragment_page views each time buildPage runs: once after
 * inflation, then on refreshPage, or on updatePage after it rereads the inverted-meter preference.
 * The account is found through MainActivity's static lookup by the id stored in the arguments. The
 * host context must implement OnFragmentInteractionListener, which receives "refresh_account" on
 * pull-to-refresh. Taps on usage rows only record a history category.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * One account's page in MainActivity's pager: balance, plan, usage against allotments, cost
 * estimate, add-ons and magic rewards. The buttons call MainActivity's onClick handlers.
 */
public class PageFragment extends Fragment {
    private static final String ARG_POSITION = "position";
    private static final String ARG_ACCOUNT_ID = "account_id";

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String action);
    }

    /**
     * True only between onCreateView and onDestroyView. buildPage writes straight into root's
     * views, so it is only meaningful while this is true.
     */
    boolean inflated = false;
    SwipeRefreshLayout swipeRefreshLayout;
    /** Null without a magic reward subscription, else its start and end dates. */
    String magicRewardDates;
    /** The usage block last tapped, as HistoryActivity names its pages. */
    String selectedCategory = Plan.CELL;
    /**
     * When true the meters show the allotment left instead of the amount used.
     */
    boolean invertUsageMeters;

    private int accountId;
    private View root;
    private OnFragmentInteractionListener listener;

    static PageFragment newInstance(int position, int accountId) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement the listener.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Account id 0 marks the blank placeholder account in buildPage.
        accountId = getArguments().getInt(ARG_ACCOUNT_ID);
        invertUsageMeters = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("app_display_inverted", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_page, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pageSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onFragmentInteraction("refresh_account");
            }
        });
        selectOnTap(R.id.pageUsageCell, Plan.CELL);
        // Wi-Fi minutes select the same category as cell minutes, and MMS the same as SMS, so the
        // five rows map to three history pages.
        selectOnTap(R.id.pageUsageWifi, Plan.CELL);
        selectOnTap(R.id.pageUsageSms, Plan.SMS);
        selectOnTap(R.id.pageUsageMms, Plan.SMS);
        selectOnTap(R.id.pageUsageData, Plan.DATA);
        // Set before buildPage so anything checking it during the build sees the views as ready.
        inflated = true;
        buildPage();
        return root;
    }

    @Override
    public void onDestroyView() {
        inflated = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    void refreshPage() {
        buildPage();
    }

    void updatePage() {
        invertUsageMeters = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("app_display_inverted", false);
        buildPage();
    }

    void buildPage() {
        RpAccount account = MainActivity.getAccountById(accountId);
        Plan plan = account.getPlan();
        // The blank account gets no phone or balance and always shows the login button.
        boolean blank = (accountId == 0);
        boolean empty = plan.isEmptyPlan();

        setText(R.id.pageAccountName, account.getName());
        setText(R.id.pagePhone, blank ? "" : NthUtils.formatPhoneNumber(account.getPhoneNumber()));
        setText(R.id.pageStatus, account.getStatus().toUpperCase(Locale.US));
        setText(R.id.pageBalance, blank ? ""
                : "Balance: $" + String.format(Locale.US, "%.2f", account.getBalance()));
        setText(R.id.pagePlanName, empty ? "" : "Plan: " + plan.name);
        setText(R.id.pageRenewal, empty ? "" : "Renews " + NthUtils.toFullDate(plan.getPlanEndDate())
                + " (in " + NthUtils.timeBetweenStr(Calendar.getInstance(),
                NthUtils.toCalendar(plan.getPlanEndDate())) + ")");
        setText(R.id.pageLastUpdate, account.getLastUpdate().isEmpty() ? ""
                : "Updated " + NthUtils.toMonthDateTime(account.getLastUpdate()));

        show(R.id.pageLoginButton, blank || MainActivity.loginNeeded);
        show(R.id.pageUnknownPlanButton, !blank && !empty && !plan.planIdentified);
        show(R.id.pageInactiveButton, !blank && !RpAccount.STATUS_ACTIVE.equals(account.getStatus()));
        show(R.id.pageMagicPlanButton, plan.isMagicPlan());
        show(R.id.pageDevTools, MainActivity.devMode);

        setText(R.id.pageUsageTitle, invertUsageMeters ? "Remaining" : "Used");
        int[] used = {plan.getCellUsage(), plan.getWifiUsage(), plan.getSmsUsage(),
                plan.getMmsUsage(), (int) Math.ceil(plan.getDataUsage())};
        int[] allotted = {plan.getAllotMinCellTotal(), plan.getAllotMinWifiTotal(),
                plan.getAllotMsgSmsTotal(), plan.getAllotMsgMmsTotal(), plan.getAllotDataMBTotal()};
        int[] views = {R.id.pageUsageCell, R.id.pageUsageWifi, R.id.pageUsageSms,
                R.id.pageUsageMms, R.id.pageUsageData};
        String[] names = {Plan.CELL_DESC, Plan.WIFI_DESC, Plan.SMS_DESC, Plan.MMS_DESC, Plan.DATA_DESC};
        double[] rates = {plan.overageRateMin, plan.overageRateWifi, plan.overageRateSms,
                plan.overageRateMms, plan.overageRateMB};
        double overageCents = 0;
        for (int i = 0; i < views.length; i++) {
            // An allotment of -1 means unlimited: it shows Plan.UNLIMITED and adds no overage.
            String allot = (allotted[i] == -1) ? Plan.UNLIMITED : String.valueOf(allotted[i]);
            String shown;
            if (invertUsageMeters) {
                // Remaining goes negative past the allotment, e.g. 120 used of 100 shows -20 /
                // 100.
                shown = (allotted[i] == -1) ? Plan.UNLIMITED : String.valueOf(allotted[i] - used[i]);
            } else {
                shown = String.valueOf(used[i]);
            }
            setText(views[i], names[i] + ": " + shown + " / " + allot);
            if (allotted[i] != -1 && used[i] > allotted[i]) {
                // Rates are in cents, and a negative rate counts as 0. Example: 120 minutes used
                // of 100 at rate 5 adds 20 × 5 = 100 cents, shown as $1.00.
                overageCents += (used[i] - allotted[i]) * Math.max(rates[i], 0);
            }
        }

        // The overage is always summed, but only premium users see the amount; others see
        // "Premium".
        boolean premium = LicenseManager.getInstance(getActivity()).premiumAllowed();
        setText(R.id.pageCostEstimate, "Estimated overage cost: " + (premium
                ? "$" + String.format(Locale.US, "%.2f", overageCents / 100) : "Premium"));

        ViewGroup addons = (ViewGroup) root.findViewById(R.id.pageAddons);
        // Cleared first so repeated builds don't stack duplicate add-on rows. Each row is built
        // fresh from the adapter with no recycled view.
        addons.removeAllViews();
        AddonAdapter adapter = new AddonAdapter(getActivity(), plan.getAddons());
        for (int i = 0; i < adapter.getCount(); i++) {
            addons.addView(adapter.getView(i, null, addons));
        }

        RpSub magic = plan.getMagicRewardSubscription();
        // Start and end dates joined by " and ", or null with no magic reward subscription.
        magicRewardDates = (magic == null) ? null : NthUtils.toMonthDate(magic.getStartDate())
                + " and " + NthUtils.toMonthDate(magic.getEndDate());
        show(R.id.pageMagicRewardsRow, magic != null);
        if (magic != null) {
            setText(R.id.pageMagicRewards, "Magic usage: "
                    + magic.getAmount(RpSub.FIELD_VOICE) + " min, "
                    + magic.getAmount(RpSub.FIELD_SMS) + " SMS, "
                    + NthUtils.toMBRounded(magic.getAmount(RpSub.FIELD_DATA)) + " MB");
        }
    }

    private void selectOnTap(int viewId, final String category) {
        // Needs root, so it can only run after inflation in onCreateView.
        root.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = category;
            }
        });
    }

    private void setText(int viewId, String text) {
        ((TextView) root.findViewById(viewId)).setText(text);
    }

    private void show(int viewId, boolean visible) {
        root.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
