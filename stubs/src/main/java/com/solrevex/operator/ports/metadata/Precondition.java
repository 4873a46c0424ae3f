// Stand-in for the SolreVex Studio core: a check of the meta data arriving at an input port.
package com.solrevex.operator.ports.metadata;

public interface Precondition {

	/** Checks the meta data; problems are reported to the port's owner as setup errors. */
	void check(MetaData metaData);

	String getDescription();

	boolean isCompatible(MetaData input, CompatibilityLevel level);

	void assumeSatisfied();

	MetaData getExpectedMetaData();
}
