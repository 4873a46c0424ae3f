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

	/** A share as a percentage with up to two fraction digits ("12.5%"); NaN as "?". */
	public static String formatPercent(double value) {
		if (Double.isNaN(value)) {
			return "?";
		}
		java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(java.util.Locale.US);
		format.setMaximumFractionDigits(2);
		return format.format(value * 100) + "%";
	}
}
