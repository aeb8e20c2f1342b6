/*
 * Maps a history table name to that table's column names so callers can use one object for call,
 * text or data history. The constructor fills only the columns the chosen table has; the rest stay
 * empty strings.
 */
package com.obvebex.rpdashboard;

public class HistoryTable extends DbSchema.History {
    String tableName = "";
    String _id = "", colId = "", colAccountId = "",
           colOrigNumber = "", colDestNumber = "", colDirection = "", colMode = "", colStatus = "", colDate = "", colCost = "", colUnits = "";
    String [][] columnList;

    /**
     * Calls get status and units but no mode, texts get mode but no units, and data gets mode and
     * units but no numbers or direction. An unrecognised name leaves every name empty and
     * columnList null.
     */
    public HistoryTable(String argTableName) {
        if(argTableName.equals(DbSchema.HistoryCalls.TABLE_NAME)) {
            tableName = DbSchema.HistoryCalls.TABLE_NAME;
            _id = _ID;
            colId = COLUMN_ID;
            colAccountId = COLUMN_ACCOUNT_ID;
            colOrigNumber = COLUMN_ORIG_NUMBER;
            colDestNumber = COLUMN_DEST_NUMBER;
            colDirection = COLUMN_DIRECTION;
            colStatus = COLUMN_STATUS;
            colDate = DbSchema.HistoryCalls.COLUMN_DATE;
            colCost = COLUMN_COST;
            colUnits = DbSchema.HistoryCalls.COLUMN_UNITS;
            columnList = DbSchema.HistoryCalls.COLUMN_LIST;
        } else if(argTableName.equals(DbSchema.HistoryTexts.TABLE_NAME)) {
            tableName = DbSchema.HistoryTexts.TABLE_NAME;
            _id = _ID;
            colId = COLUMN_ID;
            colAccountId = COLUMN_ACCOUNT_ID;
            colOrigNumber = COLUMN_ORIG_NUMBER;
            colDestNumber = COLUMN_DEST_NUMBER;
            colDirection = COLUMN_DIRECTION;
            colMode = COLUMN_MODE;
            colDate = DbSchema.HistoryTexts.COLUMN_DATE;
            colCost = COLUMN_COST;
            columnList = DbSchema.HistoryTexts.COLUMN_LIST;
        } else if(argTableName.equals(DbSchema.HistoryData.TABLE_NAME)) {
            tableName = DbSchema.HistoryData.TABLE_NAME;
            _id = _ID;
            colId = COLUMN_ID;
            colAccountId = COLUMN_ACCOUNT_ID;
            colMode = COLUMN_MODE;
            colDate = DbSchema.HistoryData.COLUMN_DATE;
            colCost = COLUMN_COST;
            colUnits = DbSchema.HistoryData.COLUMN_UNITS;
            columnList = DbSchema.HistoryData.COLUMN_LIST;
        }
    }
}
