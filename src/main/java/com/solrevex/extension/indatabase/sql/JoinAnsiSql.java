/*
 * Renders a Join step as ANSI SQL, with the left and right inputs as subqueries aliased t1 and t2,
 * joined by the step's type on its key pairs.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.tools.container.Pair;

import java.util.List;
import java.util.stream.Collectors;

public class JoinAnsiSql implements SqlSyntax<Join> {

    private static final String TEMPLATE =
            "SELECT %s FROM (%s) %s %s (%s) %s ON %s";

    @Override
    public String toSql(DatabaseProvider provider, Join join) {
        return String.format(TEMPLATE,
                join.getColumnList(provider),
                join.getLeft().toSql(provider),
                provider.quote("t1"),
                buildJoinTypeExpression(join),
                join.getRight().toSql(provider),
                provider.quote("t2"),
                buildKeyExpression(provider, join.getKeys()));
    }


    /**
     * Appends JOIN to the join type's string form, so a type printing as LEFT gives "LEFT JOIN".
     */
    protected String buildJoinTypeExpression(Join join) {
        return String.format("%s JOIN", join.getType().toString());
    }

    /**
     * Each pair renders as first = second and pairs are joined with AND; pairs (a, x) and (b, y)
     * give "a = x AND b = y".
     */
    protected String buildKeyExpression(DatabaseProvider provider, List<Pair<Column, Column>> keys) {
        return keys.stream()
                .map(e -> String.format("%s = %s", e.getFirst().toSql(provider), e.getSecond().toSql(provider)))
                .collect(Collectors.joining(" AND "));
    }

}
