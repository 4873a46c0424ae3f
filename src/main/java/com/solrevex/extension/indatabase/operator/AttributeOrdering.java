/*
 * Builds a projection that moves the columns named in a "|"-separated parameter to the front, in
 * the given order. Every other input column is appended after them in its input order.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Puts the named columns first, in the given order ("|"-separated), the others after them as they were.
 */
public class AttributeOrdering extends AbstractNestedOperator {

	public static final String PARAMETER_ORDER = "attribute_ordering";

	public AttributeOrdering(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		Map<String, Column> columns = NestedOperatorTools.columnsByName(getProvider(), inputs[0]);
		List<Column> ordered = new ArrayList<>();
		// Empty pieces from doubled or trailing separators are skipped, and an unknown name fails
		// through the shared column lookup, which names this parameter in the error.
		for (String name : getParameterAsString(PARAMETER_ORDER).split("\\|")) {
			if (!name.isEmpty()) {
				ordered.add(NestedOperatorTools.column(this, columns, name, PARAMETER_ORDER));
			}
		}
		// The remaining columns keep the order of the input map, and a column already placed by
		// the loop above is not added again here.
		columns.values().stream().filter(c -> !ordered.contains(c)).forEach(ordered::add);
		return Select.builder().from(inputs[0]).columns(ordered).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ORDER, "The columns to put first, separated by |.", false));
		return types;
	}
}
