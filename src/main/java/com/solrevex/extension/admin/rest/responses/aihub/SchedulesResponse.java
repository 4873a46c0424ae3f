package com.solrevex.extension.admin.rest.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An imperfect Java "representation" for a modal structure returned from AI Hub.
 *
 * For AI Hub obj
 *
 * [
 *     obj1,
 *     obj2,
 *     obj3,
 *     ...
 * ]
 *
 * where each obj is a {@link JobInformation}.
 */
public class SchedulesResponse implements GenericSolreVexResponse {

    // List of job information
    public ArrayList<JobInformation> content;

    /**
     * One scheduled job from AI Hub. Unlike RunJobResponse, all four times and the cron expression
     * are written, giving 13 columns.
     */
    public static class JobInformation {

        // Run id
        String id;

        // Submitting Owner
        public String ownerId;

        // Job object
        public Job job;

        // Start time of run
        public long startAt;

        // Stop time of run
        public long endAt;

        // next run time of run
        public long nextFireTime;

        // previous run time of run
        public long previousFireTime;

        // cron expression for the run
        public String cronExpression;

        // Current state
        public String state;

        // Report Errors
        public boolean reportError;

        // Timezone
        public String timezone;

        /**
         * Create a table from the information contained within,
         * with the times stored as date-time and all other
         * values stored as nominal.
         *
         * @return
         *      A table from the information contained within
         */
        public Table toTable() {
            MixedRowWriter writer = Writers.mixedRowWriter(SchedulesResponse.columnLabels, SchedulesResponse.columnTypes, false);
            appendToWriter(writer);
            return writer.create();
        }

        /**
         * Appends exactly one row. Indices 0 to 12 must match the order of columnLabels and
         * columnTypes, and job must not be null.
         */
        public void appendToWriter(MixedRowWriter writer) {
            writer.move();
            writer.set(0, id);
            writer.set(1, ownerId);
            writer.set(2, job.location);
            writer.set(3, job.queueName);
            writer.set(4, job.revision);
            // Columns 5 to 8 are the DATE_TIME columns. Each epoch value goes through toInstant,
            // so the four set calls must stay at these indices.
            writer.set(5, GenericSolreVexResponse.toInstant(startAt));
            writer.set(6, GenericSolreVexResponse.toInstant(endAt));
            writer.set(7, GenericSolreVexResponse.toInstant(nextFireTime));
            writer.set(8, GenericSolreVexResponse.toInstant(previousFireTime));
            writer.set(9, cronExpression);
            writer.set(10, state);
            // The column is nominal, so the flag is stored as the text "true" or "false".
            writer.set(11, Boolean.toString(reportError));
            writer.set(12, timezone);
        }

    }
    public static class Macros {
    }

    public static class Job {

        // Filepath to process
        public String location;

        // Engine to execute in
        public String queueName;

        // Revision of the process
        public Object revision;

        // Optional context of the job
        public Context context;

    }

    public static class Context {
    }

    /**
     * Keep this list, columnTypes and appendToWriter in the same order. All three need 13 entries.
     */
    public static List<String> columnLabels = Arrays.asList("id", "ownerId",
            "location",
            "queueName", "revision", "startAt", "endAt", "nextFireTime", "previousFireTime", "cronExpression", "state", "reportError", "timezone"
    );

    public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL,
                                                                  Column.TypeId.NOMINAL,
                                                                  Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL
    );
    /**
     * Create a table from the information contained within,
     * with one row per job.
     *
     * @return
     *      A table from the information contained within
     */
    @Override
    public Table toTable() {
        MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
        // content must not be null. An empty list yields a table with no rows.
        for (JobInformation c : content) {
            c.appendToWriter(writer);
        }
        return writer.create();
    }
}
