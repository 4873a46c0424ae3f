// Stand-in for the SolreVex Studio core: the value types of expressions and the attribute types they give.
package com.solrevex.tools.expression;

import com.solrevex.tools.Ontology;

public enum ExpressionType {

	STRING(Ontology.NOMINAL), DOUBLE(Ontology.REAL), INTEGER(Ontology.INTEGER), BOOLEAN(Ontology.BINOMINAL),
	DATE(Ontology.DATE_TIME);

	private final int attributeType;

	ExpressionType(int attributeType) {
		this.attributeType = attributeType;
	}

	public int getAttributeType() {
		return attributeType;
	}
}
