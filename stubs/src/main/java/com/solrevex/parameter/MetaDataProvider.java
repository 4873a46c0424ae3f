// Stand-in for the SolreVex Studio core: gives the meta data that attribute parameters choose from.
package com.solrevex.parameter;

import com.solrevex.operator.ports.metadata.MetaData;

public interface MetaDataProvider {

	MetaData getMetaData();

	default void addMetaDataChangeListener(com.solrevex.operator.ports.MetaDataChangeListener listener) {}

	default void removeMetaDataChangeListener(com.solrevex.operator.ports.MetaDataChangeListener listener) {}
}
