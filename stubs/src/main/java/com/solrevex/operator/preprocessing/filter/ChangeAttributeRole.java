// Stand-in for the SolreVex Studio core: gives an attribute a role, and more by a list of names and roles.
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

public class ChangeAttributeRole extends AbstractDataProcessing {

	public static final String PARAMETER_NAME = "attribute_name";
	public static final String PARAMETER_TARGET_ROLE = "target_role";
	public static final String PARAMETER_CHANGE_ATTRIBUTES = "set_additional_roles";

	public ChangeAttributeRole(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, String> roles = new LinkedHashMap<>();
		if (isParameterSet(PARAMETER_NAME)) {
			roles.put(getParameterAsString(PARAMETER_NAME), getParameterAsString(PARAMETER_TARGET_ROLE));
		}
		for (String[] pair : getParameterList(PARAMETER_CHANGE_ATTRIBUTES)) {
			roles.put(pair[0], pair[1]);
		}
		for (String name : roles.keySet()) {
			if (exampleSet.getAttributes().get(name) == null) {
				throw new UserError(this, "missing_attribute", name);
			}
		}
		return rebuild(exampleSet, Map.of(), Map.of(), roles, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_NAME, "The attribute whose role is set.", true));
		types.add(new ParameterTypeString(PARAMETER_TARGET_ROLE, "The role.", "regular"));
		types.add(new ParameterTypeList(PARAMETER_CHANGE_ATTRIBUTES, "More attributes and their roles.",
				new ParameterTypeString("name", "The attribute."), new ParameterTypeString("role", "The role.")));
		return types;
	}
}
