/*
 * Holds aggregation columns, output columns and a source step, plus two public naming constants.
 * Its output columns are the stored columns list, whatever provider is passed.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AggregationSubquery implements DbStep {

	public static final String SUBQUERY_ALIAS = "agg1";
	public static final String SUBQUERY_COLUMN_PREFIX = "a";

	private static final long serialVersionUID = -1823549822361069585L;

	List<Column> aggregations;
	List<Column> columns;
	DbStep from;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		// Calls the Lombok-generated no-argument getter for the columns field, so this does not
		// recurse into itself.
		return getColumns();
	}

}
