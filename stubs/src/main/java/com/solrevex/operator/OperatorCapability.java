// Stand-in for the SolreVex Studio core: what kinds of data a learner or operator can handle.
package com.solrevex.operator;

public enum OperatorCapability {
	POLYNOMINAL_ATTRIBUTES, BINOMINAL_ATTRIBUTES, NUMERICAL_ATTRIBUTES, POLYNOMINAL_LABEL, BINOMINAL_LABEL,
	NUMERICAL_LABEL, ONE_CLASS_LABEL, NO_LABEL, UPDATABLE, WEIGHTED_EXAMPLES, FORMULA_PROVIDER, MISSING_VALUES
}
