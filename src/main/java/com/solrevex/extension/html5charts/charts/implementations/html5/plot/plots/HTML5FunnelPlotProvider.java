package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

/**
 * Plot provider for funnel plots.
 *
 */
public class HTML5FunnelPlotProvider extends HTML5AbstractSinglePlotProvider {

	/** Plot type */
	public static final String TYPE = "funnel";

	/**
	 * Only the plot type is defined here; everything else comes from
	 * HTML5AbstractSinglePlotProvider.
	 */
	@Override
	public String getPlotType() {
		return TYPE;
	}
}
