package com.solrevex.extension.modelsimulator.tools;

import java.text.NumberFormat;

/**
 * Formats counts with grouping and fractions as percentages for the views.
 */
public final class FormatTools {

	private FormatTools() {}

	public static String formatInt(long value) {
		return NumberFormat.getIntegerInstance().format(value);
	}

	/** The fraction as a percentage with at most one decimal, e.g. 0.1234 as 12.3%. */
	public static String formatPercent(double fraction) {
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(1);
		return format.format(fraction);
	}
}
