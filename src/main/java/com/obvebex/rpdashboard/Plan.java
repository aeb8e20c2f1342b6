/*
 * Builds one account's plan from its usage subscriptions (RpSub) and sums allotments and usage per
 * category for display. loadPlan is the entry point. It takes the plan id from the subscriptions'
 * scheme ids and derives a common name. It then matches each subscription name against a static
 * table read from the sub-names file, which sets type and category and builds add-on allotments.
 * Next it reads the plan row from the content provider; if there is none, a background task copies
 * the matched base plan from a static table read from the plans file and inserts it. Both static
 * tables are loaded lazily when null and shared by every instance, and the usage, date and
 * allotment getters read the subscriptions, id, commonName and addons that setUsage and loadPlan
 * fill in.
 */
package com.obvebex.rpdashboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same class serves two roles. Catalogue entries are parsed by loadPlanJson and stored in
 * knownPlans, and per-account plans are assembled from subscriptions and stored through the
 * content provider.
 */
public class Plan {
    // final values
    public static final double DEFAULT_OVERAGE_RATE_CENTS = 2.0;
    // final Strings
    public static final String CATEGORY_CALL = "Call";
    public static final String CATEGORY_TEXT = "Text";
    public static final String CATEGORY_DATA = "Data";
    public static final String STATUS_MODIFIED = "modified";
    public static final String STATUS_GRANDFATHERED = "grandfathered";
    public static final String STATUS_BUCKET = "bucket";
    public static final String STATUS_ADD_ON = "add-on";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_INACTIVE = "inactive";
    public static final String WIFI = "WiFi";
    public static final String UNLIMITED = "Unl";
    public static final String INTL = "Intl";
    public static final String ADD_ON = "Add-on";
    public static final String CELL = "Cell";
    public static final String DATA = "Data";
    public static final String SMS = "SMS";
    public static final String MMS = "MMS";
    public static final String DATA_2G = "2G";
    public static final String DATA_3G = "3G";
    public static final String DATA_4G_LTE = "4G/LTE";
    /**
     * WIFI_UNIT and MMS_UNIT alias the cell and SMS units, so the description strings below come
     * out as "Cell min", "WiFi min", "SMS msg", "MMS msg" and "Data(MB)".
     */
    public static final String CELL_UNIT = "Min";
    public static final String WIFI_UNIT = CELL_UNIT;
    public static final String SMS_UNIT = "Msg";
    public static final String MMS_UNIT = SMS_UNIT;
    public static final String DATA_UNIT = "MB";
    public static final String CELL_DESC = CELL + " " + CELL_UNIT.toLowerCase();
    public static final String WIFI_DESC = WIFI + " " + WIFI_UNIT.toLowerCase();
    public static final String SMS_DESC = SMS + " " + SMS_UNIT.toLowerCase();
    public static final String MMS_DESC = MMS + " " + MMS_UNIT.toLowerCase();
    public static final String DATA_DESC = DATA + "(" + DATA_UNIT + ")";
    public static final String UNIT_MIN_LONG  = "Minutes";
    public static final String UNIT_MIN  = "Min";
    public static final String UNIT_MSG_LONG   = "Messages";
    public static final String UNIT_MSG   = "Msg";
    public static final String UNIT_MMS   = "MMS";
    public static final String UNIT_SMS   = "SMS";
    public static final String UNIT_MB_LONG = "Megabytes";
    public static final String UNIT_MB = "MB";
    // Comparators
    public static Comparator<Plan> BySortOrderComparator = new Comparator<Plan>() {
        @Override
        public int compare(Plan p1, Plan p2) {
            int id1 = p1.sortOrder;
            int id2 = p2.sortOrder;
            return id1 - id2;
        }
    };
    /**
     * Compares upper-cased names, so "basic" and "Basic" tie and ordering ignores case.
     */
    public static Comparator<Plan> ByNameComparator = new Comparator<Plan>() {
        @Override
        public int compare(Plan p1, Plan p2) {
            String planName1 = p1.name.toUpperCase();
            String planName2 = p2.name.toUpperCase();
            //ascending order
            return planName1.compareTo(planName2);
        }
    };
    // static variables
    private static Hashtable<Integer, Plan> knownPlans;
    /**
     * Keyed by exact subscription name as read from the sub-names file; lookups in
     * matchSubscriptionNames must match that name character for character.
     */
    private static Hashtable<String, SubName> knownSubNames;
    // instance private variables
    private int[] rpSchemeIds; // dynamically generated from this.subscriptions
    /**
     * Holds the matched plan id of the last base or magic-plan subscription seen during matching;
     * LoadPlanTask reads it to pick the catalogue plan to copy.
     */
    private int matchedBasePlanId = 0; // set while matching subscription names
    /**
     * Passed to RpSub.isBaseSubscription by the base, start-date, end-date and usage methods, so
     * those results depend on loadPlan having set it.
     */
    private String commonName; // dynamically generated from this.subscriptions
    // instance variables
    protected int id;
    protected int sourceId; // the ID of the base plan this plan is based on. 0 if not applicable.
    protected int sortOrder;
    protected String name;
    protected String desc;
    protected String status;
    protected int cycleLength;
    protected int price;
    protected int allotMinCell;
    protected int allotMinWifi;
    protected int allotMinIntl;
    protected int allotMsgSms;
    protected int allotMsgSmsIntl;
    protected int allotMsgMms;
    protected int allotDataMB;
    protected double overageRateMin;
    protected double overageRateWifi;
    protected double overageRateSms;
    protected double overageRateSmsIntl;
    protected double overageRateMms;
    protected double overageRateMB;
    protected int accountId;
    // timestamp for when this object was generated/updated
    protected String updated;
    /**
     * Set at the end of loadPlan from sourceId. When the plan row was not in the database,
     * sourceId is filled by the background task, which may not have run yet at that point.
     */
    protected boolean planIdentified;
    /**
     * Appended to by setUsage; loadPlan and every usage getter read this list.
     */
    protected ArrayList<RpSub> subscriptions = new ArrayList<>();
    /**
     * Rebuilt by matchSubscriptionNames on each loadPlan, which clears it first, so reloading does
     * not duplicate add-on allotments.
     */
    private ArrayList<Allotment> addons = new ArrayList<>();
    private HashMap<String, Allotment> allotments = new HashMap<>();


