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

	/** As above, with at most the given fraction digits (grouped where asked) for numbers that are not whole. */
	public static String formatIntegerIfPossible(double value, int fractionDigits, boolean grouping) {
		if (Double.isNaN(value) || Double.isInfinite(value) || value == Math.rint(value)) {
			return formatIntegerIfPossible(value);
		}
		java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(java.util.Locale.US);
		format.setMaximumFractionDigits(fractionDigits);
		format.setGroupingUsed(grouping);
		return format.format(value);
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
