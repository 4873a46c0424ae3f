/*
 * Shared contract for responses that convert to a Table, plus epoch-millisecond to Instant
 * conversion.
 */
package com.solrevex.extension.admin.rest.responses;

import com.solrevex.belt.table.Table;

import java.io.IOException;
import java.time.Instant;

/**
 * Generic methods for REST responses
 */
public interface GenericSolreVexResponse {


	/**
	 * Zero maps to null, so an unset timestamp becomes an empty cell.
	 */
	static Instant toInstant(long millisecondsSinceEpoch) {
		return millisecondsSinceEpoch == 0 ? null : Instant.ofEpochMilli(millisecondsSinceEpoch);
	}

	Table toTable() throws IOException;
}
