// Stand-in for the SolreVex Studio core: is told of changed meta data (the same listener as ports.metadata's).
package com.solrevex.operator.ports;

public interface MetaDataChangeListener extends com.solrevex.operator.ports.metadata.MetaDataChangeListener {
}
