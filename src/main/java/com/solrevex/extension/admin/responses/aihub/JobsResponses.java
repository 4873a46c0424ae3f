/*
 * Holds one page of job records and flattens it into a table, one row per entry in content.
 * toTable opens a row writer over the static columnLabels and columnTypes lists and writes each
 * job's fields in that column order. The list positions must match the indices passed to set. Zero
 * timestamps become missing date-times, and the report flag is stored as text.
 */
package com.solrevex.extension.admin.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.responses.GenericSolreVexResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobsResponses {
    public ArrayList<Content> content;
    public boolean last;

    /**
     * One job record as received; its times are epoch milliseconds, where zero means unset.
     */
    public static class Content {
        public String id;
        public String queueName;
        public String state;
        public String ownerId;
        public String location;
        public long createdAt;
        public long dequeuedAt;
        public long startedAt;
        public long endedAt;
        public int duration;
        public int usedMemory;
        public int maxMemory;
        public boolean reportError;
    }


    public static class JobAgent {
        public String name;
        public String rmCoreVersion;
    }

    /**
     * Requires content to be non-null; an empty list yields a table with the columns but no rows.
     */
    public Table toTable() {

        MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels,  columnTypes, false);

        for (Content c : content) {
            // Advances to a fresh row before any set call, so each job lands on its own row.
            mixedRowWriter.move();
            mixedRowWriter.set(0, c.id);
            mixedRowWriter.set(1, c.queueName);
            mixedRowWriter.set(2, c.location);
            mixedRowWriter.set(3, c.state);
            mixedRowWriter.set(4, c.ownerId);
            // A createdAt of 0 is written as null, a missing date-time, rather than the 1970 epoch
            // start.
            mixedRowWriter.set(5, GenericSolreVexResponse.toInstant(c.createdAt));
            mixedRowWriter.set(6, GenericSolreVexResponse.toInstant(c.dequeuedAt));
            mixedRowWriter.set(7, GenericSolreVexResponse.toInstant(c.startedAt));
            mixedRowWriter.set(8, GenericSolreVexResponse.toInstant(c.endedAt));
            mixedRowWriter.set(9, c.duration);
            mixedRowWriter.set(10, c.usedMemory);
            mixedRowWriter.set(11, c.maxMemory);
            // Stored as the text true or false because column 12 is nominal.
            mixedRowWriter.set(12, Boolean.toString(c.reportError));
        }



       return  mixedRowWriter.create();
    }

    public static List<String> columnLabels = Arrays.asList(
            "id",
            "queueName",
            "location",
            "state",
            "ownerId",
            "createdAt",
            "dequeuedAt",
            "startedAt",
            "endedAt",
            "duration",
            "usedMemory",
            "maxMemory",
            "reportedError"
    );

    public static List<Column.TypeId> columnTypes = Arrays.asList(
            Column.TypeId.NOMINAL,
            Column.TypeId.NOMINAL,
            Column.TypeId.NOMINAL,
            Column.TypeId.NOMINAL,
            Column.TypeId.NOMINAL,
            Column.TypeId.DATE_TIME,
            Column.TypeId.DATE_TIME,
            Column.TypeId.DATE_TIME,
            Column.TypeId.DATE_TIME,
            Column.TypeId.INTEGER_53_BIT,
            Column.TypeId.INTEGER_53_BIT,
            Column.TypeId.INTEGER_53_BIT,
            Column.TypeId.NOMINAL
    );
}
