/*
 * Changes the ANSI join rendering so that the OUTER join type becomes FULL OUTER JOIN.
 */
package com.solrevex.extension.indatabase.sql.postgresql;

import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.sql.JoinAnsiSql;

/**
 * PostgreSql specialization of JoinAnsiSql
 */
public class JoinPostgreSql extends JoinAnsiSql {
    @Override
    protected String buildJoinTypeExpression(Join join) {
        if (Join.JoinType.OUTER == join.getType()) {
            return "FULL OUTER JOIN";
        }
        // Every other join type keeps the parent's keyword.
        return super.buildJoinTypeExpression(join);
    }
}
