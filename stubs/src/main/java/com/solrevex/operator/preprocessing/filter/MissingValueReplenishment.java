// Stand-in for the SolreVex Studio core: replaces the missing values of the selected attributes by their minimum, maximum, average, zero or a value (per attribute by the columns list, else by the default).
package com.solrevex.operator.preprocessing.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

public class MissingValueReplenishment extends AbstractFilteredDataProcessing {

	public static final String PARAMETER_DEFAULT = "default";
	public static final String PARAMETER_COLUMNS = "columns";
	public static final String PARAMETER_REPLENISHMENT_VALUE = "replenishment_value";
	public static final String[] REPLENISHMENT_NAMES = { "none", "minimum", "maximum", "average", "zero", "value" };

	public MissingValueReplenishment(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, String> methods = new HashMap<>();
		for (String[] pair : getParameterList(PARAMETER_COLUMNS)) {
			methods.put(pair[0], pair[1]);
		}
		String defaultMethod = getParameterAsString(PARAMETER_DEFAULT);
		exampleSet.recalculateAllAttributeStatistics();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			String method = methods.getOrDefault(attribute.getName(), defaultMethod);
			double replacement;
			switch (method) {
				case "minimum":
					replacement = exampleSet.getStatistics(attribute, "minimum");
					break;
				case "maximum":
					replacement = exampleSet.getStatistics(attribute, "maximum");
					break;
				case "average":
					replacement = attribute.isNominal() ? exampleSet.getStatistics(attribute, "mode")
							: exampleSet.getStatistics(attribute, "average");
					break;
				case "zero":
					replacement = 0;
					break;
				case "value":
					String value = getParameterAsString(PARAMETER_REPLENISHMENT_VALUE);
					replacement = attribute.isNominal() ? attribute.getMapping().mapString(value) : Double.parseDouble(value);
					break;
				default:
					continue;
			}
			for (Example example : exampleSet) {
				if (Double.isNaN(example.getValue(attribute))) {
					example.setValue(attribute, replacement);
				}
			}
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_DEFAULT, "How missing values are replaced.", REPLENISHMENT_NAMES, 3));
		types.add(new ParameterTypeList(PARAMETER_COLUMNS, "Another method for some attributes.",
				new ParameterTypeString("attribute", "The attribute."),
				new ParameterTypeCategory("replace_with", "The method.", REPLENISHMENT_NAMES, 3)));
		types.add(new ParameterTypeString(PARAMETER_REPLENISHMENT_VALUE, "The value of the method value.", true));
		return types;
	}
}
