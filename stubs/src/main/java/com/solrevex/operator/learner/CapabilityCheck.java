// Stand-in for the SolreVex Studio core: checks an example set against the capabilities of an operator.
package com.solrevex.operator.learner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.UserError;

public class CapabilityCheck {

	private final CapabilityProvider provider;
	private final boolean onlyWarn;

	public CapabilityCheck(CapabilityProvider provider, boolean onlyWarn) {
		this.provider = provider;
		this.onlyWarn = onlyWarn;
	}

	/** The capabilities that the example set needs. */
	public static List<OperatorCapability> requiredCapabilities(ExampleSet exampleSet) {
		List<OperatorCapability> needed = new ArrayList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			OperatorCapability capability = !attribute.isNominal() ? OperatorCapability.NUMERICAL_ATTRIBUTES
					: attribute.getMapping().size() <= 2 ? OperatorCapability.BINOMINAL_ATTRIBUTES
							: OperatorCapability.POLYNOMINAL_ATTRIBUTES;
			if (!needed.contains(capability)) {
				needed.add(capability);
			}
		}
		Attribute label = exampleSet.getAttributes().getLabel();
		if (label == null) {
			needed.add(OperatorCapability.NO_LABEL);
		} else if (label.isNominal()) {
			int values = label.getMapping().size();
			needed.add(values == 1 ? OperatorCapability.ONE_CLASS_LABEL
					: values == 2 ? OperatorCapability.BINOMINAL_LABEL : OperatorCapability.POLYNOMINAL_LABEL);
		} else {
			needed.add(OperatorCapability.NUMERICAL_LABEL);
		}
		if (exampleSet.getAttributes().getWeight() != null) {
			needed.add(OperatorCapability.WEIGHTED_EXAMPLES);
		}
		search: for (Example example : exampleSet) {
			for (Iterator<Attribute> all = exampleSet.getAttributes().allAttributes(); all.hasNext();) {
				if (Double.isNaN(example.getValue(all.next()))) {
					needed.add(OperatorCapability.MISSING_VALUES);
					break search;
				}
			}
		}
		return needed;
	}

	/** Fails (or, when only warning, logs) for the first capability the example set needs and the operator lacks. */
	public void checkLearnerCapabilities(Operator operator, ExampleSet exampleSet) throws UserError {
		for (OperatorCapability capability : requiredCapabilities(exampleSet)) {
			if (!provider.supportsCapability(capability)) {
				if (onlyWarn) {
					operator.logWarning("The operator does not support " + capability + ".");
				} else {
					throw new UserError(operator, "capability_not_supported", operator.getName(), capability);
				}
			}
		}
	}
}
