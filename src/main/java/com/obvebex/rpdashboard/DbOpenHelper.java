/*
 * Creates the provider's SQLite file with six tables from DbSchema statements. Any version change,
 * whether up or down, drops all six tables and recreates them, so stored rows are discarded.
 * resetDb does the same drop-and-recreate on demand, using whatever database handle the caller
 * passes in.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Changing this number triggers onUpgrade or onDowngrade on the next open, which wipes all
     * tables.
     */
    private static final int DATABASE_VERSION = 5;
    static final String DATABASE_NAME = "RpDashboard.db";

    DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( DbSchema.Plan.SQL_CREATE_TABLE );
        db.execSQL( DbSchema.Alerts.SQL_CREATE_TABLE );

        db.execSQL( DbSchema.SysHistory.SQL_CREATE_TABLE );
        db.execSQL( DbSchema.HistoryCalls.SQL_CREATE_TABLE );
        db.execSQL( DbSchema.HistoryTexts.SQL_CREATE_TABLE );
        db.execSQL( DbSchema.HistoryData.SQL_CREATE_TABLE );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // plan and alerts are dropped by literal table name, while the four history tables use
        // DbSchema's own delete statements.
        db.execSQL("DROP TABLE IF EXISTS plan");
        db.execSQL("DROP TABLE IF EXISTS alerts");

        db.execSQL(DbSchema.SysHistory.SQL_DELETE_TABLE);
        db.execSQL(DbSchema.HistoryCalls.SQL_DELETE_TABLE);
        db.execSQL(DbSchema.HistoryTexts.SQL_DELETE_TABLE);
        db.execSQL(DbSchema.HistoryData.SQL_DELETE_TABLE);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path, so they also drop and rebuild every table.
        onUpgrade(db, oldVersion , newVersion);
    }

    /**
     * Called with an already open database, it drops and recreates all tables without any version
     * change.
     */
    public void resetDb( SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS plan");
        db.execSQL("DROP TABLE IF EXISTS alerts");

        db.execSQL(DbSchema.SysHistory.SQL_DELETE_TABLE);
        db.execSQL(DbSchema.HistoryCalls.SQL_DELETE_TABLE);
        db.execSQL(DbSchema.HistoryTexts.SQL_DELETE_TABLE);
        db.execSQL(DbSchema.HistoryData.SQL_DELETE_TABLE);

        onCreate(db);
    }
}
