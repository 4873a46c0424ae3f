// Stand-in for the SolreVex Studio core: an operator's concurrency context as a table context (the stand-in's
// concurrency contexts are table contexts already).
package com.solrevex.adaption.belt;

import com.solrevex.belt.execution.Context;

public final class ContextAdapter {

	private ContextAdapter() {}

	public static Context adapt(Context context) {
		return context;
	}

	/** A concurrency context that is no table context runs table work sequentially. */
	public static Context adapt(com.solrevex.core.concurrency.ConcurrencyContext context) {
		return context instanceof Context ? (Context) context : new com.solrevex.belt.execution.SequentialContext();
	}
}
