/*
 * Describes ordering the rows of a previous step by a list of columns, each ascending or
 * descending. Its columns are those of the step it reads from.
 */
package com.solrevex.extension.indatabase.db.step;

import java.io.Serializable;
import java.util.List;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import lombok.Builder;
import lombok.Value;

/**
 * Orders the rows of a previous step by the given columns.
 */
@Value
@Builder
public class Sort implements DbStep {

	private static final long serialVersionUID = -1085962390226917047L;

	DbStep from;
	List<SortColumn> by;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		// Sorting neither adds nor drops columns, so the result reuses the source step's column
		// references.
		return from.getColumnRefs(provider);
	}

	public enum SortType {
		ASCENDING, DESCENDING
	}

	@Value
	public static class SortColumn implements Serializable {
		private static final long serialVersionUID = 4102750781566213566L;
		Column column;
		SortType type;
	}
}
