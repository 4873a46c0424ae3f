/*
 * Renders a probability sample for PostgreSQL by filtering the wrapped source query on a per-row
 * random() value.
 */
package com.solrevex.extension.indatabase.sql.postgresql;

import java.util.Locale;

import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for probability sample step for PostgreSQL
 *
 */
public class ProbabilitySamplePostgreSql implements SqlSyntax<ProbabilitySample> {

	private static final String TEMPLATE = "SELECT * FROM (%s) %s WHERE random() < %f";

	@Override
	public String toSql(DatabaseProvider provider, ProbabilitySample component) {
		// random() returns a value in [0,1) for each row, so a probability of 0.3 keeps each row
		// with chance 0.3 and the row count varies between runs. Locale.ROOT prints the
		// probability as 0.300000.
		return String.format(Locale.ROOT, TEMPLATE, component.getFrom().toSql(provider), provider.quote("t1"),
				component.getProbability());
	}

}
