/*
 * Holds one job's log as received and turns it into a one-row Table whose log text is
 * Base64-decoded. getEmptyTable gives the same columns with no rows.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *	Used for JSON deserialization and reformat to {@link Table}
 */
public class LogResponse {

	/**
	 * Order must match the set indices in toTable; the id column carries jobId.
	 */
	public static List<String> columnLabels = Arrays.asList("id", "log", "truncated", "totalLines");
	public static List<Column.TypeId> columnTypes = Arrays.asList(
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.NOMINAL,
			Column.TypeId.INTEGER_53_BIT);

	private String jobId;

	private String log;

	private boolean truncated;

	private int totalLines;

	public Table toTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		writer.move();
		writer.set(0, jobId);
		// A blank log becomes a null cell; otherwise the Base64 text is decoded and read as UTF-8,
		// and malformed Base64 throws IllegalArgumentException.
		writer.set(1, StringUtils.isBlank(log) ? null : new String(Base64.getDecoder().decode(log), StandardCharsets.UTF_8));
		// Stored as the text true or false because the column is nominal.
		writer.set(2, Boolean.toString(truncated));
		writer.set(3, totalLines);
		return writer.create();
	}

	/**
	 * Builds a table with these columns and no rows.
	 */
	public static Table getEmptyTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		return writer.create();
	}

	public String getJobId() {
		return jobId;
	}

	public String getLog() {
		return log;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public int getTotalLines() {
		return totalLines;
	}
}
