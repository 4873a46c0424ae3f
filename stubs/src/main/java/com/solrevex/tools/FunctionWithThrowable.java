// Stand-in for the SolreVex Studio core: a function that may throw.
package com.solrevex.tools;

import java.util.function.Function;

@FunctionalInterface
public interface FunctionWithThrowable<I, O, E extends Throwable> {

	O apply(I input) throws E;

	default O applyWithException(I input) throws E {
		return apply(input);
	}

	/** A function that gives null where this one throws. */
	static <I, O, E extends Throwable> Function<I, O> suppress(FunctionWithThrowable<I, O, E> function) {
		return input -> {
			try {
				return function.apply(input);
			} catch (Throwable e) {
				return null;
			}
		};
	}
}
