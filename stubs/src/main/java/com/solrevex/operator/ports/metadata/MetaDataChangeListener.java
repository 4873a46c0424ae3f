// Stand-in for the SolreVex Studio core: is told of the meta data an input port receives.
package com.solrevex.operator.ports.metadata;

public interface MetaDataChangeListener {

	void informMetaDataChanged(MetaData newMetadata);
}
