/*
 * Defines the SQLite tables for plans, call, text and data history, alerts and sync history, and
 * builds their CREATE and DROP statements. Each table class keeps a COLUMN_LIST of {name, type}
 * pairs. sqlBuilderCreateTable turns that list into DDL while the class initializes, making the
 * first pair the primary key and optionally adding a replace-on-conflict unique constraint.
 * getColumnNames pulls just the names out of such a list. History holds the columns the three
 * history tables share, and each subclass declares its own date, units and table-name constants.
 */
package com.obvebex.rpdashboard;

import android.provider.BaseColumns;

public final class DbSchema {

	/**
	 * Each type string starts with a space so it can follow a column name directly, e.g.
	 * "plan_fee" + INT_TYPE gives "plan_fee INTEGER".
	 */
	static final String TEXT_TYPE = " TEXT";
	static final String REAL_TYPE = " REAL";
	static final String INT_TYPE = " INTEGER";
	static final String COMMA_SEP = ", ";

	/**
	 * Builds the statement by concatenation, e.g. table "t", columns {{"_id"," INTEGER"},{"name","
	 * TEXT"}} and uniqueCols "name" give "CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT,
	 * unique(name) ON CONFLICT replace)". Row 0 is read unconditionally, so an empty columns array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	protected static String sqlBuilderCreateTable(String tableName,
			String[][] columns, String uniqueCols) {
		String sql = "CREATE TABLE " + tableName;

		// Only the first row becomes the primary key, so every COLUMN_LIST puts _ID first; in
		// SQLite an INTEGER PRIMARY KEY column is an alias for the rowid.
		sql = sql + " (" + columns[0][0] + columns[0][1] + " PRIMARY KEY";

		for (int c = 1; c < columns.length; c++) {
			sql = sql + ", " + columns[c][0] + columns[c][1];
		}
		// A null or empty uniqueCols leaves out the constraint. With it, an insert that collides
		// on those columns deletes the old row and stores the new one instead of failing.
		if (uniqueCols != null && !"".equals(uniqueCols)) {
			sql = sql + ", " + "unique(" + uniqueCols + ")" + " ON CONFLICT "
					+ "replace";
		}
		sql = sql + ")"; // cap it off
		return sql;
	}

	/**
	 * Returns the names in list order, so index c here matches row c of the COLUMN_LIST passed in.
	 */
	protected static String[] getColumnNames(String[][] columnList) {
		String[] columnNames = new String[columnList.length];
		for (int c = 0; c < columnList.length; c++) {
			columnNames[c] = columnList[c][0];
		}
		return columnNames;
	}

	/* Inner class that defines the table contents */
	public static class Plan implements BaseColumns {
		public static final String TABLE_NAME = "plan";

		public static final String COLUMN_ID = "scheme_id";
		public static final String COLUMN_SOURCE_ID = "related_to";
		public static final String COLUMN_PLAN_NAME = "name";
		public static final String COLUMN_DESC = "description";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_SORT_ORDER = "sort_order";
		public static final String COLUMN_CYCLE_LENGTH = "cycle_length";

		public static final String COLUMN_PRICE = "plan_fee";

		public static final String COLUMN_ALLOT_MIN_CELL = "min_usa_allotment";
		public static final String COLUMN_ALLOT_SMS = "sms_allotment";
		public static final String COLUMN_ALLOT_MB = "mb_allotment";
		public static final String COLUMN_ALLOT_MIN_WIFI = "min_wifi_allotment";
		public static final String COLUMN_ALLOT_MIN_INTL = "min_intl_allotment";
		public static final String COLUMN_ALLOT_SMS_INTL = "sms_intl_allotment";
		public static final String COLUMN_ALLOT_MMS = "mms_allotment";

		public static final String COLUMN_OVERAGE_RATE_MIN = "min_overage_rate";
		public static final String COLUMN_OVERAGE_RATE_WIFI = "wifi_overage_rate";
		public static final String COLUMN_OVERAGE_RATE_SMS = "sms_overage_rate";
		public static final String COLUMN_OVERAGE_RATE_MB = "mb_overage_rate";
		public static final String COLUMN_OVERAGE_RATE_SMS_INTL = "sms_intl_overage_rate";
		public static final String COLUMN_OVERAGE_RATE_MMS = "mms_overage_rate";

		public static final String COLUMN_ACCOUNT_ID = "account_id";
		public static final String COLUMN_UPDATED = "updated";

