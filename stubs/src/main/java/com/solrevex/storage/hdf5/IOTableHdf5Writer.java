// Stand-in for the SolreVex Studio core: writes a data table to a file; the stand-in writes plain text (a header line of the
// column labels, then one line per row, values separated by commas), not HDF5.
package com.solrevex.storage.hdf5;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;

public class IOTableHdf5Writer {

	private final IOTable table;

	public IOTableHdf5Writer(IOTable table) {
		if (table == null) {
			throw new IllegalArgumentException("table must not be null");
		}
		this.table = table;
	}

	public void write(Path path) throws IOException {
		Table t = table.getTable();
		try (BufferedWriter out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			out.write(String.join(",", t.labels()));
			for (int row = 0; row < t.height(); row++) {
				out.newLine();
				for (int c = 0; c < t.width(); c++) {
					Column column = t.column(c);
					out.write((c > 0 ? "," : "") + (column.type().category() == Column.Category.NUMERIC
							? String.valueOf(column.getNumeric(row)) : String.valueOf(column.getObject(row))));
				}
			}
		}
	}
}
