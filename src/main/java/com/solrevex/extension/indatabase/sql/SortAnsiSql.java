/*
 * Renders a Sort step as ANSI SQL that keeps every column of the input step, wrapped as a subquery
 * aliased t1, and orders it by the step's sort columns.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SortAnsiSql implements SqlSyntax<Sort> {

    private static final String TEMPLATE =
            "SELECT * FROM (%s) %s " +
                    "ORDER BY %s";

    /**
     * Only ASCENDING maps to ASC; any other sort type maps to DESC.
     */
    private static final Function<Sort.SortType, String> MAP_TYPE = t -> t == Sort.SortType.ASCENDING ? "ASC" : "DESC";

    @Override
    public String toSql(DatabaseProvider provider, Sort sort) {
        return String.format(
                TEMPLATE,
                sort.getFrom().toSql(provider),
                provider.quote("t1"),
                buildOrderByExpression(provider, sort.getBy()));
    }

    /**
     * Each column renders as its SQL plus direction, comma-separated; a ascending then b
     * descending gives "a ASC, b DESC".
     */
    public static String buildOrderByExpression(DatabaseProvider provider, List<Sort.SortColumn> byCols) {
        return byCols
                .stream()
                .map(c -> String.format(
                        "%s %s", c
                                .getColumn()
                                .toSql(provider),
                        MAP_TYPE
                                .apply(c
                                        .getType())))
                .collect(Collectors.joining(", "));
    }
}
