// Stand-in for the SolreVex Studio core: a writable buffer of objects (e.g. text) that becomes an object column.
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.ObjectColumn;

public class ObjectBuffer<T> {

	private final ColumnType<T> type;
	private final Object[] data;

	ObjectBuffer(ColumnType<T> type, int length) {
		this.type = type;
		this.data = new Object[length];
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (T) data[index];
	}

	public void set(int index, T value) {
		data[index] = value;
	}

	public int size() {
		return data.length;
	}

	public Column toColumn() {
		return new ObjectColumn<>(type, data.clone());
	}
}
