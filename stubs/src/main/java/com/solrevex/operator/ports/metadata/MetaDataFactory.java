// Stand-in for the SolreVex Studio core: makes meta data for a concrete object of one kind.
package com.solrevex.operator.ports.metadata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.operator.IOObject;

public interface MetaDataFactory {

	List<MetaDataFactory> FACTORIES = new CopyOnWriteArrayList<>();

	/** @return the meta data of the object, or null when the object is not of this factory's kind */
	MetaData create(IOObject ioobject);
}
