// Stand-in for the SolreVex Studio core: builds a table by adding, replacing, renaming and removing columns and metadata.
package com.solrevex.belt.table;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.util.ColumnMetaData;

public final class TableBuilder {

	private final int height;
	private final Map<String, Column> columns = new LinkedHashMap<>();
	private final Map<String, List<ColumnMetaData>> metaData = new LinkedHashMap<>();

	TableBuilder(int height) {
		this.height = height;
	}

	TableBuilder(Table table) {
		this.height = table.height();
		for (int i = 0; i < table.width(); i++) {
			columns.put(table.label(i), table.column(i));
		}
		table.getMetaData().forEach((label, list) -> metaData.put(label, new ArrayList<>(list)));
	}

	private void checkNew(String label, Column column) {
		if (label == null || columns.containsKey(label)) {
			throw new IllegalArgumentException("Column label already used or null: " + label);
		}
		checkHeight(label, column);
	}

	private void checkHeight(String label, Column column) {
		if (column.size() != height) {
			throw new IllegalArgumentException("Column " + label + " has " + column.size() + " rows, the table " + height);
		}
	}

	private void checkExisting(String label) {
		if (!columns.containsKey(label)) {
			throw new IllegalArgumentException("Unknown column label: " + label);
		}
	}

	public TableBuilder add(String label, Column column) {
		checkNew(label, column);
		columns.put(label, column);
		return this;
	}

	public TableBuilder addReal(String label, IntToDoubleFunction generator) {
		return add(label, real(generator, false));
	}

	public TableBuilder addInt53Bit(String label, IntToDoubleFunction generator) {
		return add(label, real(generator, true));
	}

	public TableBuilder addNominal(String label, IntFunction<String> generator) {
		return add(label, nominal(generator, Integer.MAX_VALUE - 1));
	}

	public TableBuilder addNominal(String label, IntFunction<String> generator, int maxCategories) {
		return add(label, nominal(generator, maxCategories));
	}

	/** A boolean nominal column of at most two values; positiveValue may be null. */
	public TableBuilder addBoolean(String label, IntFunction<String> generator, String positiveValue) {
		NominalBuffer buffer = Buffers.nominalBuffer(height, 2);
		for (int i = 0; i < height; i++) {
			buffer.set(i, generator.apply(i));
		}
		return add(label, buffer.toBooleanColumn(positiveValue));
	}

	public TableBuilder addText(String label, IntFunction<String> generator) {
		ObjectBuffer<String> buffer = Buffers.textBuffer(height);
		for (int i = 0; i < height; i++) {
			buffer.set(i, generator.apply(i));
		}
		return add(label, buffer.toColumn());
	}

	public TableBuilder addDateTime(String label, IntFunction<Instant> generator) {
		DateTimeBuffer buffer = Buffers.dateTimeBuffer(height, true);
		for (int i = 0; i < height; i++) {
			buffer.set(i, generator.apply(i));
		}
		return add(label, buffer.toColumn());
	}

	public TableBuilder addTime(String label, IntFunction<LocalTime> generator) {
		TimeBuffer buffer = Buffers.timeBuffer(height);
		for (int i = 0; i < height; i++) {
			buffer.set(i, generator.apply(i));
		}
		return add(label, buffer.toColumn());
	}

	/** Replaces the column of the label, keeping its position and metadata. */
	public TableBuilder replace(String label, Column column) {
		checkExisting(label);
		checkHeight(label, column);
		columns.put(label, column);
		return this;
	}

	public TableBuilder replaceReal(String label, IntToDoubleFunction generator) {
		return replace(label, real(generator, false));
	}

	public TableBuilder replaceInt53Bit(String label, IntToDoubleFunction generator) {
		return replace(label, real(generator, true));
	}

	public TableBuilder replaceNominal(String label, IntFunction<String> generator) {
		return replace(label, nominal(generator, Integer.MAX_VALUE - 1));
	}

	public TableBuilder replaceNominal(String label, IntFunction<String> generator, int maxCategories) {
		return replace(label, nominal(generator, maxCategories));
	}

	/** Removes the column and its metadata. */
	public TableBuilder remove(String label) {
		checkExisting(label);
		columns.remove(label);
		metaData.remove(label);
		return this;
	}

	/** Renames a column in place, keeping its metadata. */
	public TableBuilder rename(String label, String newLabel) {
		checkExisting(label);
		if (!label.equals(newLabel) && columns.containsKey(newLabel)) {
			throw new IllegalArgumentException("Column label already used: " + newLabel);
		}
		Map<String, Column> renamed = new LinkedHashMap<>();
		columns.forEach((l, c) -> renamed.put(l.equals(label) ? newLabel : l, c));
		columns.clear();
		columns.putAll(renamed);
		List<ColumnMetaData> md = metaData.remove(label);
		if (md != null) {
			metaData.put(newLabel, md);
		}
		return this;
	}

	/** Adds metadata; one that is unique per column replaces metadata of its type. */
	public TableBuilder addMetaData(String label, ColumnMetaData md) {
		checkExisting(label);
		List<ColumnMetaData> list = metaData.computeIfAbsent(label, l -> new ArrayList<>());
		if (md.uniqueness() == ColumnMetaData.Uniqueness.COLUMN) {
			list.removeIf(existing -> existing.type().equals(md.type()));
		}
		if (!list.contains(md)) {
			list.add(md);
		}
		return this;
	}

	public TableBuilder addMetaData(String label, List<ColumnMetaData> mds) {
		for (ColumnMetaData md : mds) {
			addMetaData(label, md);
		}
		return this;
	}

	public TableBuilder removeMetaData(String label, ColumnMetaData md) {
		checkExisting(label);
		List<ColumnMetaData> list = metaData.get(label);
		if (list != null) {
			list.remove(md);
		}
		return this;
	}

	public TableBuilder removeMetaData(String label, Class<? extends ColumnMetaData> type) {
		checkExisting(label);
		List<ColumnMetaData> list = metaData.get(label);
		if (list != null) {
			list.removeIf(type::isInstance);
		}
		return this;
	}

	public List<ColumnMetaData> getMetaData(String label) {
		return new ArrayList<>(metaData.getOrDefault(label, new ArrayList<>()));
	}

	public Column column(String label) {
		checkExisting(label);
		return columns.get(label);
	}

	public boolean contains(String label) {
		return columns.containsKey(label);
	}

	public List<String> labels() {
		return new ArrayList<>(columns.keySet());
	}

	public int height() {
		return height;
	}

	public Table build(Context context) {
		return new Table(new ArrayList<>(columns.keySet()), new ArrayList<>(columns.values()), metaData, height);
	}

	private Column real(IntToDoubleFunction generator, boolean integer) {
		NumericBuffer buffer = integer ? Buffers.integer53BitBuffer(height, false) : Buffers.realBuffer(height, false);
		for (int i = 0; i < height; i++) {
			buffer.set(i, generator.applyAsDouble(i));
		}
		return buffer.toColumn();
	}

	private Column nominal(IntFunction<String> generator, int maxCategories) {
		NominalBuffer buffer = Buffers.nominalBuffer(height, maxCategories);
		for (int i = 0; i < height; i++) {
			buffer.set(i, generator.apply(i));
		}
		return buffer.toColumn();
	}
}
