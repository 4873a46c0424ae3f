package com.solrevex.extension.modeling.predictive.trees.advanced;

/**
 * Interval of comparable bounds with per-side inclusiveness, plus a flag for whether missing
 * values match.
 */
public class EdgeValueRange<T extends Comparable<T>> {

	private final boolean lowerInclusive;
	private final boolean upperInclusive;
	private final T lowerBound;
	private final T upperBound;
	private final boolean containsMissing;


	/**
	 * Default constructor for deserialization
	 */
	private EdgeValueRange() {
		lowerInclusive = false;
		upperInclusive = false;
		lowerBound = null;
		upperBound = null;
		containsMissing = false;
	}

	/**
	 * Range edge constructor
	 * @param lowerInclusive denotes if the lower bound is included in the range or not
	 * @param upperInclusive denotes if the upper bound is included in the range or not
	 * @param lowerBound lower bound for the range
	 * @param upperBound upper bound for the range
	 * @param containsMissing denotes if it also matches missing values
	 */
	public EdgeValueRange(boolean lowerInclusive, boolean upperInclusive, T lowerBound, T upperBound, boolean containsMissing) {
		this.lowerInclusive = lowerInclusive;
		this.upperInclusive = upperInclusive;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.containsMissing = containsMissing;
	}

	/**
	 * Determines if this edge contains the specified value, or <code>false</code> for values that are not accepted
	 * by this edge, such as a decision tree child node that expects non-missing values when a {@code null} value
	 * is specified.
	 *
	 * @param value a value, or {@code null}
	 * @return <code>true</code> for values accepted by this edge, <code>false</code> for values that are not accepted
	 *         by this edge, such as a decision tree child node that expects non-missing values when a {@code null}
	 *         value is specified.
	 */
	boolean contains(T value) {
		// Missing values are decided by the flag alone, whatever the bounds are.
		if (value == null) {
			return containsMissing;
		}

		// A range with an open (null) bound matches no non-missing value. A missing-only range
		// therefore accepts just null.
		if (lowerBound == null || upperBound == null) {
			return false;
		}

		if (lowerInclusive) {
			if (lowerBound.compareTo(value) > 0) {
				return false;
			}
		} else {
			if (lowerBound.compareTo(value) >= 0) {
				return false;
			}
		}

		// Example with lower 1 exclusive and upper 5 inclusive: contains(1) is false, contains(3)
		// true, contains(5) true.
		if (upperInclusive) {
			return upperBound.compareTo(value) >= 0;
		} else {
			return upperBound.compareTo(value) > 0;
		}
	}

	/**
	 * Package-private; the serializer uses these to pick the type name.
	 */
	T getLowerBound() {
		return lowerBound;
	}

	T getUpperBound() {
		return upperBound;
	}

	@Override
	public String toString() {
		// Equal bounds print as a single value, such as "3" or "3, ?". Otherwise the form is "(1,
		// 5], ?" with brackets chosen by inclusiveness.
		if (lowerBound == null && upperBound == null && containsMissing) {
			return "?";
		} else if (lowerBound != null && lowerBound.equals(upperBound)) {
			return lowerBound + (containsMissing ? ", ?" : "");
		} else {
			return (lowerInclusive ? "[" : "(") + lowerBound + ", " + upperBound + (upperInclusive ? ']' : ')') + (containsMissing ? ", ?" : "");
		}
	}

}
