// Stand-in for the SolreVex Studio core: number formatting.
package com.solrevex.tools;

public final class NumberTools {

	private NumberTools() {
	}

	/** A whole number without fraction digits ("3"), others as Double.toString; NaN as "?". */
	public static String formatIntegerIfPossible(double value) {
		if (Double.isNaN(value)) {
			return "?";
		}
		if (!Double.isInfinite(value) && value == Math.rint(value) && Math.abs(value) < 1e15) {
			return String.valueOf((long) value);
		}
		return Double.toString(value);
	}

	public static String formatIntegerIfPossible(double value, int numberOfDigits, boolean groupingCharacters) {
		return Tools.formatIntegerIfPossible(value, numberOfDigits, groupingCharacters);
	}

	public static String formatPercent(double value) {
		return Tools.formatPercent(value);
	}
}
