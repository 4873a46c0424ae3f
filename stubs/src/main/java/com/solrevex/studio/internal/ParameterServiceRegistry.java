// Stand-in for the SolreVex Studio core: holds the provider of the thread and background process limits.
package com.solrevex.studio.internal;

public enum ParameterServiceRegistry {

	INSTANCE;

	/** The studio reads its limits from the provider registered last. */
	private volatile ParameterServiceProvider provider;

	public void register(ParameterServiceProvider provider) {
		this.provider = provider;
	}
}
