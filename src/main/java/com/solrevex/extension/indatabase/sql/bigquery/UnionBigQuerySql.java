package com.solrevex.extension.indatabase.sql.bigquery;

import com.solrevex.extension.indatabase.db.step.Union;
import com.solrevex.extension.indatabase.sql.UnionAnsiSql;

/**
 * SQL syntax for Union step in BigQuery databases
 *
 */
public class UnionBigQuerySql extends UnionAnsiSql {

	@Override
	protected String buildUnionType(Union union) {
		// BigQuery rejects a bare UNION, so the ALL or DISTINCT keyword is always written out.
		return union.isAll() ? " ALL" : " DISTINCT";
	}
}
