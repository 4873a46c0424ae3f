// Stand-in for the SolreVex Studio core: a nominal mapping of at most two values (negative, positive).
package com.solrevex.example.table;

import com.solrevex.example.AttributeTypeException;

public class BinominalMapping extends PolynominalMapping {

	private static final long serialVersionUID = 1L;

	public BinominalMapping() {}

	public BinominalMapping(NominalMapping other) {
		super(other);
	}

	@Override
	protected void checkCanAdd(String value) {
		if (size() >= 2) {
			throw new AttributeTypeException("Cannot map another value '" + value
					+ "' to a binominal attribute, which holds two values already: " + getValues());
		}
	}
}
