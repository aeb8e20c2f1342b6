package com.obvebex.rpdashboard;

/**
 * Maps one of three history table names to its column names. Columns a table lacks stay as empty
 * strings.
 */
public class HistoryTable extends DbSchema.History {
    String tableName = "";
    String _id = "", colId = "", colAccountId = "",
           colOrigNumber = "", colDestNumber = "", colDirection = "", colMode = "", colStatus = "", colDate = "", colCost = "", colUnits = "";
    String [][] columnList;

    /**
     * An unrecognised name leaves every column empty and columnList null. A null name throws
     * NullPointerException.
     */
    public HistoryTable(String argTableName) {
        if(argTableName.equals("phone_calls")) {
            tableName = "phone_calls";
            _id = "_id";
            colId = "id";
            colAccountId = "account_id";
            colOrigNumber = "originating_phone_number";
            colDestNumber = "destination_phone_number";
            colDirection = "direction";
            colStatus = "status";
            colDate = "start_time";
            colCost = "cost";
            colUnits = "total_time_in_ms";
            columnList = DbSchema.HistoryCalls.COLUMN_LIST;
        } else if(argTableName.equals("phone_texts")) {
            tableName = "phone_texts";
            _id = "_id";
            colId = "id";
            colAccountId = "account_id";
            colOrigNumber = "originating_phone_number";
            colDestNumber = "destination_phone_number";
            colDirection = "direction";
            colMode = "mode";
            colDate = "occurred_at";
            colCost = "cost";
            columnList = DbSchema.HistoryTexts.COLUMN_LIST;
        } else if(argTableName.equals("phone_data")) {
            tableName = "phone_data";
            _id = "_id";
            colId = "id";
            colAccountId = "account_id";
            colMode = "mode";
            colDate = "occurred_at";
            colCost = "cost";
            colUnits = "quantity_in_bytes";
            columnList = DbSchema.HistoryData.COLUMN_LIST;
        }
    }
}
