package com.solrevex.extension.interactivity.gui.decisiontree;

/**
 * Enumeration values for decision tree types.
 */
public enum TreeType {

	/** a classical decision tree */
	DECISION_TREE,

	/** a strategy tree */
	STRATEGY_TREE

}
