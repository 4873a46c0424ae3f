// Stand-in for the SolreVex Studio core: keeps the attributes its subset selector picks (with invert_selection, removes them).
package com.solrevex.operator.preprocessing.filter.attributes;

import java.util.HashSet;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.filter.AbstractFilteredDataProcessing;

public class AttributeFilter extends AbstractFilteredDataProcessing {

	public AttributeFilter(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Set<Attribute> kept = attributeSelector.getAttributeSubset(exampleSet, true);
		Set<String> removed = new HashSet<>();
		exampleSet.getAttributes().allAttributeRoles().forEachRemaining(role -> {
			if (!kept.contains(role.getAttribute())) {
				removed.add(role.getAttribute().getName());
			}
		});
		return copy(exampleSet, removed, example -> true);
	}
}
