// Stand-in for the SolreVex Studio core: the resolver factories by the operator parameter they serve.
package com.solrevex.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetadataResolverRegistry {

	private static final MetadataResolverRegistry INSTANCE = new MetadataResolverRegistry();

	private final Map<MetadataResolverKey, MetadataResolverFactory> factories = new ConcurrentHashMap<>();

	private MetadataResolverRegistry() {}

	public static MetadataResolverRegistry getInstance() {
		return INSTANCE;
	}

	public void registerResolverFactory(MetadataResolverFactory factory) {
		factory.getKeys().forEach(key -> factories.put(key, factory));
	}

	/** The factory serving the parameter of the operator, or null. */
	public MetadataResolverFactory getResolverFactory(MetadataResolverKey key) {
		return factories.get(key);
	}
}
