/*
 * Turns one log record into a one-row table of job id, decoded log text, truncation flag and line
 * count, while getEmptyTable gives the same columns with no rows. Both builders read the shared
 * static label and type lists.
 */
package com.solrevex.extension.admin.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class LogResponse {
    String jobId;
    String log;
    boolean truncated;
    int totalLines;

    /**
     * Always produces exactly one row.
     */
    public Table toTable() {
        // The set indices below must match the order of columnLabels and columnTypes, so changing
        // one list means changing all three.
        MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);

        mixedRowWriter.move();
        mixedRowWriter.set(0, jobId);
        // The log arrives Base64-encoded. Malformed input throws IllegalArgumentException, and a
        // null log throws NullPointerException.
        String decoded = new String(Base64.getDecoder().decode(log), StandardCharsets.UTF_8);
        mixedRowWriter.set(1, decoded );
        // Column 2 is nominal, so the flag is stored as the text "true" or "false".
        mixedRowWriter.set(2, Boolean.toString(truncated));
        // An int always fits the 53-bit integer column.
        mixedRowWriter.set(3, totalLines);

        return mixedRowWriter.create();
    }

    /**
     * Same four columns with zero rows.
     */
    public static Table getEmptyTable() {
        MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);
        return mixedRowWriter.create();
    }

    public static List<String> columnLabels = Arrays.asList(
            "id",
            "log",
            "truncated",
            "totalLines"
    );

    /**
     * Each type applies to the label at the same index in columnLabels.
     */
    public static List<Column.TypeId> columnTypes = Arrays.asList(
            Column.TypeId.NOMINAL,
            Column.TypeId.NOMINAL,
            Column.TypeId.NOMINAL,
            Column.TypeId.INTEGER_53_BIT
    );

}
