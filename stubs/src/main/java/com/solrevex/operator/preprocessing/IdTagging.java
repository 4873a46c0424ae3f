// Stand-in for the SolreVex Studio core: adds the integer attribute id with the role id, numbering the examples from offset + 1.
package com.solrevex.operator.preprocessing;

import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

public class IdTagging extends AbstractDataProcessing {

	public static final String PARAMETER_OFFSET = "offset";

	public IdTagging(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		ExampleSet result = rebuild(exampleSet, Map.of(), Map.of(), Map.of(), null);
		Attribute id = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		result.getExampleTable().addAttribute(id);
		result.getAttributes().setSpecialAttribute(id, "id");
		int next = getParameterAsInt(PARAMETER_OFFSET) + 1;
		for (Example example : result) {
			example.setValue(id, next++);
		}
		return result;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_OFFSET, "The number before the first id.", Integer.MIN_VALUE, Integer.MAX_VALUE, 0));
		return types;
	}
}
