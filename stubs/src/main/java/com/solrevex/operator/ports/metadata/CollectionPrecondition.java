// Stand-in for the SolreVex Studio core: applies a precondition to the elements of a collection.
package com.solrevex.operator.ports.metadata;

public class CollectionPrecondition implements Precondition {

	private final Precondition nestedPrecondition;

	public CollectionPrecondition(Precondition nestedPrecondition) {
		this.nestedPrecondition = nestedPrecondition;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData instanceof CollectionMetaData) {
			nestedPrecondition.check(((CollectionMetaData) metaData).getElementMetaDataRecursive());
		} else {
			nestedPrecondition.check(metaData);
		}
	}

	@Override
	public String getDescription() {
		return "Collection of " + nestedPrecondition.getDescription();
	}

	@Override
	public boolean isCompatible(MetaData input, CompatibilityLevel level) {
		return input instanceof CollectionMetaData
				&& nestedPrecondition.isCompatible(((CollectionMetaData) input).getElementMetaDataRecursive(), level);
	}

	@Override
	public void assumeSatisfied() {
		nestedPrecondition.assumeSatisfied();
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new CollectionMetaData(nestedPrecondition.getExpectedMetaData());
	}
}
