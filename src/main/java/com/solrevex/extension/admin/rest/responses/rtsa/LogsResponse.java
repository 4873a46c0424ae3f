/*
 * Turns a list of log names into a single-column nominal table with one row per name.
 */
package com.solrevex.extension.admin.rest.responses.rtsa;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.util.Collections;
import java.util.List;

/**
 * Response structure for the "getLogs" call
 */
public class LogsResponse {

    public static List<String> columnLabels =  Collections.singletonList("logNames");
    public static List<Column.TypeId> columnTypes = Collections.singletonList(Column.TypeId.NOMINAL);

    /**
     * Filled through setLogNames and read by toTable as it is.
     */
    private List<String> logNames;

    /**
     * Create table from the log names
     * @return Table with one row per log name
     */
    public Table toTable() {
        MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
        // Unlike LogResponse there is no empty check here. An empty list gives a table with no
        // rows, and a null list throws a NullPointerException when the loop starts.
        for(String logName : logNames) {
            writer.move();
            writer.set(0, logName);
        }
        return writer.create();
    }

    public List<String> getLogNames() {
        return logNames;
    }

    public void setLogNames(List<String> logNames) {
        this.logNames = logNames;
    }
}
