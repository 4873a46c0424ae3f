/*
 * Holds one page of job executions as a content list and a last flag, and turns it into a Table.
 * toTable writes one row per Content entry into thirteen columns whose labels and types come from
 * two parallel static lists, so the set indices must keep that order.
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
 * Response from the AI Hub server that contains the list of job executions.
 */
public class JobsResponses {

	/**
	 * Label i pairs with type i in columnTypes; adding a column means adding to both lists and to
	 * toTable.
	 */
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
			"reportedError");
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
			Column.TypeId.NOMINAL);

	/**
	 * Must be non-null before toTable, which iterates it directly; an empty list gives a table
	 * with no rows.
	 */
	public ArrayList<Content> content;
	/**
	 * Not read by toTable.
	 */
	public boolean last;

	/**
	 * Maps the list of job response object in {@link #content} list to {@link Table}.
	 *
	 * @see com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse#toTable()
	 */
	public Table toTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		for (Content c : content) {
			// Starts a new row; the set calls below fill it.
			writer.move();

			writer.set(0, c.id);
			writer.set(1, c.queueName);
			writer.set(2, c.location);
			writer.set(3, c.state);
			writer.set(4, c.ownerId);
			writer.set(5, GenericSolreVexResponse.toInstant(c.createdAt));
			writer.set(6, GenericSolreVexResponse.toInstant(c.dequeuedAt));
			writer.set(7, GenericSolreVexResponse.toInstant(c.startedAt));
			// A job that has not ended has endedAt 0 and gets a missing end time, because zero
			// maps to null.
			writer.set(8, GenericSolreVexResponse.toInstant(c.endedAt));
			writer.set(9, c.duration);
			writer.set(10, c.usedMemory);
			writer.set(11, c.maxMemory);
			// The boolean goes into a nominal column as the text "true" or "false".
			writer.set(12, Boolean.toString(c.reportError));
		}

		return writer.create();
	}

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
}
