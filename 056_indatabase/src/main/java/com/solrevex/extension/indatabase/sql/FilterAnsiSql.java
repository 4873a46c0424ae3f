/*
 * Turns a Filter step into a SELECT that reads the filter's columns from its source query, wrapped
 * as a subquery aliased t1, and keeps rows matching a WHERE clause. That clause is either the
 * filter's raw where text, with brackets rewritten by ColumnExpr, or its conditions rendered
 * through the provider's per-condition syntax functions.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Serializes a Filter object to a SQL expression. Filters data from the in-database table by applying one or more
 * filter conditions.
 */
public class FilterAnsiSql implements SqlSyntax<Filter> {
    /**
     * Placeholders in order: column list, inner query, quoted subquery alias, condition
     * expression.
     */
    private static final String TEMPLATE = "SELECT %s FROM (%s) %s WHERE %s";

    @Override
    public String toSql(DatabaseProvider provider, Filter filter) {
        return String.format(TEMPLATE,
                filter.getColumnList(provider),
                filter.getFrom().toSql(provider),
                provider.quote("t1"),
                buildWhereExpression(provider, filter)
        );
    }

    protected String buildWhereExpression(DatabaseProvider provider, Filter filter) {
        // where expression has higher priority than filters
        String expr = filter.getWhere();
        if (expr != null) {
            return ColumnExpr.replaceBrackets(provider, expr);
        }
        Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = provider.getFilterSyntax();
        // Date columns get their value formatted and wrapped as a literal by the provider, while
        // other values go in through String.valueOf as they are. Two conditions with isAnd false
        // give "x OR y".
        return filter.getFilters().stream()
            .map(r -> filterSyntax.get(r.getCondition()).apply(
                r.getColumn().toSql(provider),
                DbTools.IS_DATE_TYPE.test(r.getColumn())
                    ? provider.literal(provider.formatDate(String.valueOf(r.getValue()))) : String.valueOf(r.getValue())
             ))
            .collect(Collectors.joining(filter.isAnd() ? " AND " : " OR "));
    }
}