    // Constructors

    public Plan(int id, String name) {
        // init runs first so every field starts from zero or empty before id and name are
        // overwritten.
        init();
        this.id = id;
        this.name = name;
    }

    public Plan() {
        // Catalogue entries start here; loadPlanJson then replaces the id with -1.
        this(0,"");
    }


    // Plan methods

    protected void init() {
        // Resets scalar fields only. The subscriptions, addons and rpSchemeIds collections keep
        // their contents, so a reused instance still sees its old subscriptions.
        id = 0;
        sourceId = 0;
        sortOrder = 0;
        name = "";
        desc = "";
        status = "";
        cycleLength = 0;
        price = 0;
        allotMinCell = 0;
        allotMinWifi = 0;
        allotMinIntl = 0;
        allotMsgSms = 0;
        allotMsgSmsIntl = 0;
        allotMsgMms = 0;
        allotDataMB = 0;
        overageRateMin = 0.0;
        overageRateWifi = 0.0;
        overageRateSms = 0.0;
        overageRateSmsIntl = 0.0;
        overageRateMms = 0.0;
        overageRateMB = 0.0;
        accountId = 0;
        updated = "";
        planIdentified = false;
        matchedBasePlanId = 0;
        commonName = "";
    }

    protected void setUsage(RpSub usage) {
        // Entries are appended without duplicate checks. They must be added before loadPlan, which
        // derives id and name from this list.
        subscriptions.add(usage);
    }

    protected ArrayList<Allotment> getAddons() {
        return addons;
    }

    protected String getCommonName() {
        return commonName;
    }

    private String findCommonName() {
        // Returns "" for a missing or empty list. It returns "Magic Plan" as soon as any
        // subscription is a magic-plan one. Otherwise it takes the longest common substring of the
        // names whose scheme id equals id, so id must already be set, as loadPlan does.
        if (subscriptions == null) return "";
        String shortName;
        int size = subscriptions.size();
        if (size == 0) return "";
        RpSub s;
        String first = subscriptions.get(0).getName();
        ArrayList<String> tempNames = new ArrayList<String>();
        for (Iterator<RpSub> i = subscriptions.iterator(); i.hasNext(); ) {
            s = i.next();
            if (s.isMagicPlanSubscription()) return "Magic Plan";
            if (id == s.getSchemeId()) tempNames.add(s.getName());
        }
        shortName = "";

        if ("".equals(shortName))
            shortName = NthUtils.getLongestCommonSubstring(tempNames);

        shortName = shortName.trim();
        // " - Magic" is removed before " -" so the whole suffix goes. For "Beta - Magic" this
        // order gives "Beta", while the reverse order would leave "Beta Magic".
        shortName = shortName.replace(" - Magic", "");
        shortName = shortName.replace( " -","");
        // Fallback to the first subscription's name: a common substring such as "Plan " trims to
        // "Plan", which upper-cases to PLAN and is rejected, as is anything under three
        // characters.
        if (shortName.length() < 3 || shortName.toUpperCase().equals("PLAN") ) {
            shortName = first;
        }
        return shortName;
    }

    private int findCommonSchemeId() {

        RpSub sub;
        int size = subscriptions.size();
        if (size > 0 && rpSchemeIds == null) {
            rpSchemeIds = new int[size];
            for (int i=0; i<size; i++){
                sub = subscriptions.get(i);
                int tempId = sub.getSchemeId();
                rpSchemeIds[i] = tempId;
            }
        }
        return NthUtils.mostCommonInt(rpSchemeIds);
    }

