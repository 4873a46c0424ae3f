package com.solrevex.extension.indatabase.sql.shared;

import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.sql.JoinAnsiSql;

/**
 * {@link JoinAnsiSql} SQL builder that generates a "full outer join" in the join step (for SQL
 * syntax that uses that instead of just "outer join"). Use for database providers that use
 * the "full outer join" syntax.
 *
 */
public class JoinFullOuterSql extends JoinAnsiSql {
	public JoinFullOuterSql() {
		// no op
	}

	@Override
	protected String buildJoinTypeExpression(final Join step) {
		// Only OUTER is rewritten; every other join type falls through to the ANSI builder
		// unchanged.
		if (Join.JoinType.OUTER == step.getType()) {
			return "FULL OUTER JOIN";
		}
		return super.buildJoinTypeExpression(step);
	}
}
