/*
 * Builds an in-database GROUP BY step. The group-by columns come from one "|"-separated string and
 * are looked up in the input step's columns. Each aggregation row (column, function) is checked
 * against the provider's aggregation functions and turned into an SQL expression column. The
 * output selects the group-by columns first, then the aggregates in list order, and groups by the
 * same columns. An unknown column or function stops the build with an OperatorOrSetupError.
 */
package com.solrevex.extension.indatabase.operator;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.step.Aggregate;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Groups the rows by the group-by columns ("|"-separated) and computes the listed aggregation functions of the
 * dialect (column, function) per group, each into a column named <i>function(column)</i>.
 */
public class AggregateOperator extends AbstractNestedOperator {

	public static final String PARAMETER_GROUP_BY = "group_by_attributes";
	public static final String PARAMETER_AGGREGATIONS = "aggregation_attributes";
	/**
	 * Suffix that marks the distinct form of a function; it is cut off, and DISTINCT is put inside
	 * the parentheses instead.
	 */
	private static final String DISTINCT = "(DISTINCT)";

	public AggregateOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		DatabaseProvider provider = getProvider();
		Map<String, Column> columns = NestedOperatorTools.columnsByName(provider, inputs[0]);
		List<Column> groupBy = new ArrayList<>();
		String groupNames = getParameterAsString(PARAMETER_GROUP_BY);
		// A null parameter gives no group-by columns. Empty pieces are skipped, so "a||b" or
		// "a|b|" both group by a and b.
		for (String name : groupNames == null ? new String[0] : groupNames.split("\\|")) {
			if (!name.isEmpty()) {
				groupBy.add(NestedOperatorTools.column(this, columns, name, PARAMETER_GROUP_BY));
			}
		}
		// The select list starts as a copy of the group-by columns so they come first in the
		// output, while groupBy stays unchanged for the GROUP BY clause.
		List<Column> select = new ArrayList<>(groupBy);
		for (String[] row : getParameterList(PARAMETER_AGGREGATIONS)) {
			Column column = NestedOperatorTools.column(this, columns, row[0], PARAMETER_AGGREGATIONS);
			String function = row[1];
			// The function must be a key of the provider's map exactly as written, including any
			// (DISTINCT) suffix.
			if (!provider.getAggregationFunctions().containsKey(function)) {
				throw new OperatorOrSetupError().withUserError(new UserError(this, "indb.unknown_aggregation", function, provider.getId()));
			}
			// For function "COUNT(DISTINCT)" on column x, the prefix "COUNT" is kept and the SQL
			// becomes COUNT(DISTINCT x), with x rendered by the provider; "SUM" gives SUM(x).
			String sql = function.endsWith(DISTINCT)
					? String.format("%s(DISTINCT %s)", function.substring(0, function.length() - DISTINCT.length()), column.toSql(provider))
					: String.format("%s(%s)", function, column.toSql(provider));
			// The result type is chosen by name prefix: a function starting with COUNT is BIGINT,
			// one starting with M keeps the column's type, and any other is DOUBLE.
			int type = function.startsWith("COUNT") ? Types.BIGINT : function.startsWith("M") ? column.getType() : Types.DOUBLE;
			// The output name is the lower-cased function followed by the column's destination
			// name, so SUM on price gives sum(price) and COUNT(DISTINCT) gives
			// count(distinct)(price).
			select.add(new ColumnExpr(sql, function.toLowerCase() + "(" + column.getDestCol() + ")", type));
		}
		return Aggregate.builder().from(inputs[0]).select(select).groupBy(groupBy).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_GROUP_BY, "The columns to group by, separated by |.", true));
		types.add(new ParameterTypeList(PARAMETER_AGGREGATIONS, "The columns to aggregate, with the dialect's function (e.g. SUM).",
				new ParameterTypeString("aggregation_attribute", "The column."),
				new ParameterTypeString("aggregation_function", "The function.")));
		return types;
	}
}
