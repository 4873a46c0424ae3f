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

	/** The fraction as a percentage with two decimals, e.g. 0.1234 as 12.34%; NaN as "?". */
	public static String formatPercent(double fraction) {
		if (Double.isNaN(fraction)) {
			return "?";
		}
		return String.format("%.2f%%", fraction * 100);
	}
}
