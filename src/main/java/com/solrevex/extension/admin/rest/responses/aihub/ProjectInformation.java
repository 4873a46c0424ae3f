/*
 * Holds one project and writes it as a row in the eight-column layout defined by
 * ProjectsResponses. appendToWriter fills a row on any writer built from that layout, and toTable
 * wraps it to produce a one-row table. ProjectsResponses calls the same method once per project.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.io.IOException;
import java.util.List;

/**
 * Response from the AI Hub server that contains information about a project.
 */
public class ProjectInformation implements GenericSolreVexResponse {

	public String name;
	public String displayName;
	public String description;
	public long createdAt;
	public String cloneUrl;
	public String uid;
	public List<Permission> permissions;
	public JsonNode secret;

	/**
	 * Indices 0 to 7 follow ProjectsResponses.columnLabels, so the writer must use those columns.
	 */
	public void appendToWriter(MixedRowWriter writer) throws IOException {
		writer.move();

		writer.set(0, name);
		writer.set(1, displayName);
		writer.set(2, description);
		writer.set(3, GenericSolreVexResponse.toInstant(createdAt));
		writer.set(4, cloneUrl);
		writer.set(5, uid);
		// Permissions and secret are stored as JSON text through the shared mapper; a null value
		// writes the text "null".
		writer.set(6, RestUtility.getMapper().writeValueAsString(permissions));
		writer.set(7, RestUtility.getMapper().writeValueAsString(secret));

	}

	@Override
	public Table toTable() throws IOException {
		MixedRowWriter writer = Writers.mixedRowWriter(ProjectsResponses.columnLabels, ProjectsResponses.columnTypes, false);
		appendToWriter(writer);
		return writer.create();
	}

	/**
	 * A group permission of a {@link ProjectInformation}, naming the group and its privilege on the project.
	 */
	public static class Permission {
		public String groupName;
		public String privilege;
	}


}
