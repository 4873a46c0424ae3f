/*
 * Maps a list of projects into a Table with one row per project. The creation time becomes a
 * date-time and the permissions are stored as JSON text. The outer toTable shares a single writer
 * across all entries through appendToWriter. ProjectInformation.toTable builds a one-row table
 * from the same static columns.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *	Used for JSON deserialization and reformat to {@link Table}
 */
@SuppressWarnings("unused")
public class ProjectsResponses implements GenericSolreVexResponse {

	/**
	 * The column labels of the {@link Table}
	 */
	public static List<String> columnLabels = Arrays.asList(
			"name",
			"displayName",
			"description",
			"createdAt",
			"cloneUrl",
			"uid",
			"permissions");

	/**
	 * The column types of the {@link Table}
	 */
	public static List<Column.TypeId> columnTypes = Arrays.asList(
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.DATE_TIME,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL);

	public ArrayList<ProjectInformation> content;

	@Override
	public Table toTable() throws IOException {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		// content must not be null; an empty list gives a table with columns but no rows.
		for (ProjectInformation c : content) {
			c.appendToWriter(writer);
		}
		return writer.create();
	}

	public static class ProjectInformation {
		public String name;
		public String displayName;
		public String description;
		public long createdAt;
		public String cloneUrl;
		public String uid;
		public List<Permission> permissions;

		public Table toTable() throws IOException {
			MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
			appendToWriter(writer);
			return writer.create();
		}

		/**
		 * Adds exactly one row; indices 0 to 6 follow the order of columnLabels.
		 */
		public void appendToWriter(MixedRowWriter writer) throws IOException {
			writer.move();
			writer.set(0, name);
			writer.set(1, displayName);
			writer.set(2, description);
			// A createdAt of 0 leaves the cell empty instead of writing the epoch.
			writer.set(3, GenericSolreVexResponse.toInstant(createdAt));
			writer.set(4, cloneUrl);
			writer.set(5, uid);
			// Serialized with the shared mapper, which reads fields directly, so each Permission
			// becomes an object with groupName and privilege; a null list yields the text null.
			writer.set(6, RestUtility.getMapper().writeValueAsString(permissions));
		}

	}

	public static class Permission {
		public String groupName;
		public String privilege;
	}

}
