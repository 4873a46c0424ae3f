/*
 * Turns a list of log lines into a single-column nominal table with one row per line.
 */
package com.solrevex.extension.admin.rest.responses.rtsa;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Log, returned by getLog call
 */
public class LogResponse {

    public static List<String> columnLabels =  Collections.singletonList("log");
    public static List<Column.TypeId> columnTypes = Collections.singletonList(Column.TypeId.NOMINAL);

    private List<String> log;

    /**
     * Create table from the log lines
     * @return Table with one row per log line
     */
    public Table toTable() {
        MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);

        // isNotEmpty treats null and empty alike, so either case yields exactly one row holding a
        // missing value rather than a table with no rows.
        if(CollectionUtils.isNotEmpty(log)) {
            for (String line : log) {
                writer.move();
                writer.set(0, line);
            }
        } else {
            writer.move();
            // The cast selects the String overload of set for the null value.
            writer.set(0, (String) null);
        }
        return writer.create();
    }

    public List<String> getLog() {
        return log;
    }

    public void setLog(List<String> log) {
        this.log = log;
    }
}
