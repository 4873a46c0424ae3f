// Stand-in for the SolreVex Studio core: holds the background execution service an extension has set.
package com.solrevex.studio.concurrency.internal;

public enum ConcurrencyExecutionServiceProvider {

	INSTANCE;

	private volatile ConcurrencyExecutionService service;

	public void setConcurrencyExecutionService(ConcurrencyExecutionService service) {
		this.service = service;
	}

	/** The service set, or null. */
	public ConcurrencyExecutionService getService() {
		return service;
	}
}
