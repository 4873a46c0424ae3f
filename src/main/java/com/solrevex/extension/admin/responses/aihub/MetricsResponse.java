/*
 * Turns one snapshot of memory, CPU and disk figures into a single-row table. Byte amounts are
 * divided by 1024³ so they read as gigabytes, and CPU loads are kept as given.
 */
package com.solrevex.extension.admin.responses.aihub;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.responses.GenericSolreVexResponse;

import java.util.Arrays;
import java.util.List;

public class MetricsResponse{
	/**
	 * 1024*1024*1024 = 1073741824, which is still within int range; dividing a double by it keeps
	 * the fractional part.
	 */
	private static int byteToGb = 1024*1024*1024;

	public double maxMemory;
	public double usedMemory;
	public double totalAllocatedMemory;
	public double systemCpuLoad;
	public double processCpuLoad;
	public long timestamp;
	public double totalSpace;
	public double freeSpace;

	public Table toTable() {
		MixedRowWriter mixedRowWriter = Writers.mixedRowWriter(columnLabels, columnTypes, false);

		mixedRowWriter.move();
		// For example, 3221225472 bytes gives 3.0.
		mixedRowWriter.set(0, maxMemory / byteToGb);
		mixedRowWriter.set(1, usedMemory / byteToGb);
		mixedRowWriter.set(2, totalAllocatedMemory / byteToGb);
		mixedRowWriter.set(3, systemCpuLoad);
		mixedRowWriter.set(4, processCpuLoad);
		// A timestamp of 0 yields null, leaving the cell missing.
		mixedRowWriter.set(5, GenericSolreVexResponse.toInstant(timestamp));
		mixedRowWriter.set(6, totalSpace / byteToGb);
		mixedRowWriter.set(7, freeSpace / byteToGb);

		return mixedRowWriter.create();
	}

	/**
	 * Positions must match the set indices in toTable and the types in columnTypes.
	 */
	public static List<String> columnLabels = Arrays.asList(
			"MaxMemory",
			"UsedMemory",
			"TotalAllocatedMemory",
			"SystemCPULoad",
			"ProcessCPULoad",
			"Timestamp",
			"TotalSpace",
			"FreeSpace"
	);

	public static List<Column.TypeId> columnTypes = Arrays.asList(
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.REAL,
			Column.TypeId.DATE_TIME,
			Column.TypeId.REAL,
			Column.TypeId.REAL
	);
}
