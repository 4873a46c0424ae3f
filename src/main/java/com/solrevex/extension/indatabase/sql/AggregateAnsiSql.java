/*
 * Renders an Aggregate step as ANSI SQL by wrapping the SQL of its input step in a subquery
 * aliased t1, selecting the step's column list from it and, only when group-by columns exist,
 * appending a GROUP BY clause.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.Aggregate;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.stream.Collectors;

public class AggregateAnsiSql implements SqlSyntax<Aggregate> {

    private static final String TEMPLATE =
            "SELECT %s FROM (%s) %s";
    /**
     * Appended after the FROM part; group-by columns rendering as a and b yield " GROUP BY a, b",
     * and an empty group-by list adds nothing.
     */
    private static final String TEMPLATE_GROUP_BY =
            " GROUP BY %s";

    @Override
    public String toSql(DatabaseProvider provider, Aggregate aggregate) {
        return String.format(
                TEMPLATE,
                aggregate.getColumnList(provider),
                aggregate.getFrom().toSql(provider),
                provider.quote("t1")

        ) + (aggregate.getGroupBy().isEmpty() ?
                "" :
                String.format(
                        TEMPLATE_GROUP_BY,
                        aggregate
                                .getGroupBy()
                                .stream()
                                .map(c -> c.toSql(provider))
                                .collect(Collectors.joining(", ")))
        );
    }

}
