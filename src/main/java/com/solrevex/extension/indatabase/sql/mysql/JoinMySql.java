/*
 * Renders joins for MySQL. An outer join gets its own template built from CTEs, and every other
 * join type falls back to the ANSI join SQL.
 */
package com.solrevex.extension.indatabase.sql.mysql;

import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.JoinAnsiSql;

import java.util.stream.Collectors;

/**
 * SQL syntax for Join step in MySQL
 *
 */
public class JoinMySql extends JoinAnsiSql {

	/**
	 * Each input becomes a CTE named by its alias, so each side's SQL appears once but is read by
	 * both halves. The second half keeps only right-side rows whose left key columns are all NULL.
	 */
	private static final String OUTER_JOIN_TEMPLATE = "WITH %s AS (%s), %s AS (%s) "
			+ "SELECT %s FROM %s LEFT JOIN %s ON %s " + "UNION ALL "
			+ "SELECT %s FROM %s RIGHT JOIN %s ON %s WHERE %s IS NULL";

	@Override
	public String toSql(DatabaseProvider provider, Join join) {

		// The same quoted aliases serve as CTE names and as table references in both SELECTs.
		String leftAlias = provider.quote("t1");
		String rightAlias = provider.quote("t2");
		// full outer join emulated as left join plus the unmatched rows of a right join
		if (join.getType() == Join.JoinType.OUTER) {
			// Each key's first element is the left-side column. With keys a and b, the joined text
			// plus the template's final IS NULL gives a IS NULL AND b IS NULL.
			return String.format(OUTER_JOIN_TEMPLATE, leftAlias, join.getLeft().toSql(provider), rightAlias,
					join.getRight().toSql(provider), join.getColumnList(provider), leftAlias, rightAlias,
					buildKeyExpression(provider, join.getKeys()), join.getColumnList(provider), leftAlias, rightAlias,
					buildKeyExpression(provider, join.getKeys()),
					join.getKeys().stream().map(c -> c.getFirst().toSql(provider))
							.collect(Collectors.joining(" IS NULL AND ")));
		} else {
			// Any join type other than OUTER uses the ANSI rendering unchanged.
			return super.toSql(provider, join);
		}

	}

}
