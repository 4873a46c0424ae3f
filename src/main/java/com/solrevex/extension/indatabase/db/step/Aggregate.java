/*
 * Holds the select list, the source step and the grouping columns of an aggregation. Its output
 * columns are exactly the select list, returned as given.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Aggregate implements DbStep {

	private static final long serialVersionUID = 286334312750314414L;

	List<Column> select;
	DbStep from;
	List<Column> groupBy;

	@Override
	public List<Column> getColumns(DatabaseProvider provider) {
		return select;
	}

}
