// Stand-in for the SolreVex Studio core: writes a new table row by row, each column of its own type.
package com.solrevex.belt.table;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Column.TypeId;
import com.solrevex.belt.column.ColumnType;

public final class MixedRowWriter {

	private final List<String> labels;
	private final List<TypeId> types;
	private final List<List<Object>> rows = new ArrayList<>();
	private Object[] row;

	MixedRowWriter(List<String> labels, List<TypeId> types) {
		if (labels.size() != types.size()) {
			throw new IllegalArgumentException("Labels and types differ in number");
		}
		for (TypeId type : types) {
			if (ColumnType.forId(type) == null) {
				throw new IllegalArgumentException("Unsupported column type: " + type);
			}
		}
		this.labels = new ArrayList<>(labels);
		this.types = new ArrayList<>(types);
	}

	/** Starts the next row; its values are missing until set. */
	public void move() {
		row = new Object[labels.size()];
		rows.add(Arrays.asList(row));
	}

	public void set(int column, double value) {
		row[column] = Double.isNaN(value) ? null : (Object) value;
	}

	/** Sets an object value: a String (or any object, as text) for nominal and text, Instant, LocalTime or a Number. */
	public void set(int column, Object value) {
		row[column] = value;
	}

	public int width() {
		return labels.size();
	}

	public Table create() {
		int height = rows.size();
		List<Column> columns = new ArrayList<>();
		for (int c = 0; c < labels.size(); c++) {
			columns.add(column(c, height));
		}
		return new Table(labels, columns, new LinkedHashMap<>(), height);
	}

	private Column column(int c, int height) {
		switch (types.get(c)) {
			case REAL:
			case INTEGER_53_BIT:
				NumericBuffer numbers = types.get(c) == TypeId.REAL ? Buffers.realBuffer(height) : Buffers.integer53BitBuffer(height);
				for (int r = 0; r < height; r++) {
					Object v = rows.get(r).get(c);
					numbers.set(r, v == null ? Double.NaN : ((Number) v).doubleValue());
				}
				return numbers.toColumn();
			case NOMINAL:
				NominalBuffer nominal = Buffers.nominalBuffer(height);
				for (int r = 0; r < height; r++) {
					Object v = rows.get(r).get(c);
					nominal.set(r, v == null ? null : v.toString());
				}
				return nominal.toColumn();
			case DATE_TIME:
				DateTimeBuffer dates = Buffers.dateTimeBuffer(height, true);
				for (int r = 0; r < height; r++) {
					dates.set(r, (Instant) rows.get(r).get(c));
				}
				return dates.toColumn();
			case TIME:
				TimeBuffer times = Buffers.timeBuffer(height);
				for (int r = 0; r < height; r++) {
					times.set(r, (LocalTime) rows.get(r).get(c));
				}
				return times.toColumn();
			default:
				ObjectBuffer<String> texts = Buffers.textBuffer(height);
				for (int r = 0; r < height; r++) {
					Object v = rows.get(r).get(c);
					texts.set(r, v == null ? null : v.toString());
				}
				return texts.toColumn();
		}
	}
}
