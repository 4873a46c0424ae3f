// Stand-in for the SolreVex Studio core: where belt work runs.
package com.solrevex.belt.execution;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public interface Context extends com.solrevex.core.concurrency.ConcurrencyContext {

	boolean isActive();

	int getParallelism();

	/** Runs the callables and returns their results in the same order. */
	<T> List<T> call(List<Callable<T>> callables) throws ExecutionException;
}
