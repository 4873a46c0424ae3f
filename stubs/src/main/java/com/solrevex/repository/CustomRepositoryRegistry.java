// Stand-in for the SolreVex Studio core: the registered factories of repository kinds, by XML tag.
package com.solrevex.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CustomRepositoryRegistry {

	INSTANCE;

	private final Map<String, CustomRepositoryFactory> factories = new ConcurrentHashMap<>();

	/** Registers the factory of its XML tag; a tag registered before is refused. */
	public void register(CustomRepositoryFactory factory) throws RepositoryException {
		if (factories.putIfAbsent(factory.getXMLTag(), factory) != null) {
			throw new RepositoryException("A repository factory for <" + factory.getXMLTag() + "> is registered already.");
		}
	}

	/** The factory of the XML tag, or null. */
	public CustomRepositoryFactory getFactory(String xmlTag) {
		return factories.get(xmlTag);
	}
}
