/*
 * Renders a Sample step for Impala by wrapping the source query as subquery t1, ordering by its
 * first column and then applying LIMIT and OFFSET.
 */
package com.solrevex.extension.indatabase.sql.impala;

import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for Sample step in Impala integration
 *
 */
public class SampleImpala implements SqlSyntax<Sample> {

	private static final String TEMPLATE = "SELECT * FROM (%s) %s ORDER BY 1 LIMIT %d OFFSET %d";

	@Override
	public String toSql(DatabaseProvider provider, Sample component) {
		// The limit fills the first %d and the offset fills the second, matching the
		// LIMIT-then-OFFSET order of the template.
		return String.format(TEMPLATE, component.getFrom().toSql(provider), provider.quote("t1"), component.getLimit(),
				component.getOffset());
	}

}
