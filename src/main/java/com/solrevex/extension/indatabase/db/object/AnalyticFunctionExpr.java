package com.solrevex.extension.indatabase.db.object;

import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.sql.SortAnsiSql;

import java.io.Serial;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class AnalyticFunctionExpr extends Column {

    @Serial
    private static final long serialVersionUID = 7373431478765824194L;

    /**
     * The analytic function name.
     */
    private final String function;
    /**
     * List of columns that are used in partition by clause.
     */
    private final List<Column> partitionBy;
    /**
     * List of columns that are used in order by clause.
     */
    private final List<Sort.SortColumn> sortBy;

    /**
     * @return SQL statement for analytic function with partitions and sort.
     */
    @Override
    public String toSql(final DatabaseProvider provider) {
        // Neither list may be null; an empty list drops its clause but keeps the blank slot in the
        // format below.
        final var partitionByStr = partitionBy.stream()
                .map(c -> c.toSql(provider))
                .collect(Collectors.joining(", "));

        final var sortByStr = SortAnsiSql.buildOrderByExpression(provider, sortBy);

        // The function is always written with empty parentheses and the destination column follows
        // as alias, e.g. ROW_NUMBER() OVER (PARTITION BY "g" ORDER BY ...) "rn".
        return String.format("%s() OVER (%s %s) %s", function,
                partitionBy.isEmpty() ? "" : String.format("PARTITION BY %s", partitionByStr),
                sortBy.isEmpty() ? "" : String.format("ORDER BY %s", sortByStr), super.toSql(provider));
    }

}
