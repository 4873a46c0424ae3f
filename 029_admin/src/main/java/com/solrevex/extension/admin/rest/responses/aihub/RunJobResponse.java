/*
 * Turns a list of job runs into a Table with one row per job, flattening each entry's nested
 * location, queue name and revision into their own columns. toTable feeds every entry through
 * appendToWriter on one writer. JobInformation.toTable does the same for a single entry.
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
public class RunJobResponse implements GenericSolreVexResponse {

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
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL);

	@Override
	public Table toTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		// content must be non-null; an empty list yields a table with no rows.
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
		 * Typed as Object, so whatever JSON value arrives is passed unchanged to the nominal
		 * revision column.
		 */
		public Object revision;
		public Context context;
	}

	/**
	 * endAt, nextFireTime, previousFireTime and cronExpression are held here, but appendToWriter
	 * writes none of them.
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
			MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
			appendToWriter(writer);
			return writer.create();
		}

		/**
		 * job must be non-null, since three cells are read from it.
		 */
		public void appendToWriter(MixedRowWriter writer) {
			writer.move();
			writer.set(0, id);
			writer.set(1, ownerId);
			writer.set(2, job.location);
			writer.set(3, job.queueName);
			writer.set(4, job.revision);
			// Only startAt is converted; a value of 0 becomes an empty cell.
			writer.set(5, GenericSolreVexResponse.toInstant(startAt));
			writer.set(6, state);
			// Written as the text true or false for the nominal column.
			writer.set(7, Boolean.toString(reportError));
			writer.set(8, timezone);
		}
	}
}
