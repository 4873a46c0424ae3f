// Stand-in for the SolreVex Studio core: what kinds of data a learner or operator can handle.
package com.solrevex.operator;

public enum OperatorCapability {
	POLYNOMINAL_ATTRIBUTES("polynominal attributes"), BINOMINAL_ATTRIBUTES("binominal attributes"),
	NUMERICAL_ATTRIBUTES("numerical attributes"), POLYNOMINAL_LABEL("polynominal label"),
	BINOMINAL_LABEL("binominal label"), NUMERICAL_LABEL("numerical label"), ONE_CLASS_LABEL("one class label"),
	NO_LABEL("unlabeled"), UPDATABLE("updatable"), WEIGHTED_EXAMPLES("weighted examples"),
	FORMULA_PROVIDER("formula provider"), MISSING_VALUES("missing values");

	private final String description;

	OperatorCapability(String description) {
		this.description = description;
	}

	/** The capability's name as declarations write it, e.g. "numerical attributes". */
	public String getDescription() {
		return description;
	}
}
