// Stand-in for the SolreVex Studio core: makes resolvers of one class for the operator parameters it serves.
package com.solrevex.metadata;

import java.util.ArrayList;
import java.util.List;

public class MetadataResolverFactory {

	private final Class<? extends MetadataResolver> resolverClass;

	private final List<MetadataResolverKey> keys;

	public MetadataResolverFactory(Class<? extends MetadataResolver> resolverClass, List<MetadataResolverKey> keys) {
		this.resolverClass = resolverClass;
		this.keys = new ArrayList<>(keys);
	}

	public List<MetadataResolverKey> getKeys() {
		return keys;
	}

	/** A new resolver (made with its no-argument constructor). */
	public MetadataResolver create() throws MetadataResolverInitializationException {
		try {
			return resolverClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MetadataResolverInitializationException("Cannot create " + resolverClass.getName(), e);
		}
	}
}
