package com.solrevex.extension.admin.rest.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Response from the AI Hub server that contains the list of projects.
 */
public class ProjectsResponses implements GenericSolreVexResponse {


	/**
	 * This schema is shared with ProjectInformation.appendToWriter, which writes by index.
	 * Reordering here requires changing it there too.
	 */
	public static List<String> columnLabels = Arrays.asList("name",
			"displayName",
			"description",
			"createdAt",
			"cloneUrl",
			"uid",
			"permissions",
			"secret");
	/**
	 * Parallel to columnLabels. Only createdAt is a date, and permissions and secret hold JSON
	 * text.
	 */
	public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.DATE_TIME,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL);

	/**
	 * The list of all project infos received from AI Hub.
	 *
	 * @see ProjectInformation
	 */
	public ArrayList<ProjectInformation> content;


	/**
	 * Maps the list of project info response object in {@link #content} list to {@link Table}.
	 *
	 * @see GenericSolreVexResponse#toTable()
	 */
	@Override
	public Table toTable() throws IOException {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);

		// One writer collects every project into a single table. A null content throws
		// NullPointerException, and an empty list gives zero rows.
		for (ProjectInformation c : content) {
			c.appendToWriter(writer);
		}

		return writer.create();
	}

}
