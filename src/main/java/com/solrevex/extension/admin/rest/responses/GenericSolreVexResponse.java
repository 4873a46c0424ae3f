package com.solrevex.extension.admin.rest.responses;

import com.solrevex.belt.table.Table;

import java.io.IOException;
import java.time.Instant;

/**
 * Common methods for specific response objects.
 *
 * @see Table
 */
public interface GenericSolreVexResponse {

	/**
	 * Casts a timestamp in milliseconds to {@link Instant} by returning null if zero value is
	 * provided. This can be used by subclasses to fill in {@link Table} data for a column of type
	 * {@link com.solrevex.belt.column.Column.TypeId#DATE_TIME}.
	 *
	 * @param millis
	 * 		a timestamp
	 * @return the instant or null if 0
	 */
	static Instant toInstant(long millis) {
		// Zero means unset and becomes a missing value instead of the epoch. Example: 0 gives
		// null, and 1500 gives 1.5 seconds after the epoch.
		return millis == 0 ? null : Instant.ofEpochMilli(millis);
	}

	/**
	 * Transforms the current object into a {@link Table}.
	 *
	 * @return a {@link Table}, never {@code null}
	 */
	Table toTable() throws IOException;

}
