/*
 * Builds an ORDER BY step from a list of (column, direction) rows. Each column is resolved against
 * the input step and paired with a direction, and the pairs are handed to the Sort step in list
 * order. An unknown column stops the build with an error naming the sort parameter.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Orders the rows by the listed columns.
 */
public class SortOperator extends AbstractNestedOperator {

	public static final String PARAMETER_SORT_BY = "sort_by";
	/**
	 * Index 1 must stay the descending entry because buildDbStep compares against DIRECTIONS[1];
	 * index 0 is the category's default.
	 */
	private static final String[] DIRECTIONS = { "ascending", "descending" };

	public SortOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		Map<String, Column> columns = NestedOperatorTools.columnsByName(getProvider(), inputs[0]);
		List<Sort.SortColumn> by = new ArrayList<>();
		// Only the exact string descending selects DESCENDING; any other value sorts ascending.
		for (String[] row : getParameterList(PARAMETER_SORT_BY)) {
			by.add(new Sort.SortColumn(NestedOperatorTools.column(this, columns, row[0], PARAMETER_SORT_BY),
					DIRECTIONS[1].equals(row[1]) ? Sort.SortType.DESCENDING : Sort.SortType.ASCENDING));
		}
		return Sort.builder().from(inputs[0]).by(by).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_SORT_BY, "The columns to order by, with their direction.",
				new ParameterTypeString("column", "The column."),
				new ParameterTypeCategory("direction", "The direction.", DIRECTIONS, 0)));
		return types;
	}
}
