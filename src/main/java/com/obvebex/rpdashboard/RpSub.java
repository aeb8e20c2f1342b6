/*
 * Represents one billing subscription. loadJson copies its id, scheme, trimmed name, dates and the
 * usage counters from FIELDS_ALL_USAGES into a map read through getAmount, and callers may set a
 * type, category and matched plan afterwards. Each is*Subscription check compares the explicit
 * type when one is set; otherwise it matches the uppercased name against the PATTERN_ lists. The
 * same name can therefore classify differently once setType has been called.
 */
package com.obvebex.rpdashboard;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object modeling a Subscription.
 */
public class RpSub {
   public static final String FIELD_VOICE = "voice_usage_in_mins";
   public static final String FIELD_VOICE_USA_IN = "inbound_domestic_voice_count";
   public static final String FIELD_VOICE_USA_OUT = "outbound_domestic_voice_count";
   public static final String FIELD_VOICE_INTL_IN = "inbound_international_voice_count";
   public static final String FIELD_VOICE_INTL_OUT = "outbound_international_voice_count";
   /**
    * Each pattern must match the whole uppercased name, since String.matches anchors both ends.
    * "GOLD BASE PACKAGE" matches ".* BASE PACKAGE", but "BASE PACKAGE" alone does not, because the
    * pattern needs a space before BASE.
    */
   public static final String[] PATTERN_BASE = {".* FREE PACKAGE", ".* BASE PACKAGE",
         ".* ALLOTMENT", ".* - FREE AMOUNTS", ".* - INITIAL AMOUNTS", ".* DOMESTIC AMOUNTS"};

   public static final String FIELD_SMS = "sms_usage_in_count";
   public static final String FIELD_SMS_USA_IN = "inbound_domestic_sms_count";
   public static final String FIELD_SMS_USA_OUT = "outbound_domestic_sms_count";
   public static final String FIELD_SMS_INTL_IN = "inbound_international_sms_count";
   public static final String FIELD_SMS_INTL_OUT = "outbound_international_sms_count";

   public static final String FIELD_MMS = "mms_usage_in_count";
   public static final String FIELD_MMS_USA_IN = "inbound_domestic_mms_count";
   public static final String FIELD_MMS_USA_OUT = "outbound_domestic_mms_count";
   public static final String FIELD_MMS_INTL_IN = "inbound_international_mms_count";
   public static final String FIELD_MMS_INTL_OUT = "outbound_international_mms_count";

   public static final String FIELD_DATA = "data_usage_in_bytes";
   public static final String FIELD_DATA_2G = "data_2g_count";
   public static final String FIELD_DATA_3G = "data_3g_count";
   public static final String FIELD_DATA_WIMAX = "data_wimax_count";
   public static final String FIELD_DATA_LTE = "data_lte_count";
   /**
    * \d+ needs at least one digit, so "VOICE 10 PER MIN/SMS" matches the first pattern and "VOICE
    * PER MIN/SMS" does not.
    */
   public static final String[] PATTERN_OVERAGE = {".*\\d+ PER MIN/.*", ".*\\d+¢ MMS PACKAGE"};
   public static final String[] PATTERN_INTL = {".* INTERNATIONAL RATE\\s?SHEET.*"};
   public static final String[] PATTERN_WIFI = {".* WIFI FLUIDCALL.*"};
   public static final String[] PATTERN_MAGIC = {".* MAGIC 0¢ PACKAGE.*"};
   public static final String[] PATTERN_MAGIC_PLAN = {"MAGIC PLAN - MAGIC .*"};
   /**
    * \s? allows an optional space, so both "EXTRA - 2GB OF DATA" and "EXTRA - 2 GB OF DATA" count
    * as add-ons.
    */
   public static final String[] PATTERN_ADD_ON = {".* - \\d+\\s?[MG]B OF DATA", ".* - \\d+\\s?DOMESTIC MINUTES", ".* - \\d+\\s?DOMESTIC SMS",
         ".* - LEGACY PARTICIPATION PROMO - .*", ".* - DON'T GET MILKED PROMO - .*", ".* - DISCOURSE PROMO - .*",
         ".* DIVSERITY PROMO .*"};
   public static final String[] PATTERN_RP_2_RP = {".*UNLIMITED IN\\s?NETWORK.*"};
   public static final String[] MATCH_OVERRIDES = {"FREE .*", "20\\d{2} FREE.*", "VIP.*"};

   public static final String CATEGORY_MINUTES = "minutes";
   public static final String CATEGORY_TEXTS = "texts";
   public static final String CATEGORY_DATA = "data";

   /**
    * Values compared against type by the is*Subscription checks using equals. setType trims
    * surrounding whitespace, but case and spelling must otherwise match exactly.
    */
   public static final String TYPE_FREE = "free";
   public static final String TYPE_BASE = "base";
   public static final String TYPE_OVERAGE = "overage";
   public static final String TYPE_INTL = "intl";
   public static final String TYPE_WIFI = "wifi";
   public static final String TYPE_MAGIC = "magic";
   public static final String TYPE_MAGIC_PLAN = "magic-plan";
   public static final String TYPE_ADD_ON = "add-on";
   public static final String TYPE_RP2RP = "rp2rp";
   public static final String TYPE_ALL = "all";
	
