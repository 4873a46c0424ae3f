/*
 * Sets the contract for serializable query steps. Each step reports its output columns, SQL text
 * comes from the provider, and defaults build a comma-joined SQL column list and bare references
 * from those columns.
 */
package com.solrevex.extension.indatabase.db.step;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

public interface DbStep extends Serializable {

	default String toSql(DatabaseProvider provider) {
		return provider.generateSql(this);
	}

	default String getColumnList(DatabaseProvider provider) {
		return getColumns(provider).stream()
		.map(c -> c.toSql(provider))
		.collect(Collectors.joining(", "));
	}

	/**
	 * Each reference keeps only the destination name and type of a column.
	 */
	default List<Column> getColumnRefs(DatabaseProvider provider) {
		return getColumns(provider).stream()
				.map(c -> new Column(c.getDestCol(), c.getType()))
				.collect(Collectors.toList());
	}

	List<Column> getColumns(DatabaseProvider provider);

}
