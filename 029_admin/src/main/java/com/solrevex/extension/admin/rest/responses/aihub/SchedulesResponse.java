/*
 * Turns a list of schedules into a Table of thirteen columns, one row per schedule, including four
 * time fields and the cron expression. The outer toTable drives every entry's appendToWriter on a
 * shared writer. JobInformation.toTable builds a one-row table from the same static columns. The
 * nested types mirror those in RunJobResponse but are separate classes.
 */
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
 *	Used for JSON deserialization and reformat to {@link Table}
 */
public class SchedulesResponse implements GenericSolreVexResponse {

	public ArrayList<JobInformation> content;

	/**
	 * The column labels of the {@link Table}
	 */
	public static List<String> columnLabels = Arrays.asList(
			"id",
			"ownerId",
			"location",
			"queueName",
			"revision",
			"startAt",
			"endAt",
			"nextFireTime",
			"previousFireTime",
			"cronExpression",
			"state",
			"reportError",
			"timezone");

	/**
	 * The column types of the {@link Table}
	 */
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
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL);

	@Override
	public Table toTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		// A null content throws NullPointerException; an empty list yields columns with no rows.
		for (JobInformation c : content) {
			c.appendToWriter(writer);
		}
		return writer.create();
	}

	public static class Macros {

	}

	public static class Context {

	}

	public static class Job {

		public String location;
		public String queueName;
		/**
		 * Any JSON value type may land here and is written unchanged to column 4.
		 */
		public Object revision;
		public Context context;
	}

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
			MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
			appendToWriter(writer);
			return writer.create();
		}

		/**
		 * Appends one row whose indices 0 to 12 must line up with columnLabels; job must be
		 * non-null.
		 */
		public void appendToWriter(MixedRowWriter writer) {
			writer.move();
			writer.set(0, id);
			writer.set(1, ownerId);
			writer.set(2, job.location);
			writer.set(3, job.queueName);
			writer.set(4, job.revision);
			// Each of the four times maps 0 to an empty cell; for example, previousFireTime 0
			// gives a blank cell rather than 1970-01-01T00:00Z.
			writer.set(5, GenericSolreVexResponse.toInstant(startAt));
			writer.set(6, GenericSolreVexResponse.toInstant(endAt));
			writer.set(7, GenericSolreVexResponse.toInstant(nextFireTime));
			writer.set(8, GenericSolreVexResponse.toInstant(previousFireTime));
			writer.set(9, cronExpression);
			writer.set(10, state);
			// The boolean becomes the text true or false for the nominal column.
			writer.set(11, Boolean.toString(reportError));
			writer.set(12, timezone);
		}
	}
}
