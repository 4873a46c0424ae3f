// Stand-in for the SolreVex Studio core: an immutable column of a belt table.
package com.solrevex.belt.column;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import com.solrevex.belt.util.Order;

public abstract class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum TypeId {
		INTEGER_53_BIT, REAL, NOMINAL, TEXT, TEXT_SET, TEXT_LIST, DATE_TIME, TIME, REAL_ARRAY
	}

	public enum Category {
		NUMERIC, CATEGORICAL, OBJECT
	}

	public enum Capability {
		NUMERIC_READABLE, OBJECT_READABLE, SORTABLE
	}

	public abstract int size();

	public abstract ColumnType<?> type();

	public Dictionary getDictionary() {
		throw new UnsupportedOperationException("Column of type " + type() + " has no dictionary");
	}

	/** Numeric value of a row: NaN when missing; the category index for categorical columns. */
	public abstract double getNumeric(int row);

	/** Object value of a row, null when missing. */
	public abstract Object getObject(int row);

	/** A column holding the given rows of this one, in the given order. */
	public abstract Column rows(int[] rows, boolean preferView);

	/** The row indices in sorted order; missing values come last. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int[] sort(Order order) {
		if (!type().hasCapability(Capability.SORTABLE)) {
			throw new UnsupportedOperationException("Column of type " + type() + " is not sortable");
		}
		Integer[] idx = new Integer[size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = i;
		}
		Comparator<Integer> cmp;
		if (type().category() == Category.NUMERIC) {
			Comparator<Integer> c = (a, b) -> Double.compare(getNumeric(a), getNumeric(b));
			Comparator<Integer> ordered = order == Order.DESCENDING ? c.reversed() : c;
			cmp = (a, b) -> {
				boolean ma = Double.isNaN(getNumeric(a));
				boolean mb = Double.isNaN(getNumeric(b));
				return ma || mb ? Boolean.compare(ma, mb) : ordered.compare(a, b);
			};
		} else {
			Comparator<Object> base = (Comparator) type().comparator();
			Comparator<Object> values = order == Order.DESCENDING ? base.reversed() : base;
			cmp = (a, b) -> Comparator.nullsLast(values).compare(getObject(a), getObject(b));
		}
		Arrays.sort(idx, cmp);
		return Arrays.stream(idx).mapToInt(Integer::intValue).toArray();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(type().toString()).append(" Column (").append(size()).append(")\n(");
		for (int i = 0; i < Math.min(size(), 8); i++) {
			b.append(i > 0 ? ", " : "").append(type().category() == Category.NUMERIC ? getNumeric(i) : getObject(i));
		}
		return b.append(size() > 8 ? ", ...)" : ")").toString();
	}
}
