// Stand-in for the SolreVex Studio core: a context running all work in the calling thread.
package com.solrevex.belt.execution;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class SequentialContext implements Context {

	private volatile boolean active = true;

	@Override
	public boolean isActive() {
		return active;
	}

	/** Makes the context inactive; further calls abort. */
	public void stop() {
		active = false;
	}

	@Override
	public int getParallelism() {
		return 1;
	}

	@Override
	public <T> List<T> call(List<Callable<T>> callables) throws ExecutionException {
		List<T> results = new ArrayList<>(callables.size());
		for (Callable<T> callable : callables) {
			if (!isActive()) {
				throw new ExecutionAbortedException("Execution aborted");
			}
			try {
				results.add(callable.call());
			} catch (ExecutionAbortedException e) {
				throw e;
			} catch (Exception e) {
				throw new ExecutionException(e);
			}
		}
		return results;
	}
}
