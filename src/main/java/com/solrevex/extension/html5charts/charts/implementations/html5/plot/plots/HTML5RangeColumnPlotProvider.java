package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

/**
 * Range plot provider which creates column like range plots.
 *
 */
public class HTML5RangeColumnPlotProvider extends HTML5AbstractRangePlotProvider {

	/**
	 * Matching is not overridden, so the range base score and usage factor apply unchanged.
	 */
	public static final String TYPE = "columnrange";

	@Override
	public String getPlotType() {
		return TYPE;
	}

}
