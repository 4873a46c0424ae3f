/*
 * Turns one metrics sample into a one-row Table. Memory and disk sizes are divided by 1024³, so
 * byte counts become gibibytes, CPU loads pass through unchanged and the timestamp becomes an
 * instant.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.util.Arrays;
import java.util.List;

/**
 * Response from the AI Hub server that contains the system metrics information.
 *
 */
public class MetricsResponse {

	public static List<String> columnLabels = Arrays.asList("MaxMemory","UsedMemory","TotalAllocatedMemory","SystemCPULoad","ProcessCPULoad","Timestamp","TotalSpace","FreeSpace");
	public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.REAL,Column.TypeId.REAL,Column.TypeId.REAL,Column.TypeId.REAL,Column.TypeId.REAL,Column.TypeId.DATE_TIME,Column.TypeId.REAL,Column.TypeId.REAL);

	/**
	 * 1024*1024*1024 is 1073741824, which fits in an int; dividing a double field by it turns, for
	 * example, 2147483648 bytes into 2.0.
	 */
	private static int byteToGb = 1024*1024*1024; // conversion rate

	public double maxMemory;
	public double usedMemory;
	public double totalAllocatedMemory;
	public double systemCpuLoad;
	public double processCpuLoad;
	public long timestamp;
	public double totalSpace;
	public double freeSpace;

	public Table toTable() {
		// Column order follows columnLabels, so the set indices below must match it.
		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
		writer.move();

		writer.set(0, maxMemory / byteToGb);
		writer.set(1, usedMemory / byteToGb);
		writer.set(2, totalAllocatedMemory / byteToGb);
		writer.set(3, systemCpuLoad);
		writer.set(4, processCpuLoad);
		// A zero timestamp becomes a missing value.
		writer.set(5, GenericSolreVexResponse.toInstant(timestamp));
		writer.set(6, totalSpace / byteToGb);
		writer.set(7, freeSpace / byteToGb);

		return writer.create();
	}
}