	/**
	 * loadJson reads each name listed here from the subscription's "usage" object, storing 0 when
	 * a field or the object is missing, so getAmount works for all of them afterwards.
	 */
	public static final String FIELDS_ALL_USAGES[] = {
		/*
		  * Usage fields of an account subscription, e.g.:
		  * "usage": {
		  *       <-- Voice Calls -->
		  *       "voice_usage_in_mins": 80,
		  *       "inbound_domestic_voice_count": 40,
		  *       "outbound_domestic_voice_count": 5,
		  *       "inbound_international_voice_count": 10,
		  *       "outbound_international_voice_count": 15,
		  *       <-- SMS -->
		  *       "sms_usage_in_count": 125,
		  *       "inbound_domestic_sms_count": 50,
		  *       "outbound_domestic_sms_count": 10,
		  *       "inbound_international_sms_count": 20,
		  *       "outbound_international_sms_count": 30,
		  *       <-- MMS -->
		  *       "mms_usage_in_count": 20,
		  *       "inbound_domestic_mms_count": 8,
		  *       "outbound_domestic_mms_count": 2,
		  *       "inbound_international_mms_count": 3,
		  *       "outbound_international_mms_count": 7,
		  *       <-- Data -->
		  *       "data_usage_in_bytes": 1500,
		  *       "data_2g_count": 500,
		  *       "data_3g_count": 200,
		  *       "data_wimax_count": 300,
		  *       "data_lte_count": 500
		  *       },
		  */
		FIELD_VOICE,
      FIELD_VOICE_USA_IN,
      FIELD_VOICE_USA_OUT,
      FIELD_VOICE_INTL_IN,
      FIELD_VOICE_INTL_OUT,
      FIELD_SMS,
      FIELD_SMS_USA_IN,
      FIELD_SMS_USA_OUT,
      FIELD_SMS_INTL_IN,
      FIELD_SMS_INTL_OUT,
      FIELD_MMS,
      FIELD_MMS_USA_IN,
      FIELD_MMS_USA_OUT,
      FIELD_MMS_INTL_IN,
      FIELD_MMS_INTL_OUT,
      FIELD_DATA,
      FIELD_DATA_2G,
      FIELD_DATA_3G,
      FIELD_DATA_WIMAX,
      FIELD_DATA_LTE
   };
	
	protected int id;
	protected int schemeId;
	private String name;
	/**
	 * Keyed by usage field name. loadJson clears it and refills each FIELDS_ALL_USAGES entry, and
	 * setAmount can add or replace one.
	 */
	private HashMap<String, Long> usages;
	protected String startDate;
	protected String endDate;
	protected String billDate;
	protected String recurUntil;
   /**
    * Empty means unclassified, which makes the is*Subscription checks fall back to the name
    * patterns.
    */
   private String type;
   private String category;
   private int matchedPlanId;
   private String matchedPlanName;
	
	public RpSub(int id, String name) {
		// usages is created before init because init clears it rather than allocating it; setName
		// then trims the name.
		usages = new HashMap<>();
		init();
		this.id = id;
		setName(name);
	}
	public RpSub() {
		this(0, "");
	}

	void init() {
		id = 0;
		schemeId = 0;
		name = "";
		usages.clear();
		startDate = "";
		endDate = "";
		billDate = "";
		recurUntil = "";
      type = "";
      category = "";
      matchedPlanId = 0;
      matchedPlanName = "";
	}
	
	/**
	 * billing_scheme_id, name, start_date, end_date and recur_until_date are required:
	 * getInt/getString throw at the first missing one, and the later steps are skipped, leaving
	 * those fields at their previous values. A missing billing_scheme_id or name therefore also
	 * leaves usages unrefreshed, while start_date is read only after usages are filled. id and
	 * next_billed_at default to 0 and an empty string. The object is returned even after an error.
	 */
	protected RpSub loadJson(JSONObject json) {
		try {
			setId(json.optInt("id"));
			setSchemeId(json.getInt("billing_scheme_id"));
			setName(json.getString("name"));
			JSONObject usage = json.optJSONObject("usage");
			usages.clear();
			for (String field : FIELDS_ALL_USAGES) {
				usages.put(field, usage == null ? 0L : usage.optLong(field));
			}
			setStartDate(json.getString("start_date"));
			setEndDate(json.getString("end_date"));
			setRecurUntil(json.getString("recur_until_date"));
			setBillDate(json.optString("next_billed_at"));
		} catch (JSONException e) {
			Log.e(MainActivity.TAG, "JSONException: Error loading RpSubscription");
			e.printStackTrace();
		}
		return this;
	}

	////////////////////
	// Getters/Setters 
	////////////////////

	int getId() {
		return id;
	}

