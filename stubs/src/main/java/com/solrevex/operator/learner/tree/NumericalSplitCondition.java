// Stand-in for the SolreVex Studio core: the condition of a numerical split: the value is at most, or above, a threshold.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

public class NumericalSplitCondition extends AbstractSplitCondition {

	private static final long serialVersionUID = 1L;

	private final boolean greater;
	private final double threshold;

	public NumericalSplitCondition(String attributeName, boolean greater, double threshold) {
		super(attributeName);
		this.greater = greater;
		this.threshold = threshold;
	}

	/** A missing value passes neither side. */
	@Override
	public boolean test(Example example) {
		Attribute attribute = getAttribute(example);
		double value = attribute == null ? Double.NaN : example.getValue(attribute);
		return !Double.isNaN(value) && (greater ? value > threshold : value <= threshold);
	}

	@Override
	public String toString() {
		return getAttributeName() + (greater ? " > " : " <= ") + threshold;
	}
}
