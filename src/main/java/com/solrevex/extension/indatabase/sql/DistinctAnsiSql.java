/*
 * Renders a Distinct step as ANSI SQL: the input step's SQL becomes a subquery aliased t1, and
 * SELECT DISTINCT over the step's column list removes duplicate rows.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.Distinct;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

public class DistinctAnsiSql implements SqlSyntax<Distinct> {

    private static final String TEMPLATE =
            "SELECT DISTINCT %s FROM (%s) %s";


    @Override
    public String toSql(DatabaseProvider provider, Distinct distinct) {
        return String.format(
                TEMPLATE,
                distinct.getColumnList(provider),
                distinct.getFrom().toSql(provider),
                provider.quote("t1"));
    }
}
