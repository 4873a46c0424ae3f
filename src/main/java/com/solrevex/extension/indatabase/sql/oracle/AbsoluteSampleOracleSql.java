/*
 * Renders an absolute sample for Oracle by filtering the wrapped source query on ROWNUM.
 */
package com.solrevex.extension.indatabase.sql.oracle;

import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for absolute sample step for Oracle
 *
 */
public class AbsoluteSampleOracleSql implements SqlSyntax<AbsoluteSample> {

	private static final String TEMPLATE = "SELECT * FROM (%s) %s WHERE ROWNUM <= %d";

	@Override
	public String toSql(DatabaseProvider provider, AbsoluteSample component) {
		// ROWNUM is assigned as rows leave the subquery, so a limit of 5 keeps the first five rows
		// the source yields, in no defined order.
		return String.format(TEMPLATE, component.getFrom().toSql(provider), provider.quote("t1"), component.getLimit());
	}

}
