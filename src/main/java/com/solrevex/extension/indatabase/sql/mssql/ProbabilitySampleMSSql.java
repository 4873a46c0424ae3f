/*
 * Renders a probability sample for MS SQL as a TOP ... PERCENT query over the source query, which
 * is wrapped as subquery t1.
 */
package com.solrevex.extension.indatabase.sql.mssql;

import java.util.Locale;

import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for probability sample step for MS SQL
 *
 */
public class ProbabilitySampleMSSql implements SqlSyntax<ProbabilitySample> {

	private static final String TEMPLATE = "SELECT TOP %f PERCENT * FROM (%s) %s";

	@Override
	public String toSql(DatabaseProvider provider, ProbabilitySample component) {
		// TOP ... PERCENT expects a percentage, so a probability of 0.25 becomes 25.0. Locale.ROOT
		// keeps the decimal point a period, which yields TOP 25.000000 PERCENT.
		double percentage = component.getProbability() * 100.0d;
		return String.format(Locale.ROOT, TEMPLATE, percentage, component.getFrom().toSql(provider), provider.quote("t1"));
	}

}
