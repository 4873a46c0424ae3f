// Stand-in for the SolreVex Studio core: the resources an operator may use, here the parallelism of its work.
package com.solrevex.studio.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import com.solrevex.belt.execution.Context;
import com.solrevex.operator.Operator;

public final class Resources {

	private Resources() {}

	/** User data of a process's root operator that sets the concurrency context its operators use. */
	public static class OverridingContextUserData implements com.solrevex.operator.UserData<Object> {

		private final com.solrevex.core.concurrency.ConcurrencyContext context;

		public OverridingContextUserData(com.solrevex.core.concurrency.ConcurrencyContext context) {
			this.context = context;
		}

		public com.solrevex.core.concurrency.ConcurrencyContext getContext() {
			return context;
		}

		@Override
		public com.solrevex.operator.UserData<Object> copyUserData(Object newParent) {
			return this;
		}
	}

	/** A context as wide as the machine's processors; it runs the given work in order. */
	public static Context getConcurrencyContext(Operator operator) {
		return new Context() {

			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public int getParallelism() {
				return Runtime.getRuntime().availableProcessors();
			}

			@Override
			public <T> List<T> call(List<Callable<T>> callables) throws ExecutionException {
				List<T> results = new ArrayList<>();
				for (Callable<T> callable : callables) {
					try {
						results.add(callable.call());
					} catch (Exception e) {
						throw new ExecutionException(e);
					}
				}
				return results;
			}
		};
	}
}