    protected void loadPlan(Context context, int accountId){
        // Order matters here: id must be set before findCommonName, which filters names by it, and
        // before dbLoadPlan, which queries the row by it.
        id = findCommonSchemeId();
        commonName = findCommonName();
        name = commonName;
        this.accountId = accountId;

        // Cleared before matching, because matchSubscriptionNames appends one Allotment per
        // non-zero catalogue field of each add-on.
        addons.clear();
        matchSubscriptionNames(context);


        // On a hit, dbLoadPlan overwrites every stored field, including name, with the row's
        // values. Only the updated column is then written back, to the row addressed by id.
        if (dbLoadPlan(context, this)) {
            updated = NthUtils.toIso8601(Calendar.getInstance());
            // Update values
            ContentValues values = new ContentValues();
            values.put(DbSchema.Plan.COLUMN_UPDATED, updated);
            Uri uri = Uri.parse(DbContentProvider.URI_PLAN+"/"+id);
            context.getContentResolver().update(uri, values, null, null);

        } else {
            // The timestamp is set before the task starts so the row the task inserts carries it.
            updated = NthUtils.toIso8601(Calendar.getInstance());
            // Runs asynchronously, so on return from loadPlan the catalogue fields and sourceId
            // may still be unset.
            new LoadPlanTask().execute(context);
            // Each subscription name is passed to the application object's submitSubscriptionName.
            for(RpSub sub : subscriptions){
                ((SamaraApplication) context.getApplicationContext())
                        .submitSubscriptionName(sub.getName());
            }


        }
        planIdentified = (this.sourceId != 0);
    }

    private void saveToDB(Context context){
        // dbInsertPlan returns without writing when id or accountId is 0, so a plan with no
        // subscriptions or no account is never stored.
        dbInsertPlan(context, this);
    }

    private int getMatchedBasePlanId() {
        return matchedBasePlanId;
    }

    private void matchSubscriptionNames(Context context) {
        // ensure knownSubNames is initialized
        if (knownSubNames == null)  {
            // loadKnownSubNames assigns a new table before parsing, so after a parse error the
            // table holds only the entries read before the error.
            loadKnownSubNames(context);
        }
        if (knownSubNames == null) {
            return;
        }

        for (RpSub sub : subscriptions) {
            SubName matchedSubName = knownSubNames.get(sub.getName());
            // Unmatched subscriptions keep whatever type and category they already had.
            if (matchedSubName == null) continue;
            int matchId = matchedSubName.getMatchedPlanId();
            sub.setMatchedPlanId(matchId);
            sub.setType(matchedSubName.getType());
            sub.setCategory(matchedSubName.getCategory());
            switch (sub.getType()) {
                case RpSub.TYPE_BASE:
                case RpSub.TYPE_MAGIC_PLAN:
                    // With several base or magic-plan subscriptions, the last one in list order
                    // decides matchedBasePlanId.
                    matchedBasePlanId = sub.getMatchedPlanId();
                    break;
                case RpSub.TYPE_ADD_ON:
                    if (knownPlans == null) loadKnownPlans(context);
                    // Yields new Allotment objects each call, so setting used amounts below does
                    // not alter the catalogue plan.
                    ArrayList<Allotment> addonAllots = getAllotments(sub.getMatchedPlanId());
                    for (Allotment a : addonAllots) {
                        long usedAmt = 0;
                        // Used amount is picked by the allotment's category. For example, an
                        // add-on with 100 minutes and 500 MB produces two allotments, one taking
                        // the subscription's voice amount and one its data amount. Other
                        // categories stay at 0.
                        switch (a.getCategory()) {
                            case RpSub.CATEGORY_MINUTES:
                                usedAmt = sub.getAmount(RpSub.FIELD_VOICE);
                                break;
                            case RpSub.CATEGORY_TEXTS:
                                usedAmt = sub.getAmount(RpSub.FIELD_SMS);
                                break;
                            case RpSub.CATEGORY_DATA:
                                usedAmt = sub.getAmount(RpSub.FIELD_DATA);
                                break;
                            default:
                                break;
                        }
                        a.setUsedAmount(usedAmt);
                        a.setExpiration(sub.getEndDate());
                        // An allotment counts as recurring when the bill date is not the literal
                        // string "null".
                        a.setRecurring(!sub.getBillDate().equals("null"));
                        addons.add(a);
                    }
                    break;
                case RpSub.TYPE_RP2RP:
                    if (knownPlans == null) loadKnownPlans(context);
                    // A matchId absent from Plans.json leaves the matched plan name unset.
                    Plan matchedPlan = knownPlans.get(matchId);
                    if (matchedPlan != null) sub.setMatchedPlanName(matchedPlan.name);
                    break;
                default:
                    break;
            }
        }
    }

