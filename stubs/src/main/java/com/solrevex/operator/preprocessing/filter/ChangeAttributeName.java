// Stand-in for the SolreVex Studio core: renames an attribute, and more by a list of old and new names.
package com.solrevex.operator.preprocessing.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

public class ChangeAttributeName extends AbstractDataProcessing {

	public static final String PARAMETER_OLD_NAME = "old_name";
	public static final String PARAMETER_NEW_NAME = "new_name";
	public static final String PARAMETER_RENAME_ATTRIBUTES = "rename_additional_attributes";

	public ChangeAttributeName(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, String> names = new LinkedHashMap<>();
		if (isParameterSet(PARAMETER_OLD_NAME)) {
			names.put(getParameterAsString(PARAMETER_OLD_NAME), getParameterAsString(PARAMETER_NEW_NAME));
		}
		for (String[] pair : getParameterList(PARAMETER_RENAME_ATTRIBUTES)) {
			names.put(pair[0], pair[1]);
		}
		for (String oldName : names.keySet()) {
			if (exampleSet.getAttributes().get(oldName) == null) {
				throw new UserError(this, "missing_attribute", oldName);
			}
		}
		return rebuild(exampleSet, Map.of(), names, Map.of(), null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_OLD_NAME, "The attribute to rename.", true));
		types.add(new ParameterTypeString(PARAMETER_NEW_NAME, "Its new name.", true));
		types.add(new ParameterTypeList(PARAMETER_RENAME_ATTRIBUTES, "More attributes to rename.",
				new ParameterTypeString("old_name", "The attribute to rename."),
				new ParameterTypeString("new_name", "Its new name.")));
		return types;
	}
}
