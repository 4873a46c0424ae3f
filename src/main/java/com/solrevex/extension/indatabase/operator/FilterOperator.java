/*
 * Builds a row filter from a list of (column, condition) rows. Each condition string is split at
 * its first space into a FilterCondition name and an optional value, and the column is resolved
 * against the input step. The rows go into a Filter step that keeps rows matching all conditions
 * when match_all is set, and any of them otherwise.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Filter.FilterCondition;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Keeps the rows that match the filter conditions, all of them or any.
 */
public class FilterOperator extends AbstractNestedOperator {

	public static final String PARAMETER_FILTERS = "filters";
	public static final String PARAMETER_MATCH_ALL = "match_all";

	/**
	 * Names of every FilterCondition constant, joined into the parameter description so the user
	 * sees the accepted words.
	 */
	private static final String[] CONDITIONS = java.util.Arrays.stream(FilterCondition.values()).map(Enum::name)
			.toArray(String[]::new);

	public FilterOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		Map<String, Column> columns = NestedOperatorTools.columnsByName(getProvider(), inputs[0]);
		List<Filter.FilterRow> rows = new ArrayList<>();
		for (String[] row : getParameterList(PARAMETER_FILTERS)) {
			// The string is trimmed, and only the first space splits it: "GT 2" gives GT and 2,
			// "GT a b" gives GT and "a b", and a bare name gives one element and so a null value.
			String[] condition = row[1].trim().split(" ", 2);
			FilterCondition type;
			try {
				// valueOf is case-sensitive and needs the exact constant name, so a lower-case gt
				// is rejected.
				type = FilterCondition.valueOf(condition[0]);
			} catch (IllegalArgumentException e) {
				throw new OperatorOrSetupError().withUserError(new UserError(this, "indb.unknown_filter_condition", condition[0]));
			}
			rows.add(new Filter.FilterRow(NestedOperatorTools.column(this, columns, row[0], PARAMETER_FILTERS), type,
					condition.length > 1 ? condition[1] : null));
		}
		// All rows are built before the step, so an unknown column or condition in any row stops
		// the build before a Filter exists.
		return Filter.builder().from(inputs[0]).filters(rows).and(getParameterAsBoolean(PARAMETER_MATCH_ALL)).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_FILTERS, "The conditions: a column, and a condition with its value after a space "
				+ "(e.g. GT 2). Conditions: " + String.join(", ", CONDITIONS) + ".",
				new ParameterTypeString("column", "The column."), new ParameterTypeString("condition", "The condition and its value.")));
		types.add(new ParameterTypeBoolean(PARAMETER_MATCH_ALL, "Keep rows matching all conditions (else any).", true, false));
		return types;
	}
}
