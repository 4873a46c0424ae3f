package com.solrevex.extension.indatabase.sql.snowflake;

import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

import java.util.Locale;

/**
 * Snowflake specific SQL for the {@link ProbabilitySample} step. Uses {@code uniform} and
 * {@code random} to decide if a record falls into the sample.
 *
 */
public class ProbabilitySampleSnowflakeSql implements SqlSyntax<ProbabilitySample> {
	/**
	 * The float cast on the lower bound makes uniform return fractions between 0 and 1 instead of
	 * only the integers 0 and 1.
	 */
	private static final String TEMPLATE = "SELECT * FROM (%s) %s WHERE uniform(0::float, 1, random(%s)) < %f";

	@Override
	public String toSql(final DatabaseProvider databaseProvider, final ProbabilitySample step) {
		// Without a seed random() is called with no argument, so the sample is not repeatable.
		return String.format(Locale.ROOT, TEMPLATE, step.getFrom().toSql(databaseProvider),
				databaseProvider.quote("t1"), step.isUseSeed() ? step.getSeed() : "",
				step.getProbability());
	}
}
