/*
 * Exposes one SQLite database through content URIs covering six tables: plan, alerts, sys_history,
 * phone_calls, phone_texts and phone_data. Each call runs the URI through sURIMatcher to pick a
 * table, and for a URI ending in a numeric id it also picks that table's key column. The id from
 * the URI then becomes an SQL filter that is combined with the caller's selection. Query, insert,
 * delete and update all get the database from the DbOpenHelper created in onCreate. Changes are
 * announced on the request URI, and returned cursors watch that same URI, so open cursors learn
 * about later writes.
 */
package com.obvebex.rpdashboard;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class DbContentProvider extends ContentProvider {

    private static final String TAG = "DbContentProvider" ;

    /**
     * Set once in onCreate and shared by every query, insert, delete and update, each of which
     * asks it for the writable database.
     */
    private DbOpenHelper dbHelper;

    private static final String AUTHORITY = "com.obvebex.rpdashboard.provider" ;

    /**
     * Each table has a directory code and an item code one higher, grouped by hundreds;
     * sURIMatcher returns these codes and every method switches on them.
     */
    private static final int SYS_HIST = 100;
    private static final int SYS_HIST_ID = 101;
    private static final String PATH_SYS_HIST = "sys_history" ;

    private static final int CALLS = 200;
    private static final int CALLS_ID = 201;
    private static final String PATH_CALLS = "phone_calls" ;

    private static final int TEXTS = 300;
    private static final int TEXTS_ID = 301;
    private static final String PATH_TEXTS = "phone_texts" ;

    private static final int DATA = 400;
    private static final int DATA_ID = 401;
    private static final int DATA_BY_DATE = 402;                        // by day
    private static final String PATH_DATA = "phone_data" ;
    private static final String PATH_DATA_BY_DATE = "phone_data/by_date" ;

    private static final int PLAN = 1000;
    private static final int PLAN_ID = 1001;
    private static final String PATH_PLAN = "plan" ;

    private static final int ALERTS = 1100;
    private static final int ALERTS_ID = 1101;
    private static final String PATH_ALERTS = "alerts";



    /**
     * Directory URIs for clients; an item URI is one of these plus "/" and a numeric id, as insert
     * returns.
     */
    public static final Uri URI_SYS_HIST = Uri.parse( "content://" + AUTHORITY + "/" + PATH_SYS_HIST ) ;

    public static final Uri URI_CALLS = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CALLS ) ;
    public static final Uri URI_TEXTS = Uri.parse( "content://" + AUTHORITY + "/" + PATH_TEXTS ) ;
    public static final Uri URI_DATA = Uri.parse( "content://" + AUTHORITY + "/" + PATH_DATA ) ;
    public static final Uri URI_DATA_BY_DATE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_DATA_BY_DATE ) ;

    public static final Uri URI_PLAN = Uri.parse( "content://" + AUTHORITY + "/" + PATH_PLAN ) ;
    public static final Uri URI_ALERTS = Uri.parse( "content://" + AUTHORITY + "/" + PATH_ALERTS ) ;

    public static final String CONTENT_SYS_HIST_TYPE = "vnd.android.cursor.dir/sys_history" ;
    public static final String CONTENT_SYS_HIST_ITEM_TYPE = "vnd.android.cursor.item/sys_history" ;

    public static final String CONTENT_CALLS_TYPE = "vnd.android.cursor.dir/phone_calls" ;
    public static final String CONTENT_CALLS_ITEM_TYPE = "vnd.android.cursor.item/phone_calls" ;

    public static final String CONTENT_TEXTS_TYPE = "vnd.android.cursor.dir/phone_texts" ;
    public static final String CONTENT_TEXTS_ITEM_TYPE = "vnd.android.cursor.item/phone_texts" ;

    public static final String CONTENT_DATA_TYPE = "vnd.android.cursor.dir/phone_data" ;
    public static final String CONTENT_DATA_ITEM_TYPE = "vnd.android.cursor.item/phone_data" ;

    public static final String CONTENT_PLAN_TYPE = "vnd.android.cursor.dir/plan" ;
    public static final String CONTENT_PLAN_ITEM_TYPE = "vnd.android.cursor.item/plan" ;

    public static final String CONTENT_ALERTS_TYPE = "vnd.android.cursor.dir/alerts" ;
    public static final String CONTENT_ALERTS_ITEM_TYPE = "vnd.android.cursor.item/alerts" ;

    /**
     * NO_MATCH makes any unregistered URI match as -1, which reaches the default branch of each
     * switch and throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, PATH_SYS_HIST, SYS_HIST);
        // "#" matches only a run of digits, so for every item code the last path segment is
        // numeric, which is what lets the methods below concatenate it straight into SQL.
        sURIMatcher.addURI(AUTHORITY, PATH_SYS_HIST + "/#", SYS_HIST_ID);

        sURIMatcher.addURI(AUTHORITY, PATH_CALLS, CALLS);
        sURIMatcher.addURI(AUTHORITY, PATH_CALLS + "/#", CALLS_ID);

        sURIMatcher.addURI(AUTHORITY, PATH_TEXTS, TEXTS);
        sURIMatcher.addURI(AUTHORITY, PATH_TEXTS + "/#", TEXTS_ID);

        sURIMatcher.addURI(AUTHORITY, PATH_DATA, DATA);
        sURIMatcher.addURI(AUTHORITY, PATH_DATA + "/#", DATA_ID);
        // "by_date" is not digits, so it never matches the "phone_data/#" pattern and gets its own
        // code.
        sURIMatcher.addURI(AUTHORITY, PATH_DATA_BY_DATE, DATA_BY_DATE);

        sURIMatcher.addURI(AUTHORITY, PATH_PLAN, PLAN);
        sURIMatcher.addURI(AUTHORITY, PATH_PLAN + "/#", PLAN_ID);

        sURIMatcher.addURI(AUTHORITY, PATH_ALERTS, ALERTS);
        sURIMatcher.addURI(AUTHORITY, PATH_ALERTS + "/#", ALERTS_ID);
    }


    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
        // getWritableDatabase call.
        dbHelper = new DbOpenHelper( getContext() );
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Empty means not set: no key filter is appended, and the query builder adds no GROUP BY
        // clause for an empty groupBy.
        String idColumnName = ""  ;
        String table = ""  ;
        String groupBy = ""  ;

        // Item cases set the key column and fall through to their directory case for the table
        // name; the key column differs per table: "id" for the phone tables, "_id" for sys_history
        // and alerts, "scheme_id" for plan.
        switch ( sURIMatcher.match(uri) ){ // maps the URI to its code

            case DATA_BY_DATE :
                // Converts occurred_at to local time and groups on its calendar day, so each
                // result row stands for one local day; projection columns that are not aggregates
                // take their value from one row of that day's group.
                groupBy = "date(datetime(occurred_at, 'localtime'))" ;
                table = "phone_data" ;
                break;

            case DATA_ID:
                idColumnName =  "id" ;
            case DATA:
                table = "phone_data" ;
                break;

            case CALLS_ID:
                idColumnName =  "id" ;
            case CALLS:
                table = "phone_calls" ;
                break;

            case TEXTS_ID:
                idColumnName =  "id" ;
            case TEXTS:
                table = "phone_texts" ;
                break;

            case SYS_HIST_ID:
                idColumnName =  "_id" ;
            case SYS_HIST:
                table = "sys_history" ;
                break;

            case PLAN_ID:
                idColumnName =  "scheme_id" ;
            case PLAN:
                table = "plan" ;
                break;

            case ALERTS_ID:
                idColumnName =  "_id" ;
            case ALERTS:
                table = "alerts" ;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        queryBuilder.setTables( table );

        // The query builder joins this to the caller's selection with AND; for example,
        // phone_calls/42 with selection "type=?" reads only row id 42 and only if it also has that
        // type.
        if(!idColumnName.isEmpty()) queryBuilder.appendWhere(idColumnName + "=" + uri.getLastPathSegment()); // Append Where id=?


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query( db , projection, selection, args, groupBy, null, sortOrder);

        // Lets the notifyChange calls in insert, delete and update on this URI reach observers of
        // the returned cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);   // watch the URI for changes

        return cursor;
    }

    /**
     * Accepts only directory URIs, so an item URI throws; uriType is the public base used to build
     * the returned item URI, for example a new alerts row with id 12 comes back as the alerts URI
     * plus "/12".
     */
    @Override
    public Uri insert( Uri uri, ContentValues values) {

        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        String table = ""  ;
        Uri uriType = null ;

        switch ( sURIMatcher.match(uri) ){ // maps the URI to its code

            case PLAN:
                table = "plan" ;
                uriType = URI_PLAN;
                break;

            case ALERTS:
                table = "alerts" ;
                uriType = URI_ALERTS;
                break;

            case SYS_HIST:
                table = "sys_history" ;
                uriType = URI_SYS_HIST;
                break;

            case CALLS:
                table = "phone_calls" ;
                uriType = URI_CALLS;
                break;

            case TEXTS:
                table = "phone_texts" ;
                uriType = URI_TEXTS;
                break;

            case DATA:
                table = "phone_data";
                uriType = URI_DATA;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        long id = sqlDB.insert(table, null, values); //insert into DB and get the id
        // insert gives -1 when the row was refused, and then no URI is returned.
        if (id == -1) return null;

        Uri idUri = ContentUris.withAppendedId(uriType, id) ;

        // Reached only after a successful insert, so a refused row announces no change.
        getContext().getContentResolver().notifyChange(uri, null);

        return idUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {

        int rowsDeleted = 0;

        // Normalizing nulls lets the branches below call isEmpty safely; an empty selection on a
        // directory URI gives SQLiteDatabase no WHERE clause, so every row of that table is
        // deleted.
        if(selection == null) selection = "" ;
        if(args == null) args = new String[0] ;

        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        String id = uri.getLastPathSegment() ;
        String table = ""  ;
        String idColumnName = ""  ;

        // Same fall-through as in query; id holds the last path segment for every URI but is read
        // only for item codes.
        switch ( sURIMatcher.match(uri) ){ // maps the URI to its code

            case PLAN_ID:
                idColumnName =  "scheme_id" ;
            case PLAN:
                table = "plan"  ;
                break;

            case ALERTS_ID:
                idColumnName =  "_id" ;
            case ALERTS:
                table = "alerts"  ;
                break;

            case SYS_HIST_ID:
                idColumnName =  "_id" ;
            case SYS_HIST:
                table = "sys_history" ;
                break;

            case CALLS_ID:
                idColumnName =  "id" ;
            case CALLS:

                table = "phone_calls";
                break;

            case TEXTS_ID:
                idColumnName =  "id" ;
            case TEXTS:
                table = "phone_texts";
                break;

            case DATA_ID:
                idColumnName =  "id" ;
            case DATA:
                table = "phone_data";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }


        if(idColumnName.isEmpty()) { // no need to add the id col name

            rowsDeleted = sqlDB.delete( table, selection, args ) ;
        }

        else if(!idColumnName.isEmpty() && selection.isEmpty()) { // just id col name + id  (from the URI)

            // Example: phone_texts/9 with no selection deletes where "id=9"; the filter has no
            // placeholders, so args is passed as null.
            rowsDeleted = sqlDB.delete( table,  idColumnName + "=" + id, null);

        }

        else if(!idColumnName.isEmpty() && !selection.isEmpty()) { // both

            // The key filter comes first and the caller's selection follows in parentheses, so an
            // OR in it stays inside the key filter and its placeholders bind to args in order.
            rowsDeleted = sqlDB.delete( table, idColumnName + "=" + id + " and (" + selection + ")", args);
        }


        // Notifies even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    /**
     * Unlike delete, nulls are not normalized here; TextUtils.isEmpty treats null and "" alike,
     * and each item case spells out its own table and key column instead of falling through.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int rowsUpdated = 0;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        String id = uri.getLastPathSegment() ;

        switch ( sURIMatcher.match(uri) ){ // maps the URI to its code

            case PLAN_ID:
                if (TextUtils.isEmpty(selection)) {
                    // Example: plan/7 with a null selection updates where "scheme_id=7"; a
                    // selection such as "name=?" becomes "scheme_id=7 and (name=?)" with args
                    // bound in order.
                    rowsUpdated = sqlDB.update("plan", values, "scheme_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("plan", values, "scheme_id=" + id + " and (" + selection + ")", args);
                }
                break;
            case PLAN:
                // Directory URIs pass the caller's selection and args unchanged, so a null
                // selection updates every row in the table.
                rowsUpdated = sqlDB.update( "plan", values, selection, args);
                break;


            case ALERTS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("alerts", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("alerts", values, "_id=" + id + " and (" + selection + ")", args);
                }
                break;
            case ALERTS:
                rowsUpdated = sqlDB.update( "alerts", values, selection, args);
                break;

            case SYS_HIST_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("sys_history", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("sys_history", values, "_id=" + id + " and (" + selection + ")", args);
                }
                break;
            case SYS_HIST:
                rowsUpdated = sqlDB.update( "sys_history", values, selection, args);
                break;

            case CALLS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("phone_calls", values, "id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("phone_calls", values, "id=" + id + " and (" + selection + ")", args);
                }
                break;
            case CALLS:
                rowsUpdated = sqlDB.update( "phone_calls", values, selection, args);
                break;

            case TEXTS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("phone_texts", values, "id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("phone_texts", values, "id=" + id + " and (" + selection + ")", args);
                }
                break;
            case TEXTS:
                rowsUpdated = sqlDB.update( "phone_texts", values, selection, args);
                break;

            case DATA_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("phone_data", values, "id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("phone_data", values, "id=" + id + " and (" + selection + ")", args);
                }
                break;
            case DATA:
                rowsUpdated = sqlDB.update( "phone_data", values, selection, args);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }


        // Notifies on the request URI regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated ;
    }

}
