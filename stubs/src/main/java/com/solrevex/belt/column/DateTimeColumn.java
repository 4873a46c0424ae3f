// Stand-in for the SolreVex Studio core: a column of date-time instants.
package com.solrevex.belt.column;

import java.time.Instant;

public final class DateTimeColumn extends ObjectColumn<Instant> {

	private static final long serialVersionUID = 1L;

	public DateTimeColumn(Object[] data) {
		super(ColumnType.DATETIME, data);
	}
}
