// Stand-in for the SolreVex Studio core: of each pair of numerical attributes whose correlation reaches the threshold in size, removes the later one.
package com.solrevex.operator.features.selection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.operator.visualization.dependencies.CorrelationMatrixOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

public class RemoveCorrelatedFeatures extends AbstractDataProcessing {

	public RemoveCorrelatedFeatures(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		double threshold = getParameterAsDouble("correlation");
		List<Attribute> numerical = new ArrayList<>();
		exampleSet.getAttributes().iterator().forEachRemaining(attribute -> {
			if (attribute.isNumerical()) {
				numerical.add(attribute);
			}
		});
		Set<String> removed = new HashSet<>();
		for (int i = 0; i < numerical.size(); i++) {
			if (removed.contains(numerical.get(i).getName())) {
				continue;
			}
			for (int j = i + 1; j < numerical.size(); j++) {
				if (Math.abs(correlation(exampleSet, numerical.get(i), numerical.get(j))) >= threshold) {
					removed.add(numerical.get(j).getName());
				}
			}
		}
		return copy(exampleSet, removed, example -> true);
	}

	private static double correlation(ExampleSet exampleSet, Attribute first, Attribute second) {
		double r = CorrelationMatrixOperator.correlation(exampleSet, first, second);
		return Double.isFinite(r) ? r : 0;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble("correlation", "The correlation from which an attribute is removed.", -1, 1, 0.95));
		return types;
	}
}
