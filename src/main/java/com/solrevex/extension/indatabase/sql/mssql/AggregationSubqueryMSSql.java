/*
 * Builds MS SQL that joins each row of the source query, by comma, to a second subquery. That
 * subquery evaluates the step's aggregation expressions over the same source without any GROUP BY.
 * The step's column list is selected over both.
 */
package com.solrevex.extension.indatabase.sql.mssql;

import com.solrevex.extension.indatabase.db.step.AggregationSubquery;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

import java.util.stream.Collectors;

/**
 * SQL syntax for AggregationSubquery in MS SQL
 *
 */
public class AggregationSubqueryMSSql implements SqlSyntax<AggregationSubquery> {

	private static final String TEMPLATE = "SELECT %s FROM (%s) %s, "
			+ "  (SELECT %s " + "  FROM (%s) %s) %s";

	@Override
	public String toSql(DatabaseProvider provider, AggregationSubquery component) {
		// The source SQL is rendered once and inserted twice, so both subqueries read identical
		// text. The inner copy reuses alias t1 inside its own scope, and the whole subquery is
		// aliased agg1.
		String sourceSql = component.getFrom().toSql(provider);
		return String.format(TEMPLATE, component.getColumnList(provider), sourceSql, provider.quote("t1"),
				component.getAggregations().stream().map(c -> c.toSql(provider)).collect(Collectors.joining(", ")),
				sourceSql, provider.quote("t1"), provider.quote("agg1"));
	}

}
