/*
 * Renders a Select step as ANSI SQL, picking the step's column list from either a direct source or
 * the previous step.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

public class SelectAnsiSql implements SqlSyntax<Select> {

    private static final String TEMPLATE =
            "SELECT %s FROM %s";

    @Override
    public String toSql(DatabaseProvider provider, Select select) {
        return String.format(TEMPLATE,
                select.getColumnList(provider),
                buildFromClause(provider, select));
    }


    /**
     * A non-null source is inserted bare, with no parentheses or alias; only when it is null is
     * the previous step wrapped as a subquery aliased t1.
     */
    private static String buildFromClause(DatabaseProvider provider, Select select) {
        if (select.getSource() != null) {
            return select.getSource().toSql(provider);
        }
        // otherwise use the previous step as an aliased subquery
        return String.format("(%s) %s",
                select.getFrom().toSql(provider),
                provider.quote("t1"));
    }

}
