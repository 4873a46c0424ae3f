package com.solrevex.extension.admin.rest.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.util.Arrays;
import java.util.List;

/**
 *	Used for JSON deserialization and reformat to {@link Table}
 */
public class MetricsResponse {

	/**
	 * 1024^3 = 1,073,741,824, which still fits in an int. Dividing a double by it keeps fractions,
	 * e.g. 2,147,483,648 bytes gives 2.0 GB.
	 */
	private static int byteToGb = 1024*1024*1024;

	/**
	 * The column labels of the {@link Table}
	 */
	public static List<String> columnLabels = Arrays.asList(
			"MaxMemory",
			"UsedMemory",
			"TotalAllocatedMemory",
			"SystemCPULoad",
			"ProcessCPULoad",
			"Timestamp",
			"TotalSpace",
			"FreeSpace");

	/**
	 * The column types of the {@link Table}
	 */
	public static List<Column.TypeId> columnTypes = Arrays.asList(
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.DATE_TIME,
			Column.TypeId.REAL,
			Column.TypeId.REAL);

	/**
	 * Public fields bound by name. The declaration order matches the column order.
	 */
	public double maxMemory;

	public double usedMemory;

	public double totalAllocatedMemory;

	public double systemCpuLoad;

	public double processCpuLoad;

	public long timestamp;

	public double totalSpace;

	public double freeSpace;

	/**
	 * converts this POJO to a table entry
	 * @return the table representation.
	 */
	public Table toTable() {
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		writer.move();
		// AIHub sends metrics in bytes, convert to GB
		writer.set(0, maxMemory / byteToGb);
		writer.set(1, usedMemory / byteToGb);
		writer.set(2, totalAllocatedMemory / byteToGb);
		// CPU loads are passed through unscaled.
		writer.set(3, systemCpuLoad);
		writer.set(4, processCpuLoad);
		// A timestamp of 0 becomes a missing date.
		writer.set(5, GenericSolreVexResponse.toInstant(timestamp));
		writer.set(6, totalSpace / byteToGb);
		writer.set(7, freeSpace / byteToGb);
		return writer.create();
	}
}