		/**
		 * The _ID row must stay first because sqlBuilderCreateTable makes row 0 the primary key.
		 */
		public static final String[][] COLUMN_LIST = {
			{_ID, INT_TYPE},
			{COLUMN_ID, INT_TYPE},
			{COLUMN_SOURCE_ID, INT_TYPE},
			{COLUMN_PLAN_NAME, TEXT_TYPE},
			{COLUMN_DESC, TEXT_TYPE},
			{COLUMN_STATUS, TEXT_TYPE},
			{COLUMN_SORT_ORDER, INT_TYPE},
			{COLUMN_CYCLE_LENGTH, INT_TYPE},
			
			{COLUMN_PRICE, INT_TYPE},
			
			{COLUMN_ALLOT_MIN_CELL, INT_TYPE},
			{COLUMN_ALLOT_SMS, INT_TYPE},	
			{COLUMN_ALLOT_MB, INT_TYPE},
			{COLUMN_ALLOT_MIN_WIFI, INT_TYPE},
			{COLUMN_ALLOT_MIN_INTL, INT_TYPE},
			{COLUMN_ALLOT_SMS_INTL, INT_TYPE},
			{COLUMN_ALLOT_MMS, INT_TYPE},
			
			{COLUMN_OVERAGE_RATE_MIN, REAL_TYPE},
			{COLUMN_OVERAGE_RATE_WIFI, REAL_TYPE},
			{COLUMN_OVERAGE_RATE_SMS, REAL_TYPE},
			{COLUMN_OVERAGE_RATE_MB, REAL_TYPE},
			{COLUMN_OVERAGE_RATE_SMS_INTL, REAL_TYPE},
			{COLUMN_OVERAGE_RATE_MMS, REAL_TYPE},
			
			{COLUMN_ACCOUNT_ID, INT_TYPE},
			{COLUMN_UPDATED, TEXT_TYPE},};

		/**
		 * IF EXISTS makes the drop a no-op rather than an error when the table is absent.
		 */
		public static final String SQL_DELETE_TABLE =
				"DROP TABLE IF EXISTS " + Plan.TABLE_NAME;

		/**
		 * Computed during class initialization from COLUMN_LIST; this works only because
		 * COLUMN_LIST is declared above it, since a later declaration would still be null here.
		 * The unique key on scheme_id means saving a plan with an existing scheme_id replaces that
		 * row.
		 */
		public static String SQL_CREATE_TABLE =
				DbSchema.sqlBuilderCreateTable(Plan.TABLE_NAME, Plan.COLUMN_LIST,
						Plan.COLUMN_ID);
	}

	public static abstract class History implements BaseColumns {
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_ACCOUNT_ID = "account_id";
		public static final String COLUMN_MODE = "mode";
		public static final String COLUMN_DIRECTION = "direction";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_COST = "cost";
		public static final String COLUMN_ORIG_NUMBER
				= "originating_phone_number";
		public static final String COLUMN_DEST_NUMBER
				= "destination_phone_number";
		// Hidden by the derived classes' own constants
		public static String COLUMN_DATE;
		public static String COLUMN_UNITS;
		/**
		 * Because static fields are not polymorphic, reading these three through History itself,
		 * or through a subclass that declares no such constant, yields null.
		 */
		public static String TABLE_NAME;
	}

	/* Inner classes that defines the table contents */
	public static class HistoryCalls extends History {
		public static final String COLUMN_DATE = "start_time";
		public static final String COLUMN_UNITS = "total_time_in_ms";
		public static final String TABLE_NAME = "phone_calls";

		/**
		 * Inside the subclass, simple names resolve to its own constants, so COLUMN_DATE here is
		 * "start_time" and COLUMN_UNITS is "total_time_in_ms".
		 */
		public static final String[][] COLUMN_LIST = {
				{_ID, INT_TYPE},
				{COLUMN_ID, INT_TYPE},
				{COLUMN_ACCOUNT_ID, INT_TYPE},
				{COLUMN_ORIG_NUMBER, TEXT_TYPE},
				{COLUMN_DEST_NUMBER, TEXT_TYPE},
				{COLUMN_DIRECTION, TEXT_TYPE},
				{COLUMN_STATUS, TEXT_TYPE},
				{COLUMN_DATE, TEXT_TYPE},
				{COLUMN_COST, REAL_TYPE},
				{COLUMN_UNITS, INT_TYPE}};

		public static String SQL_DELETE_TABLE =
				"DROP TABLE IF EXISTS " + TABLE_NAME;

		/**
		 * Unique on COLUMN_ID, so a call record stored again with the same id replaces the earlier
		 * row.
		 */
		public static String SQL_CREATE_TABLE =
				DbSchema.sqlBuilderCreateTable(TABLE_NAME, COLUMN_LIST, COLUMN_ID);
	}

	/* Inner classes that defines the table contents */
	public static class HistoryTexts extends History {
		public static final String COLUMN_DATE = "occurred_at";
		/**
		 * No COLUMN_UNITS is declared here, so HistoryTexts.COLUMN_UNITS resolves to History's
		 * null field; the text table has no units column.
		 */
		public static final String TABLE_NAME = "phone_texts";

