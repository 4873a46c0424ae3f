// Stand-in for the SolreVex Studio core: keeps the examples that meet all (or any) of its conditions "attribute.symbol.value"; invert_filter keeps the others.
package com.solrevex.operator.preprocessing.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.CustomFilter;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

public class ExampleFilter extends AbstractDataProcessing {

	public static final String PARAMETER_FILTERS_LIST = "filters_list";
	public static final String PARAMETER_FILTERS_LOGIC_AND = "filters_logic_and";
	public static final String PARAMETER_INVERT_FILTER = "invert_filter";

	private static final class Condition {
		Attribute attribute;
		CustomFilter.CustomFilters filter;
		String value;
	}

	public ExampleFilter(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Condition> conditions = new ArrayList<>();
		for (String[] entry : getParameterList(PARAMETER_FILTERS_LIST)) {
			String[] parts = entry[1].split("\\.", 3);
			Condition condition = new Condition();
			condition.attribute = exampleSet.getAttributes().get(parts[0]);
			if (condition.attribute == null) {
				throw new UserError(this, "missing_attribute", parts[0]);
			}
			for (CustomFilter.CustomFilters filter : CustomFilter.CustomFilters.values()) {
				if (parts.length > 1 && filter.getSymbol().equals(parts[1])) {
					condition.filter = filter;
				}
			}
			if (condition.filter == null) {
				throw new UserError(this, "invalid_filter", entry[1]);
			}
			condition.value = parts.length > 2 ? parts[2] : "";
			conditions.add(condition);
		}
		boolean and = getParameterAsBoolean(PARAMETER_FILTERS_LOGIC_AND);
		boolean invert = getParameterAsBoolean(PARAMETER_INVERT_FILTER);
		return copy(exampleSet, Set.of(), example -> invert != meets(example, conditions, and));
	}

	private static boolean meets(Example example, List<Condition> conditions, boolean and) {
		for (Condition condition : conditions) {
			boolean matches = CustomFilter.matches(example, condition.attribute, condition.filter, condition.value);
			if (matches != and) {
				return matches;
			}
		}
		return and;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_FILTERS_LIST, "The conditions.", new ParameterTypeString("filters_entry_key",
				"The condition's key."), new ParameterTypeString("filters_entry_value", "attribute.symbol.value")));
		types.add(new ParameterTypeBoolean(PARAMETER_FILTERS_LOGIC_AND, "All conditions must be met.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_INVERT_FILTER, "Keep the examples that do not meet them.", false));
		return types;
	}
}
