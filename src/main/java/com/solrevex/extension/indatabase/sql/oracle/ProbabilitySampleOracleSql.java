/*
 * Renders a probability sample for Oracle. Each source row gets a dbms_random.value column, rows
 * whose value is below the probability are kept, and only the step's columns are projected so the
 * random column is dropped.
 */
package com.solrevex.extension.indatabase.sql.oracle;

import java.util.Locale;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for probability sample step for Oracle
 *
 */
public class ProbabilitySampleOracleSql implements SqlSyntax<ProbabilitySample> {

	private static final String TEMPLATE = "SELECT %s FROM ( " + "SELECT *" + "FROM ( SELECT %s, dbms_random.value %s "
			+ "FROM (%s) %s)" + "WHERE %s < %f" + ")";

	@Override
	public String toSql(DatabaseProvider provider, ProbabilitySample component) {
		// The random column's name comes from DbTools.newUniqueAlias, given the step's columns and
		// the base name randomvalue. It is quoted because it serves both as an alias and in the
		// filter.
		String tmpColumnName = provider
				.quote(DbTools.newUniqueAlias(component.getColumns(provider), "randomvalue"));
		String columnList = component.getColumnList(provider);
		// The column list is passed twice, once for the outer and once for the inner projection.
		// With a probability of 0.1, rows whose random value in [0,1) is below 0.100000 are kept.
		return String.format(Locale.ROOT, TEMPLATE, columnList, columnList, tmpColumnName, component.getFrom().toSql(provider),
				provider.quote("t1"), tmpColumnName, component.getProbability());
	}

}