    private ArrayList<Allotment> getAllotments(int planId) {
        // Makes one Allotment per non-zero field, labelled with the plan name, in the fixed order
        // cell, intl, WiFi, SMS, intl SMS, MMS, MB. A plan with 500 cell minutes and 1024 MB gives
        // TYPE_MIN 500 then TYPE_MB 1024. Negative values also pass the != 0 test. The result is
        // empty when the catalogue is not loaded or the id is unknown.
        ArrayList<Allotment> results = new ArrayList<>();
        if (knownPlans != null) {
            Plan p = knownPlans.get(planId);
            if (p != null) {
                if (p.allotMinCell != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_MIN, p.allotMinCell));
                }
                if (p.allotMinIntl != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_MIN_INTL, p.allotMinIntl));
                }
                if (p.allotMinWifi != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_WIFI, p.allotMinWifi));
                }
                if (p.allotMsgSms != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_SMS, p.allotMsgSms));
                }
                if (p.allotMsgSmsIntl != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_SMS_INTL, p.allotMsgSmsIntl));
                }
                if (p.allotMsgMms != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_MMS, p.allotMsgMms));
                }
                if (p.allotDataMB != 0) {
                    results.add(new Allotment(p.name, Allotment.TYPE_MB, p.allotDataMB));
                }

            }
        }
        return results;
    }


    private void loadKnownSubNames(Context context) {
        // Expects a root object with a "results" array. Each element must have "name"; a missing
        // name throws and ends the loop, which the catch logs. "type" and "category" default to
        // empty, and "planMatch" defaults to 0. With duplicate names the later element replaces
        // the earlier.
        knownSubNames = new Hashtable<>();
        String jsonFile = NthUtils.readFile(context, Constants.SUB_NAMES_FILE);
        try {
            JSONObject jsonRoot = new JSONObject(jsonFile);
            JSONArray allObjects = jsonRoot.getJSONArray("results");
            for (int i = 0; i < allObjects.length(); i++) {
                JSONObject object = allObjects.getJSONObject(i);
                SubName temp = new SubName();
                temp.setName(object.getString("name"));
                temp.setType(object.optString("type"));
                temp.setCategory(object.optString("category"));
                temp.setMatchedPlanId(object.optInt("planMatch"));
                knownSubNames.put(temp.getName(), temp);
            }
        }
        catch (JSONException e) {
            Log.e(MainActivity.TAG, "JSONException: Error loading SubNames.json");
            e.printStackTrace();
        }

    }

    protected void loadKnownPlans(Context context) {
        // Each element is parsed into a fresh Plan and keyed by its sourceId. loadPlanJson catches
        // its own errors, so an element without plan_id keeps sourceId 0 and is stored under key
        // 0, where a later such element replaces it.
        knownPlans = new Hashtable<>();
        String jsonFile = NthUtils.readFile(context, Constants.PLANS_FILE);
        try {
            JSONObject jsonRoot = new JSONObject(jsonFile);
            JSONArray allObjects = jsonRoot.getJSONArray("results");
            for (int i = 0; i < allObjects.length(); i++) {
                JSONObject object = allObjects.getJSONObject(i);
                Plan temp = new Plan().loadPlanJson(object);
                knownPlans.put(temp.sourceId, temp);
            }
        }
        catch (JSONException e) {
            Log.e(MainActivity.TAG, "JSONException: Error loading knownPlans");
            e.printStackTrace();
        }

    }
    protected Hashtable<Integer, Plan> getKnownPlans(Context context){
        // Lazy access to the shared catalogue, loading it on first use.
        if (knownPlans == null){
            loadKnownPlans(context);
        }
        return knownPlans;
    }

    protected Plan loadPlanJson(JSONObject object) {
        // plan_id, name and status are read with throwing getters, so a missing one stops the
        // remaining assignments. Fields already set stay, and later ones keep their prior values.
        // Missing optional ints become 0, and missing overage rates become NaN, the org.json
        // default for optDouble.
        try {
            this.id = -1;
            this.sourceId = object.getInt("plan_id");
            this.sortOrder = object.optInt("sort_order");
            this.name = object.getString("name");
            this.desc = object.optString("description");
            this.status = object.getString("status");
            this.cycleLength = object.optInt("cycle_length");
            this.price = object.optInt("plan_fee");
            this.allotMinCell = object.optInt("min_usa_allotment");
            this.allotMinIntl = object.optInt("min_intl_allotment");
            this.allotMinWifi = object.optInt("min_wifi_allotment");
            this.allotMsgSms = object.optInt("sms_allotment");
            this.allotMsgSmsIntl = object.optInt("sms_intl_allotment");
            this.allotMsgMms = object.optInt("mms_allotment");
            this.allotDataMB = object.optInt("mb_allotment");
            this.overageRateMin = object.optDouble("min_overage_rate");
            this.overageRateWifi = object.optDouble("wifi_overage_rate");
            this.overageRateSms = object.optDouble("sms_overage_rate");
            this.overageRateSmsIntl = object.optDouble("sms_intl_overage_rate");
            this.overageRateMms = object.optDouble("mms_overage_rate");
            this.overageRateMB = object.optDouble("mb_overage_rate");

        }
        catch (JSONException e) {
            Log.e(MainActivity.TAG, "JSONException: Error loading Plans.json");
            e.printStackTrace();
        }
        return this;
    }

    protected static String readPlanFile(Context context){
        String fileName = Constants.PLANS_FILE;
        // If the first read yields an empty string, the file is read exactly once more and that
        // result is returned, whatever it is.
        String downloaded = NthUtils.readFile(context, fileName);
        if (downloaded.equals("")) downloaded = NthUtils.readFile(context, fileName);
        return downloaded;

    }

    protected static String getJsonLastUpdated(Context context) {
        // Returns the latest "updatedAt" among the plan entries, starting from the first entry and
        // replacing it whenever a later timestamp is found. For values A, C, B with C latest, C is
        // taken at the second step and kept. An empty "results" array makes getJSONObject(0)
        // throw, and that or any parse error returns "".
        String plansJson = readPlanFile(context);
        String lastUpdate = "";
        try {
            JSONObject jsonRoot = new JSONObject(plansJson);
            JSONArray allPlans = jsonRoot.getJSONArray("results");
            lastUpdate = allPlans.getJSONObject(0).optString("updatedAt");
            for (int i = 0; i < allPlans.length(); i++) {
                String updatedAt = allPlans.getJSONObject(i).optString("updatedAt");
                Calendar calA = NthUtils.toCalFromIso8601Millis(lastUpdate);
                Calendar calB = NthUtils.toCalFromIso8601Millis(updatedAt);
                if (calA.before(calB)) {
                    lastUpdate = updatedAt;
                }
            }
        } catch (JSONException e) {
            Log.e(MainActivity.TAG, "JSONException: Error loading Plans.json");
        }
        return lastUpdate;
    }

    // DB methods


    protected static boolean dbLoadPlan(Context context, Plan p) {
        // Queries the row addressed by p.id and copies its first row into p, including id and
        // name. The cursor is closed on both paths, and the method returns false when no row
        // exists.
        boolean success = false;
        String[] projection = DbSchema.getColumnNames(DbSchema.Plan.COLUMN_LIST);
        Uri uri = Uri.parse(DbContentProvider.URI_PLAN + "/" + p.id);
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            p.id = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ID));
            p.sourceId = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_SOURCE_ID));
            p.sortOrder = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_SORT_ORDER));
            p.name = cursor.getString(cursor.getColumnIndex(DbSchema.Plan.COLUMN_PLAN_NAME));
            p.desc = cursor.getString(cursor.getColumnIndex(DbSchema.Plan.COLUMN_DESC));
            p.status = cursor.getString(cursor.getColumnIndex(DbSchema.Plan.COLUMN_STATUS));
            p.cycleLength = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_CYCLE_LENGTH));
            p.price = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_PRICE));
            p.allotMinCell = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_MIN_CELL));
            p.allotMinIntl = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_MIN_INTL));
            p.allotMinWifi = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_MIN_WIFI));
            p.allotMsgSms = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_SMS));
            p.allotMsgSmsIntl = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_SMS_INTL));
            p.allotMsgMms = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_MMS));
            p.allotDataMB = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ALLOT_MB));
            p.overageRateMin = cursor.getDouble(cursor.getColumnIndex(DbSchema.Plan.COLUMN_OVERAGE_RATE_MIN));
            p.overageRateWifi = cursor.getDouble(cursor.getColumnIndex(DbSchema.Plan.COLUMN_OVERAGE_RATE_WIFI));
            p.overageRateSms = cursor.getDouble(cursor.getColumnIndex(DbSchema.Plan.COLUMN_OVERAGE_RATE_SMS));
            p.overageRateSmsIntl = cursor.getDouble(cursor.getColumnIndex(DbSchema.Plan.COLUMN_OVERAGE_RATE_SMS_INTL));
            p.overageRateMms = cursor.getDouble(cursor.getColumnIndex(DbSchema.Plan.COLUMN_OVERAGE_RATE_MMS));
            p.overageRateMB = cursor.getDouble(cursor.getColumnIndex(DbSchema.Plan.COLUMN_OVERAGE_RATE_MB));
            p.accountId = cursor.getInt(cursor.getColumnIndex(DbSchema.Plan.COLUMN_ACCOUNT_ID));
            p.updated = cursor.getString(cursor.getColumnIndex(DbSchema.Plan.COLUMN_UPDATED));
            cursor.close();
            success = true;
        } else {
            cursor.close();
        }
        return success;

    }

    protected static Uri dbInsertPlan(Context context, Plan p) {
        // Nothing is inserted and null is returned when id or accountId is 0 or updated is null.
        // Otherwise every field is written and the provider's URI for the new row is returned.
        Uri uri = null;
        if (p.id == 0 || p.accountId == 0 || p.updated == null) {
            return uri;
        }
        ContentValues values = new ContentValues();
        values.put(DbSchema.Plan.COLUMN_ID, p.id);
        values.put(DbSchema.Plan.COLUMN_SOURCE_ID, p.sourceId);
        values.put(DbSchema.Plan.COLUMN_SORT_ORDER, p.sortOrder);
        values.put(DbSchema.Plan.COLUMN_PLAN_NAME, p.name);
        values.put(DbSchema.Plan.COLUMN_DESC, p.desc);
        values.put(DbSchema.Plan.COLUMN_STATUS, p.status);
        values.put(DbSchema.Plan.COLUMN_CYCLE_LENGTH, p.cycleLength);
        values.put(DbSchema.Plan.COLUMN_PRICE, p.price);
        values.put(DbSchema.Plan.COLUMN_ALLOT_MIN_CELL, p.allotMinCell);
        values.put(DbSchema.Plan.COLUMN_ALLOT_MIN_INTL, p.allotMinIntl);
        values.put(DbSchema.Plan.COLUMN_ALLOT_MIN_WIFI, p.allotMinWifi);
        values.put(DbSchema.Plan.COLUMN_ALLOT_SMS, p.allotMsgSms);
        values.put(DbSchema.Plan.COLUMN_ALLOT_SMS_INTL, p.allotMsgSmsIntl);
        values.put(DbSchema.Plan.COLUMN_ALLOT_MMS, p.allotMsgMms);
        values.put(DbSchema.Plan.COLUMN_ALLOT_MB, p.allotDataMB);
        values.put(DbSchema.Plan.COLUMN_OVERAGE_RATE_MIN, p.overageRateMin);
        values.put(DbSchema.Plan.COLUMN_OVERAGE_RATE_WIFI, p.overageRateWifi);
        values.put(DbSchema.Plan.COLUMN_OVERAGE_RATE_SMS, p.overageRateSms);
        values.put(DbSchema.Plan.COLUMN_OVERAGE_RATE_SMS_INTL, p.overageRateSmsIntl);
        values.put(DbSchema.Plan.COLUMN_OVERAGE_RATE_MMS, p.overageRateMms);
        values.put(DbSchema.Plan.COLUMN_OVERAGE_RATE_MB, p.overageRateMB);
        values.put(DbSchema.Plan.COLUMN_ACCOUNT_ID, p.accountId);
        values.put(DbSchema.Plan.COLUMN_UPDATED, p.updated);
        // Insert into provider
        uri = context.getContentResolver().insert(DbContentProvider.URI_PLAN, values);
        return uri;

    }

    protected static boolean dbDeletePlan(Context context, Plan p) {
        // Deletes the row addressed by p.id and returns true when at least one row was removed.
        Uri uri = Uri.parse(DbContentProvider.URI_PLAN + "/" + p.id);
        return (context.getContentResolver().delete(uri, null, null) > 0);
    }

    RpSub[] getBaseSubscription(){
        // A single subscription is treated as the base regardless of its flags. With more, those
        // that isBaseSubscription accepts against commonName are kept. For magic plans, every
        // magic subscription is appended after them.
        ArrayList<RpSub> base = new ArrayList<>();
        if (subscriptions.size() == 1) {
            base.add(subscriptions.get(0));
        }
        else
        for (RpSub sub : subscriptions) {
            if (sub.isBaseSubscription(commonName)) base.add(sub);
        }
        if (isMagicPlan()) {
            for (RpSub sub : subscriptions) {
                if (sub.isMagicSubscription()) base.add(sub);
            }
        }
        RpSub[] result = base.toArray(new RpSub[base.size()]);
        return result;
    }

    RpSub getOverageSubscription() {
        // Returns the first match in list order, or null when none matches; the two lookups below
        // work the same way.
        for (RpSub sub : subscriptions) {
            if (sub.isOverageSubscription()) return sub;
        }
        return null;
    }

    RpSub getMagicRewardSubscription() {
        for (RpSub sub : subscriptions) {
            if (sub.isMagicSubscription()) return sub;
        }
        return null;
    }

    RpSub getUnlRp2RpSubscription(){
        for (RpSub sub : subscriptions) {
            if (sub.isUnlRp2RPSubscription()) return sub;
        }
        return null;
    }

    boolean isEmptyPlan() {
        return subscriptions.isEmpty();
    }

    boolean hasBaseSubscription() {
        // Rebuilds the base array on each call.
        return (getBaseSubscription().length > 0);
    }

    boolean isMagicPlan() {
        if (isEmptyPlan()) return false;
        for (RpSub sub : subscriptions) {
            if ( sub.isMagicPlanSubscription() ) return true;
        }
        return false;
    }

    boolean hasMagicRewards() {
        return (getMagicRewardSubscription() != null);
    }

    boolean hasAddOns() {
        return (addons.size() > 0);
    }

    boolean hasUnlRp2RpSubscription() {
        return (getUnlRp2RpSubscription() != null);
    }

    String getPlanStartDate() {
        // Returns the start date of the first base subscription in list order. Without one, it
        // starts from the current time and replaces the candidate with any non-magic-plan start
        // date for which daysBetween(start, candidate) is at least 1.
        String tempDate = NthUtils.toIso8601(Calendar.getInstance());
        for (RpSub sub : subscriptions) {
            String startDate = sub.getStartDate();
            if (sub.isBaseSubscription(commonName)) return startDate;
            if (!sub.isMagicPlanSubscription() &&
                    NthUtils.daysBetween(NthUtils.toCalendar(startDate), NthUtils.toCalendar(tempDate))
                            >= 1 )
                tempDate = startDate;
        }
        return tempDate;
    }

    String getPlanEndDate() {
        // Returns the end date of the first subscription that is both a base subscription and on
        // the plan's scheme id. Without one, it starts from the current time and moves the
        // candidate to any non-magic-plan end date for which daysBetween(candidate, end) is 0 or
        // more.
        String tempDate = NthUtils.toIso8601(Calendar.getInstance());
        for (RpSub sub : subscriptions) {
            String endDate = sub.getEndDate();
            if (sub.isBaseSubscription(commonName) && sub.getSchemeId() == id) return endDate;
            if (!sub.isMagicPlanSubscription() &&
                    NthUtils.daysBetween(NthUtils.toCalendar(tempDate), NthUtils.toCalendar(endDate))
                            >= 0 )
                tempDate = endDate;
        }
        return tempDate;
    }

    // Get total allotments (base + add-ons) based on type (note: these allotments are for total)
    int getAllotMinCellTotal() {
        // Base plus add-on totals go through sumAllotments. For example, 500 base minutes with
        // add-ons of 100 and 250 gives 850, while a base of -1 returns -1.
        Integer[] allots = new Integer[] {this.allotMinCell, getAddonAllotAmount(Allotment.TYPE_MIN)};
        return sumAllotments(allots);
    }
    int getAllotMinWifiTotal() {
        Integer[] allots = new Integer[] {this.allotMinWifi, getAddonAllotAmount(Allotment.TYPE_WIFI)};
        return sumAllotments(allots);
    }
    int getAllotMinIntlTotal() {
        Integer[] allots = new Integer[] {this.allotMinIntl, getAddonAllotAmount(Allotment.TYPE_MIN_INTL)};
        return sumAllotments(allots);
    }
    int getAllotMsgSmsTotal() {
        Integer[] allots = new Integer[] {this.allotMsgSms, getAddonAllotAmount(Allotment.TYPE_SMS)};
        return sumAllotments(allots);
    }
    int getAllotMsgSmsIntlTotal() {
        Integer[] allots = new Integer[] {this.allotMsgSmsIntl, getAddonAllotAmount(Allotment.TYPE_SMS_INTL)};
        return sumAllotments(allots);
    }
    int getAllotMsgMmsTotal() {
        Integer[] allots = new Integer[] {this.allotMsgMms, getAddonAllotAmount(Allotment.TYPE_MMS)};
        return sumAllotments(allots);
    }
    int getAllotDataMBTotal() {
        Integer[] allots = new Integer[] {this.allotDataMB, getAddonAllotAmount(Allotment.TYPE_MB)};
        return sumAllotments(allots);
    }

    // Get allotment amount of addons
    int getAddonAllotAmount(String type) {
        // Sums add-on allotments whose type string equals the given type exactly; with no such
        // add-ons the result is 0.
        ArrayList<Integer> allots = new ArrayList<>();
        for (Allotment addon : this.addons) {
            if (addon.getType().equals(type)) allots.add(addon.getAllotAmount());
        }
        return sumAllotments(allots);
    }

    // If an allotment is negative (no allotment), return it as the total allotment
    int sumAllotments(List<Integer> args) {
        int sum = 0;
        for (int arg : args) {
            // Returns the first negative value met. For example, [300, -1, 200] returns -1, while
            // [300, 200] returns 500.
            if (arg < 0) return arg;
            sum += arg;
        }
        return sum;
    }
    int sumAllotments(Integer... args) {
        return sumAllotments(Arrays.asList(args));
    }

    protected long getUsageAmount(String usageType, String usageField){
        // Adds getAmount(usageField) from every subscription that passes the predicate for
        // usageType. TYPE_ALL counts every subscription except magic and unlimited RP2RP ones. An
        // unrecognised usageType matches nothing and returns 0.
        long amount = 0;
        for (RpSub sub : subscriptions) {
            switch (usageType) {
                case RpSub.TYPE_BASE:
                    amount += (sub.isBaseSubscription(commonName)) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_OVERAGE:
                    amount += (sub.isOverageSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_FREE:
                    amount += (sub.isFreeSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_MAGIC:
                    amount += (sub.isMagicSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_INTL:
                    amount += (sub.isIntlSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_WIFI:
                    amount += (sub.isWifiSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_MAGIC_PLAN:
                    amount += (sub.isMagicPlanSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_ALL:
                    amount += (!sub.isMagicSubscription() && !sub.isUnlRp2RPSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
                case RpSub.TYPE_ADD_ON:
                    amount += (sub.isAddonSubscription()) ?
                            sub.getAmount(usageField) : 0;
                    break;
            }
        }
        return amount;
    }

    int getCellUsage() {
        int total = 0;
        total += getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_VOICE);
        // All voice minus WiFi voice; for 900 total and 150 WiFi minutes this gives 750. The long
        // results are narrowed to int by the compound assignments.
        return (total -= getUsageAmount(RpSub.TYPE_WIFI, RpSub.FIELD_VOICE));
    }

    int getCellPlanUsage() {
        // Counts base, free and add-on voice only; overage, intl, WiFi and magic amounts are not
        // part of this sum.
        int total = 0;
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_VOICE);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_VOICE);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_VOICE);
        return total;
    }

    int getCellOverageUsage() {
        // The long total is cast to int here and in the single-type getters below.
        return (int)getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_VOICE);
    }

    int getIntlMinutesUsage() {
        return (int)getUsageAmount(RpSub.TYPE_INTL, RpSub.FIELD_VOICE);
    }

    int getWifiUsage() {
        return (int)getUsageAmount(RpSub.TYPE_WIFI, RpSub.FIELD_VOICE);
    }

    int getCellAddonUsage() {
        return (int)getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_VOICE);
    }

    int getSmsUsage() {
        return (int)getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_SMS);
    }

    int getSmsPlanUsage() {
        // Same base, free and add-on grouping as the cell plan usage, applied to the SMS field.
        int total = 0;
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_SMS);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_SMS);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_SMS);
        return total;
    }

    int getSmsOverageUsage() {
        return (int)getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_SMS);
    }

    int getSmsIntlUsage() {
        return (int)getUsageAmount(RpSub.TYPE_INTL, RpSub.FIELD_SMS);
    }

    int getMmsUsage() {
        return (int)getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_MMS);
    }

    int getMmsPlanUsage() {
        int total = 0;
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_MMS);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_MMS);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_MMS);
        return total;
    }

    int getMmsOverageUsage() {
        return (int)getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_MMS);
    }

    int getMmsIntlUsage() {
        return (int)getUsageAmount(RpSub.TYPE_INTL, RpSub.FIELD_MMS);
    }

    double getDataUsage() {
        // Raw amounts are summed first and converted once with NthUtils.toMB, as in every data
        // getter below.
        return NthUtils.toMB(getUsageAmount(RpSub.TYPE_ALL, RpSub.FIELD_DATA));
    }

    double getData2GPlanUsage() {
        long total = 0;
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_DATA_2G);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_DATA_2G);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_DATA_2G);
        return NthUtils.toMB(total);
    }

    double getData2GOverageUsage() {
        return NthUtils.toMB(getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_DATA_2G));
    }

    double getData3GPlanUsage() {
        long total = 0;
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_DATA_3G);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_DATA_3G);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_DATA_3G);
        return NthUtils.toMB(total);
    }

    double getData3GOverageUsage() {
        return NthUtils.toMB(getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_DATA_3G));
    }

    double getData4GPlanUsage() {
        // 4G combines the WiMAX and LTE fields for base, free and add-on subscriptions into one
        // raw total before converting.
        long total = 0;
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_DATA_WIMAX);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_DATA_WIMAX);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_DATA_WIMAX);
        total += getUsageAmount(RpSub.TYPE_BASE, RpSub.FIELD_DATA_LTE);
        total += getUsageAmount(RpSub.TYPE_FREE, RpSub.FIELD_DATA_LTE);
        total += getUsageAmount(RpSub.TYPE_ADD_ON, RpSub.FIELD_DATA_LTE);
        return NthUtils.toMB(total);
    }

    double getData4GOverageUsage() {
        // Overage 4G likewise adds WiMAX and LTE overage before one conversion.
        long total = 0;
        total += getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_DATA_WIMAX);
        total += getUsageAmount(RpSub.TYPE_OVERAGE, RpSub.FIELD_DATA_LTE);
        return NthUtils.toMB(total);
    }


    // Nested classes
    private class LoadPlanTask extends AsyncTask<Context, Void, Integer> {

        @Override
        protected Integer doInBackground(Context... context) {

            // Runs off the main thread. It loads the catalogue if needed, then copies the matched
            // base plan's catalogue fields into the outer plan, leaving id, accountId and updated
            // as loadPlan set them, and inserts the row. With no match or an unknown plan id,
            // nothing is copied or saved, and 0 is returned on every path.
            if (knownPlans == null) loadKnownPlans(context[0]);
            int basePlanId = getMatchedBasePlanId();
            if (basePlanId > 0 && knownPlans != null){
                Plan basePlan = knownPlans.get(basePlanId);
                if (basePlan != null){
                    sourceId = basePlan.sourceId;
                    name = basePlan.name;
                    desc = basePlan.desc;
                    status = basePlan.status;
                    sortOrder = basePlan.sortOrder;
                    cycleLength = basePlan.cycleLength;
                    price = basePlan.price;
                    allotMinCell = basePlan.allotMinCell;
                    allotMinWifi = basePlan.allotMinWifi;
                    allotMinIntl = basePlan.allotMinIntl;
                    allotMsgSms = basePlan.allotMsgSms;
                    allotMsgSmsIntl = basePlan.allotMsgSmsIntl;
                    allotMsgMms = basePlan.allotMsgMms;
                    allotDataMB = basePlan.allotDataMB;
                    overageRateMin = basePlan.overageRateMin;
                    overageRateWifi = basePlan.overageRateWifi;
                    overageRateSms = basePlan.overageRateSms;
                    overageRateSmsIntl = basePlan.overageRateSmsIntl;
                    overageRateMms = basePlan.overageRateMms;
                    overageRateMB = basePlan.overageRateMB;
                    // Insertion happens only after the copy, so the stored row carries the
                    // catalogue values together with the subscription-derived id.
                    saveToDB(context[0]);
                }

            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

}