	RpSub setId(int id) {
		this.id = id;
		return this;
	}

	int getSchemeId() {
		return schemeId;
	}

	RpSub setSchemeId(int schemeId) {
		this.schemeId = schemeId;
		return this;
	}

	String getName() {
		return name;
	}

	RpSub setName(String name) {
		// Trimming here means the name patterns and matchesPackagePattern never see surrounding
		// whitespace; a null name throws NullPointerException.
		this.name = name.trim();
		return this;
	}

	protected long getAmount(String fieldName) {
		return usages.get(fieldName);
	}

	protected void setAmount(String fieldName, long amount) {
		usages.put(fieldName, amount);
	}

	String getStartDate() {
		return startDate;
	}

	void setStartDate(String date) {
		this.startDate = date;
	}

	String getEndDate() {
		return endDate;
	}

	void setEndDate(String date) {
		this.endDate = date;
	}

	String getBillDate() {
		return billDate;
	}

	void setBillDate(String date) {
		this.billDate = date;
	}

	String getRecurUntil() {
		return recurUntil;
	}

	void setRecurUntil(String date) {
		this.recurUntil = date;
	}

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type.trim();
   }

   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category.trim();
   }

   public int getMatchedPlanId() {
      return matchedPlanId;
   }

   public void setMatchedPlanId(int matchedPlanId) {
      this.matchedPlanId = matchedPlanId;
   }

   public String getMatchedPlanName() {
      return matchedPlanName;
   }

   public void setMatchedPlanName(String matchedPlanName) {
      this.matchedPlanName = matchedPlanName.trim();
   }

   /////////////////////
	// Subscription helpers 
	/////////////////////

	/**
	 * Check if this subscription is a "Base" package as opposed to a "Basic"
	 * addon or "Free" sms/phone/data/wifi promo/addon or "Employee Plan"
	 * @return if the subscription describes an RP base plan
	 */
	boolean isBaseSubscription(String planName) {
      // With a type set, only TYPE_BASE or TYPE_MAGIC_PLAN count, since isMagicPlanSubscription
      // then compares the type too. Without one, the name is tried against PATTERN_BASE and then
      // against planName as a package name. For example, name "Gold Plan Package" with planName
      // "gold" fails PATTERN_BASE but matches ".*GOLD PLAN PACKAGE".
      boolean result = false;
		if (type.isEmpty()) {
         if (matchesRegexPattern(PATTERN_BASE)) {
            result = true;
         } else if (planName != null && !"".equals(planName)) {
            // planName is uppercased to line up with the uppercased subscription name compared in
            // matchesRegexPattern.
            if (matchesPackagePattern(planName.toUpperCase()))  result = true;
         }
      } else {
         if (type.equals(TYPE_BASE) || isMagicPlanSubscription()) result = true;
      }
		return result;
	}

   boolean isOverageSubscription() {
      // Each check below follows the same rule: a set type decides by equality alone, and the name
      // patterns are consulted only while type is empty.
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_OVERAGE);
      else return type.equals(TYPE_OVERAGE);
   }

   boolean isIntlSubscription() {
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_INTL);
      else return type.equals(TYPE_INTL);
   }

   boolean isWifiSubscription() {
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_WIFI);
      else return type.equals(TYPE_WIFI);
   }

   boolean isMagicSubscription() {
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_MAGIC);
      else return type.equals(TYPE_MAGIC);
   }

   boolean isMagicPlanSubscription() {
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_MAGIC_PLAN);
      else return type.equals(TYPE_MAGIC_PLAN);
   }

   boolean isAddonSubscription() {
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_ADD_ON);
      else return type.equals(TYPE_ADD_ON);
   }

   boolean isFreeSubscription() {
      // Unlike the other checks there is no name pattern here, so an unclassified subscription is
      // never treated as free.
      if (type.isEmpty())  return false;
      else return type.equals(TYPE_FREE);
   }

   boolean isUnlRp2RPSubscription() {
      if (type.isEmpty())  return matchesRegexPattern(PATTERN_RP_2_RP);
      else return type.equals(TYPE_RP2RP);
   }

   boolean matchesRegexPattern(String pattern) {
		// Uppercasing lets the upper-case patterns match names of any case; the match must cover
		// the whole string.
		return this.name.toUpperCase().matches(pattern);
	}
	
	/**
	 * Returns at the first matching pattern; an empty list gives false.
	 */
	boolean matchesRegexPattern(String... pattern) {
		for (String i : pattern) {
			if (matchesRegexPattern(i)) return true;
		}
		return false;
	}

	boolean matchesPackagePattern(String curName) {
		// Builds the patterns from the plan name itself: for "GOLD" the name must end in "GOLD
		// PACKAGE" or "GOLD PLAN PACKAGE". Plan names shorter than three characters, such as "GO",
		// always return false.
		String pattern[] = {".*"+curName+" PACKAGE", ".*"+curName+" PLAN PACKAGE"};
		return ( (curName.length() < 3) ? false : matchesRegexPattern(pattern));
	}
	
}
