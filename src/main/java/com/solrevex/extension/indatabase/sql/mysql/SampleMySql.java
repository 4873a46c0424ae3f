/*
 * Renders a Sample step for MySQL by wrapping the source query as subquery t1 and applying LIMIT
 * then OFFSET, with no ORDER BY.
 */
package com.solrevex.extension.indatabase.sql.mysql;

import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for Sample step in MySQL
 *
 */
public class SampleMySql implements SqlSyntax<Sample> {

	private static final String TEMPLATE = "SELECT * FROM (%s) %s LIMIT %d OFFSET %d";

	@Override
	public String toSql(DatabaseProvider provider, Sample component) {
		// The limit comes before the offset to match the template's order.
		return String.format(TEMPLATE, component.getFrom().toSql(provider), provider.quote("t1"), component.getLimit(),
				component.getOffset());
	}

}
