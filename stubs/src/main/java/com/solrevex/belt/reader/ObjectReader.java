// Stand-in for the SolreVex Studio core: reads the object values of a column row by row (null = missing).
package com.solrevex.belt.reader;

import com.solrevex.belt.column.Column;

public final class ObjectReader<T> {

	private final Column column;
	private final Class<T> type;
	private int position = -1;

	ObjectReader(Column column, Class<T> type) {
		if (!column.type().hasCapability(Column.Capability.OBJECT_READABLE)) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not object-readable");
		}
		if (!type.isAssignableFrom(column.type().elementType())) {
			throw new IllegalArgumentException("Element type " + column.type().elementType() + " is not a " + type);
		}
		this.column = column;
		this.type = type;
	}

	public T read() {
		return type.cast(column.getObject(++position));
	}

	public boolean hasRemaining() {
		return position < column.size() - 1;
	}

	public int remaining() {
		return column.size() - 1 - position;
	}

	public int position() {
		return position;
	}

	/** The next read returns row position + 1. */
	public void setPosition(int position) {
		this.position = position;
	}
}
