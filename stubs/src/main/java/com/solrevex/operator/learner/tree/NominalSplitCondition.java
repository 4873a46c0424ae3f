// Stand-in for the SolreVex Studio core: the condition of a nominal split: the value equals one of the attribute's values.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

public class NominalSplitCondition extends AbstractSplitCondition {

	private static final long serialVersionUID = 1L;

	private final String value;

	public NominalSplitCondition(String attributeName, String value) {
		super(attributeName);
		this.value = value;
	}

	/** Compares the values as text, so sets with other mappings test alike. */
	@Override
	public boolean test(Example example) {
		Attribute attribute = getAttribute(example);
		return attribute != null && value.equals(example.getValueAsString(attribute));
	}

	@Override
	public String toString() {
		return getAttributeName() + " = " + value;
	}
}
