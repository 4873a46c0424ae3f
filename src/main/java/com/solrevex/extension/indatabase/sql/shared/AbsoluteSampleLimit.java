/*
 * Turns an absolute sample step into SQL that caps its source query's rows, by wrapping that query
 * as an aliased subquery and appending LIMIT.
 */
package com.solrevex.extension.indatabase.sql.shared;

import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SqlSyntax;

/**
 * Absolute sample SQL implementation for databases that support
 * <code>SELECT * FROM TABLE1 LIMIT 100</code>.
 *
 */
public class AbsoluteSampleLimit implements SqlSyntax<AbsoluteSample> {
	private static final String TEMPLATE = "SELECT * FROM (%s) %s LIMIT %d";

	@Override
	public String toSql(final DatabaseProvider databaseProvider, final AbsoluteSample step) {
		// With a limit of 100 the query ends in LIMIT 100, and the provider quotes the alias in
		// its own way.
		return String.format(TEMPLATE, step.getFrom().toSql(databaseProvider),
				databaseProvider.quote("t1"), step.getLimit());
	}
}
