// Stand-in for the SolreVex Studio core: small numeric helpers.
package com.solrevex.tools.math;

public final class MathFunctions {

	private MathFunctions() {}

	/** The smaller of the two, ignoring a NaN. */
	public static double robustMin(double a, double b) {
		return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.min(a, b);
	}

	/** The larger of the two, ignoring a NaN. */
	public static double robustMax(double a, double b) {
		return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.max(a, b);
	}
}
