/*
 * Supplies a pyramid chart and inherits everything from the single-plot base except its type.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

/**
 * Pyramid plot: A single plot.
 *
 */
public class HTML5PyramidPlotProvider extends HTML5AbstractSinglePlotProvider {

	public static final String TYPE = "pyramid";

	@Override
	public String getPlotType() {
		return TYPE;
	}

}
