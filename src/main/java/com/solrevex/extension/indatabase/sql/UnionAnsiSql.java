/*
 * Renders a Union step as ANSI SQL by placing the left and right input SQL each in parentheses
 * around UNION.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.Union;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

public class UnionAnsiSql implements SqlSyntax<Union> {


    private static final String TEMPLATE = "(%s) UNION%s (%s)";


    @Override
    public String toSql(DatabaseProvider provider, Union union) {
        return String.format(
                TEMPLATE,
                union.getLeft().toSql(provider),
                buildUnionType(union),
                union.getRight().toSql(provider));
    }


    /**
     * The leading space in " ALL" separates it from UNION; the empty string leaves plain UNION,
     * which drops duplicate rows.
     */
    protected String buildUnionType(Union union) {
        return union.isAll() ? " ALL" : "";
    }

}
