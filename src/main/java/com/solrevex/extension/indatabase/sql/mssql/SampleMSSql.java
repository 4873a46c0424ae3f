/*
 * Renders a Sample step for MS SQL as a paged query over the source, ordered by its first column.
 */
package com.solrevex.extension.indatabase.sql.mssql;

import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * SQL syntax for Sample step in MS SQL
 *
 */
public class SampleMSSql implements SqlSyntax<Sample> {

	private static final String TEMPLATE = "SELECT * FROM (%s) %s ORDER BY 1 OFFSET %d ROWS FETCH NEXT %d ROWS ONLY";

	@Override
	public String toSql(DatabaseProvider provider, Sample component) {
		// OFFSET precedes FETCH here, so the offset is passed before the limit. ORDER BY 1 is
		// present because MS SQL accepts OFFSET ... FETCH only after an ORDER BY.
		return String.format(TEMPLATE, component.getFrom().toSql(provider), provider.quote("t1"), component.getOffset(),
				component.getLimit());
	}

}
