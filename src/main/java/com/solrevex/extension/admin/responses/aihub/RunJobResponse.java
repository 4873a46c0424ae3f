/*
 * Converts a list of scheduled job records into a table, one row per record. The outer toTable
 * opens a writer over the shared static column lists and lets each JobInformation append its own
 * row. JobInformation.toTable does the same for a lone record, giving a one-row table with the
 * identical layout.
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

public class RunJobResponse implements GenericSolreVexResponse {
public ArrayList<JobInformation> content;

	/**
	 * content must be non-null; an empty list produces a table with nine columns and no rows.
	 */
	@Override
    public Table toTable() {
		MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);

		for (JobInformation c : content) {
			c.appendToWriter(mixedRowWriter);
		}


		return mixedRowWriter.create();
	}


	/**
	 * Of its time fields, only startAt reaches the table; the others are held but not written.
	 */
	public static class JobInformation {
		String id;
		public String ownerId;
		public Job job;
		public long startAt;
		public long endAt;
		public long nextFireTime;
		public long previousFireTime;
		public String cronExpression;
		public String state;
		public boolean reportError;
		public String timezone;

		public Table toTable() {
			MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);
			appendToWriter(mixedRowWriter);
			return mixedRowWriter.create();
		}

		/**
		 * Moves to a new row first, then fills all nine columns in columnLabels order; job must be
		 * non-null since its fields are read directly.
		 */
		public void appendToWriter(MixedRowWriter mixedRowWriter) {
			mixedRowWriter.move();
			mixedRowWriter.set(0, id);
			mixedRowWriter.set(1, ownerId);
			mixedRowWriter.set(2, job.location);
			mixedRowWriter.set(3, job.queueName);
			// revision is an untyped Object placed in a nominal column.
			mixedRowWriter.set(4, job.revision);
			mixedRowWriter.set(5, GenericSolreVexResponse.toInstant(startAt));
			mixedRowWriter.set(6, state);
			// The flag becomes the text true or false.
			mixedRowWriter.set(7, Boolean.toString(reportError));
			mixedRowWriter.set(8, timezone);
		}
	}


	public static class Job {
		public String location;
		public String queueName;
		public Object revision;
		public Context context;
	}

	public static class Context {
	}

	public static class Macros {
	}
    public static List<String> columnLabels = Arrays.asList(
    		"id",
			"ownerId",
			"location",
			"queueName",
			"revision",
			"startAt",
			"state",
			"reportError",
			"timezone"
	);

    public static List<Column.TypeId> columnTypes = Arrays.asList(
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.DATE_TIME,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL
	);
}
