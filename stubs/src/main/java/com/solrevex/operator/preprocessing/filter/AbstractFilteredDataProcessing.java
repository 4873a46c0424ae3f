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

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		return types;
	}
}
