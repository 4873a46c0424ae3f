// Stand-in for the SolreVex Studio core: a licence constraint: its key and the value that holds where no licence grants more.
package com.solrevex.license.constraints;

/**
 * @param <S> the type of the constraint's value (a row count, say)
 * @param <C> the type of the value checked against it
 */
public final class Constraint<S, C> {

	private final String key;
	private final S defaultValue;

	public Constraint(String key, S defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	/** The value without a licence. */
	public S getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return key;
	}
}
