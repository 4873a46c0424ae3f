/*
 * Renders an absolute sample for MS SQL by keeping a fixed number of rows from the source query,
 * which is wrapped as subquery t1.
 */
package com.solrevex.extension.indatabase.sql.mssql;

import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for absolute sample step for MS SQL
 *
 */
public class AbsoluteSampleMSSql implements SqlSyntax<AbsoluteSample> {

	private static final String TEMPLATE = "SELECT TOP %d * FROM (%s) %s";

	@Override
	public String toSql(DatabaseProvider provider, AbsoluteSample component) {
		// The limit is the first argument because TOP comes before FROM. For example, a limit of
		// 10 gives SELECT TOP 10 * FROM (...) followed by the provider-quoted t1.
		return String.format(TEMPLATE, component.getLimit(), component.getFrom().toSql(provider), provider.quote("t1"));
	}

}
