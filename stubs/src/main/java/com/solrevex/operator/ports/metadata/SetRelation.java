// Stand-in for the SolreVex Studio core: how a set known at design time relates to the set at run time.
package com.solrevex.operator.ports.metadata;

public enum SetRelation {
	UNKNOWN, SUPERSET, SUBSET, EQUAL;

	/** The relation of a union of two sets with these relations. */
	public SetRelation merge(SetRelation other) {
		if (this == other) {
			return this;
		}
		if (this == EQUAL) {
			return other;
		}
		if (other == EQUAL) {
			return this;
		}
		return UNKNOWN;
	}
}
