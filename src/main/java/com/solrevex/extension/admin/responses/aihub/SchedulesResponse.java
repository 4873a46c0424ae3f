/*
 * Converts a list of schedule records into a table, one row per record, with start, end, next and
 * previous fire times plus the cron expression. The outer toTable shares one writer across
 * records, and each record appends its row through appendToWriter. JobInformation.toTable reuses
 * the same static column lists to build a one-row table for a single record. Column positions in
 * columnLabels, columnTypes and the set calls must stay aligned.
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

public class SchedulesResponse implements GenericSolreVexResponse {
	public ArrayList<JobInformation> content;

	@Override
	public Table toTable() {
		MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);

		// content must be non-null; an empty list produces a table with thirteen columns and no
		// rows.
		for (JobInformation c : content) {
			c.appendToWriter(mixedRowWriter);
		}


		return mixedRowWriter.create();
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
			MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);
			appendToWriter(mixedRowWriter);
			return mixedRowWriter.create();
		}

		/**
		 * Calls move before the set calls so this record starts a new row after any written
		 * earlier on the same writer; job must be non-null.
		 */
		public void appendToWriter(MixedRowWriter mixedRowWriter) {
			mixedRowWriter.move();
			mixedRowWriter.set(0, id);
			mixedRowWriter.set(1, ownerId);
			mixedRowWriter.set(2, job.location);
			mixedRowWriter.set(3, job.queueName);
			mixedRowWriter.set(4, job.revision);
			// Each epoch-millisecond field goes through toInstant, so a nextFireTime of 0 becomes
			// a missing cell instead of the epoch start.
			mixedRowWriter.set(5, GenericSolreVexResponse.toInstant(startAt));
			mixedRowWriter.set(6, GenericSolreVexResponse.toInstant(endAt));
			mixedRowWriter.set(7, GenericSolreVexResponse.toInstant(nextFireTime));
			mixedRowWriter.set(8, GenericSolreVexResponse.toInstant(previousFireTime));
			mixedRowWriter.set(9, cronExpression);
			mixedRowWriter.set(10, state);
			// Nominal column, so the flag is written as the text true or false.
			mixedRowWriter.set(11, Boolean.toString(reportError));
			mixedRowWriter.set(12, timezone);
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
			"endAt",
			"nextFireTime",
			"previousFireTime",
			"cronExpression",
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
			Column.TypeId.DATE_TIME,
			Column.TypeId.DATE_TIME,
			Column.TypeId.DATE_TIME,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL
	);
}