		public static final String[][] COLUMN_LIST = {
				{_ID, INT_TYPE},
				{COLUMN_ID, INT_TYPE},
				{COLUMN_ACCOUNT_ID, INT_TYPE},
				{COLUMN_ORIG_NUMBER, TEXT_TYPE},
				{COLUMN_DEST_NUMBER, TEXT_TYPE},
				{COLUMN_DIRECTION, TEXT_TYPE},
				{COLUMN_MODE, TEXT_TYPE},
				{COLUMN_DATE, TEXT_TYPE},
				{COLUMN_COST, REAL_TYPE}};

		public static String SQL_DELETE_TABLE =
				"DROP TABLE IF EXISTS " + TABLE_NAME;

		public static String SQL_CREATE_TABLE =
				DbSchema.sqlBuilderCreateTable(TABLE_NAME,	COLUMN_LIST, COLUMN_ID);
	}

	/* Inner classes that defines the table contents */
	public static class HistoryData extends History {
		public static final String COLUMN_DATE = "occurred_at";
		public static final String COLUMN_UNITS = "quantity_in_bytes";
		public static final String TABLE_NAME = "phone_data";

		/**
		 * The data table has no phone-number, direction, status or cost columns, unlike the call
		 * and text tables.
		 */
		public static final String[][] COLUMN_LIST = {
				{_ID, INT_TYPE},
				{COLUMN_ID, INT_TYPE},
				{COLUMN_ACCOUNT_ID, INT_TYPE},
				{COLUMN_MODE, TEXT_TYPE},
				{COLUMN_DATE, TEXT_TYPE},
				{COLUMN_UNITS, INT_TYPE}};

		public static String SQL_DELETE_TABLE =
				"DROP TABLE IF EXISTS " + HistoryData.TABLE_NAME;

		public static String SQL_CREATE_TABLE =
				DbSchema.sqlBuilderCreateTable(HistoryData.TABLE_NAME, HistoryData.COLUMN_LIST, COLUMN_ID);
	}

	public static final class HistoryTables {
		public static final String CALLS = HistoryCalls.TABLE_NAME;
		public static final String TEXTS = HistoryTexts.TABLE_NAME;
		public static final String DATA = HistoryData.TABLE_NAME;

		/**
		 * Lists the three history table names in the order calls, texts, data.
		 */
		public static final String[] TABLE_LIST = {CALLS, TEXTS, DATA};
	}

	/* Inner class that defines the table contents */
	public static class Alerts implements BaseColumns {
		public static final String TABLE_NAME = "alerts";

		public static final String COLUMN_ACCOUNT_ID = "account_id";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_KEY = "key";
		public static final String COLUMN_TRIGGER = "trigger";
		public static final String COLUMN_LAST_NOTIFICATION = "last_notification";

		public static final String[][] COLUMN_LIST = {
				{_ID, INT_TYPE},
				{COLUMN_ACCOUNT_ID, INT_TYPE},
				{COLUMN_STATUS, INT_TYPE},
				{COLUMN_KEY, INT_TYPE},
				{COLUMN_TRIGGER, INT_TYPE},
				{COLUMN_LAST_NOTIFICATION, INT_TYPE}};

		public static final String SQL_DELETE_TABLE =
				"DROP TABLE IF EXISTS " + Alerts.TABLE_NAME;

		/**
		 * With null uniqueCols no unique clause is added, so rows are told apart only by _ID and
		 * duplicates are kept.
		 */
		public static String SQL_CREATE_TABLE =
				DbSchema.sqlBuilderCreateTable(Alerts.TABLE_NAME, Alerts.COLUMN_LIST, null);
	}

	/* Inner class that defines the table contents */
	public static class SysHistory implements BaseColumns {
		public static final String TABLE_NAME = "sys_history";

		public static final String COLUMN_ACCOUNT_ID = "account_id";
		public static final String COLUMN_HISTORY_TYPE = "history_type";
		public static final String COLUMN_CYCLE_END = "cycle_end";
		public static final String COLUMN_LAST_UPDATE = "last_update";

		public static final String[][] COLUMN_LIST = {
				{_ID, INT_TYPE},
				{COLUMN_ACCOUNT_ID, INT_TYPE},
				{COLUMN_HISTORY_TYPE, TEXT_TYPE},
				{COLUMN_CYCLE_END, TEXT_TYPE},
				{COLUMN_LAST_UPDATE, TEXT_TYPE}};

		public static String SQL_DELETE_TABLE =
				"DROP TABLE IF EXISTS " + SysHistory.TABLE_NAME;

		/**
		 * The unique key is "account_id, history_type, cycle_end", so each account, history type
		 * and cycle end keeps one row, and a new insert for the same triple replaces it.
		 */
		public static String SQL_CREATE_TABLE =
				DbSchema.sqlBuilderCreateTable(SysHistory.TABLE_NAME,SysHistory.COLUMN_LIST,
						"" + SysHistory.COLUMN_ACCOUNT_ID + COMMA_SEP +
								SysHistory.COLUMN_HISTORY_TYPE + COMMA_SEP +
								SysHistory.COLUMN_CYCLE_END);
	}
}
