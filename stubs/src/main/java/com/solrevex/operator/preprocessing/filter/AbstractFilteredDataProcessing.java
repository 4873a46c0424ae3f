// Stand-in for the SolreVex Studio core: a data processing operator over the attributes its subset selector picks.
package com.solrevex.operator.preprocessing.filter;

import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;

public abstract class AbstractFilteredDataProcessing extends AbstractDataProcessing {

	protected final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());

	public AbstractFilteredDataProcessing(OperatorDescription description) {
		super(description);
	}

	protected Set<Attribute> getSelectedAttributes(ExampleSet exampleSet) throws UserError {
		return attributeSelector.getAttributeSubset(exampleSet, false);
	}

	/** A copy in which the selected attributes that the test accepts take the type, their values converted. */
	protected ExampleSet retype(ExampleSet exampleSet, java.util.function.Predicate<Attribute> test,
			java.util.function.ToIntFunction<Attribute> type, ValueConverter converter) throws UserError {
		java.util.Map<String, Integer> types = new java.util.HashMap<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (test.test(attribute)) {
				types.put(attribute.getName(), type.applyAsInt(attribute));
			}
		}
		return rebuild(exampleSet, types, java.util.Map.of(), java.util.Map.of(), converter);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		return types;
	}
}
