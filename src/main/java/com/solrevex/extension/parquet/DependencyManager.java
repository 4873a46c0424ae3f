package com.solrevex.extension.parquet;

/**
 * Holds the factory for the various IO dependencies. The factory can be replaced.
 */
public final class DependencyManager {

	private static DependencyFactory factory = new DefaultDependencyFactory();

	private DependencyManager() {}

	public static DependencyFactory getFactory() {
		return factory;
	}

	/**
	 * Takes effect for later lookups only; operators keep the data adapter fetched when they were
	 * constructed.
	 */
	public static void setFactory(DependencyFactory factory) {
		DependencyManager.factory = factory;
	}
}
