// Stand-in for the SolreVex Studio core: a writable buffer of times of day that becomes a time column.
package com.solrevex.belt.buffer;

import java.time.LocalTime;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.ObjectColumn;

public class TimeBuffer {

	private final LocalTime[] data;

	TimeBuffer(int length) {
		this.data = new LocalTime[length];
	}

	public LocalTime get(int index) {
		return data[index];
	}

	public void set(int index, LocalTime time) {
		data[index] = time;
	}

	public void set(int index, long nanoOfDay) {
		data[index] = LocalTime.ofNanoOfDay(nanoOfDay);
	}

	public int size() {
		return data.length;
	}

	public Column toColumn() {
		return new ObjectColumn<>(ColumnType.TIME, data.clone());
	}
}
