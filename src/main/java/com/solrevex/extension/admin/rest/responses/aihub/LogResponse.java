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
 * Response from the AI Hub server that contains the logs of a SolreVex process
 *
 */
public class LogResponse {

	/**
	 * Labels align by index with columnTypes and with the writer positions in toTable.
	 */
	public static List<String> columnLabels = Arrays.asList("id", "log", "truncated", "totalLines");
	public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT);


	private String jobId;
	private String log; // base64 encoded string
	private boolean truncated;
	private int totalLines;

	/**
	 * Returns an empty {@link Table} to represent a missing log from AI Hub.
	 * @return empty instance
	 */
	public static Table getEmptyTable() {
		// Same schema as toTable but with zero rows, so callers get consistent columns when there
		// is no log.
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		return writer.create();
	}

	public Table toTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		// Always exactly one row per response.
		writer.move();

		writer.set(0, jobId);
		// A blank log becomes a missing value. Otherwise it is Base64-decoded and read as
		// UTF-8, for example "aGk=" gives "hi". Invalid Base64 throws
		// IllegalArgumentException.
		writer.set(1, StringUtils.isBlank(log) ? null : new String(Base64.getDecoder().decode(log), StandardCharsets.UTF_8));
		// Stored as the text "true" or "false" in a nominal column.
		writer.set(2, Boolean.toString(truncated));
		writer.set(3, totalLines);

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
