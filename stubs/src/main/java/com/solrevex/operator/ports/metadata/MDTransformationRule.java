// Stand-in for the SolreVex Studio core: a rule that derives output meta data from input meta data.
package com.solrevex.operator.ports.metadata;

public interface MDTransformationRule {

	void transformMD();
}
