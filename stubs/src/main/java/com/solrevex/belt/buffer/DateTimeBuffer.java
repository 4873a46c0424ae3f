// Stand-in for the SolreVex Studio core: a writable buffer of instants that becomes a date-time column.
package com.solrevex.belt.buffer;

import java.time.Instant;

import com.solrevex.belt.column.DateTimeColumn;

public class DateTimeBuffer {

	private final Instant[] data;
	private final boolean subSecondPrecision;

	DateTimeBuffer(int length, boolean subSecondPrecision) {
		this.data = new Instant[length];
		this.subSecondPrecision = subSecondPrecision;
	}

	public Instant get(int index) {
		return data[index];
	}

	/** Sets an instant, null for missing; without sub-second precision the nanoseconds are dropped. */
	public void set(int index, Instant instant) {
		data[index] = instant == null || subSecondPrecision ? instant : Instant.ofEpochSecond(instant.getEpochSecond());
	}

	public void set(int index, long epochSeconds) {
		data[index] = Instant.ofEpochSecond(epochSeconds);
	}

	public void set(int index, long epochSeconds, int nanos) {
		set(index, Instant.ofEpochSecond(epochSeconds, nanos));
	}

	public int size() {
		return data.length;
	}

	public DateTimeColumn toColumn() {
		return new DateTimeColumn(data.clone());
	}
}
