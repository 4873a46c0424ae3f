// Stand-in for the SolreVex Studio core: base of the split conditions on one attribute, found by name in the example's set.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

public abstract class AbstractSplitCondition implements SplitCondition {

	private static final long serialVersionUID = 1L;

	private final String attributeName;

	protected AbstractSplitCondition(String attributeName) {
		this.attributeName = attributeName;
	}

	@Override
	public String getAttributeName() {
		return attributeName;
	}

	/** The example's attribute of this name, or null. */
	protected Attribute getAttribute(Example example) {
		return example.getAttributes().get(attributeName);
	}
}
