// Stand-in for the SolreVex Studio core: meta data of a collection, with that of its elements.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObjectCollection;

public class CollectionMetaData extends MetaData {

	private MetaData elementMetaData;

	public CollectionMetaData() {
		this(new MetaData());
	}

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	public MetaData getElementMetaData() {
		return elementMetaData;
	}

	/** The meta data of the innermost elements of nested collections. */
	public MetaData getElementMetaDataRecursive() {
		return elementMetaData instanceof CollectionMetaData
				? ((CollectionMetaData) elementMetaData).getElementMetaDataRecursive() : elementMetaData;
	}

	@Override
	public CollectionMetaData clone() {
		CollectionMetaData clone = (CollectionMetaData) super.clone();
		clone.elementMetaData = elementMetaData == null ? null : elementMetaData.clone();
		return clone;
	}

	@Override
	public String getDescription() {
		return "Collection of " + (elementMetaData == null ? "objects" : elementMetaData.getDescription());
	}
}
