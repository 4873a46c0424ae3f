/*
 * Reuses the ANSI sort SQL and inserts TOP 100 PERCENT into its first SELECT for MS SQL.
 */
package com.solrevex.extension.indatabase.sql.mssql;

import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SortAnsiSql;

/**
 * SQL Syntax for Sort step in MS SQL
 *
 */
public class SortMSSql extends SortAnsiSql {

	@Override
	public String toSql(DatabaseProvider provider, Sort component) {
		String sortQuery = super.toSql(provider, component);
		// Only the first "SELECT " is changed. TOP lets MS SQL accept an ORDER BY in places it
		// otherwise rejects, such as inside a subquery.
		return sortQuery.replaceFirst("SELECT ", "SELECT TOP 100 PERCENT ");
	}

}
