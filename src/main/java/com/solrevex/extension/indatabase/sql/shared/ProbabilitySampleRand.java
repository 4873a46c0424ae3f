package com.solrevex.extension.indatabase.sql.shared;

import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

import java.util.Locale;

/**
 * An option for the {@code ProbabilitySample} sampling step using {@code rand} to determine if a record falls into the
 * sample. Some databases do not support this method and another option is available.
 *
 */
public class ProbabilitySampleRand implements SqlSyntax<ProbabilitySample> {
	private static final String TEMPLATE = "SELECT * FROM (%s) %s WHERE rand(%s) < %f";

	@Override
	public String toSql(final DatabaseProvider databaseProvider, final ProbabilitySample step) {
		// Without a seed the argument is left empty, so the query calls rand() unseeded and the
		// sample differs between runs. %f writes six decimals, e.g. 0.25 becomes 0.250000.
		return String.format(Locale.ROOT, TEMPLATE, step.getFrom().toSql(databaseProvider),
				databaseProvider.quote("t1"), step.isUseSeed() ? step.getSeed() : "",
				step.getProbability());
	}
}
