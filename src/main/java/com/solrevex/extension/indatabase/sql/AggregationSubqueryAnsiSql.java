/*
 * Renders an AggregationSubquery step as ANSI SQL that attaches aggregates computed over the whole
 * input to each input row.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.AggregationSubquery;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.stream.Collectors;

public class AggregationSubqueryAnsiSql implements SqlSyntax<AggregationSubquery> {

    /**
     * The input is named t1 once in the WITH clause and read twice; aggregates without GROUP BY
     * yield one row, which the comma join, aliased agg1, pairs with each t1 row.
     */
    private static final String TEMPLATE =
            "WITH %s AS (%s) SELECT %s FROM %s, " +
                    "  (SELECT %s " +
                    "  FROM %s) %s";

    @Override
    public String toSql(DatabaseProvider provider, AggregationSubquery agg) {
        return String.format(
                TEMPLATE,
                provider.quote("t1"),
                agg.getFrom().toSql(provider),
                agg.getColumnList(provider),
                provider.quote("t1"),
                agg
                        .getAggregations()
                        .stream()
                        .map(c -> c.toSql(provider))
                        .collect(Collectors.joining(", ")),
                provider.quote("t1"),
                provider.quote("agg1"));
    }

}
