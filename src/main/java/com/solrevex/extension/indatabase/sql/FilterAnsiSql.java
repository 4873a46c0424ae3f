/*
 * Renders a Filter step as ANSI SQL by selecting the step's column list from its input step,
 * wrapped as a subquery aliased t1, with the WHERE clause built by buildWhereExpression.
 */
package com.solrevex.extension.indatabase.sql;

import com.solrevex.extension.indatabase.db.object.Expression;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class FilterAnsiSql implements SqlSyntax<Filter> {

    private static final String TEMPLATE =
            "SELECT %s FROM (%s) %s WHERE %s";

    @Override
    public String toSql(DatabaseProvider provider, Filter filter) {
        return String.format(TEMPLATE,
                filter.getColumnList(provider),
                filter.getFrom().toSql(provider),
                provider.quote("t1"),
                buildWhereExpression(provider, filter));
    }


    /**
     * A where expression set on the step wins; otherwise each filter row goes through the
     * provider's function for its condition, given the column SQL and the provider-formatted
     * value, and the pieces are joined with AND when isAnd is true, else OR.
     */
    protected String buildWhereExpression(DatabaseProvider provider, Filter filter) {
        Expression expr = filter.getWhere();
        if (expr != null) {
            return expr.toSql(provider);
        }

        // without a where expression, combine the individual filter rows
        Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = provider.getFilterSyntax();
        return filter.getFilters().stream()
                .map(r -> filterSyntax.get(r.getCondition()).apply(r.getColumn().toSql(provider), formatFilterValue(provider, r)))
                .collect(Collectors.joining(filter.isAnd() ? " AND " : " OR "));
    }


    private String formatFilterValue(DatabaseProvider provider, Filter.FilterRow row) {
        return provider.format(row.getValue(), row.getColumn());
    }
}
