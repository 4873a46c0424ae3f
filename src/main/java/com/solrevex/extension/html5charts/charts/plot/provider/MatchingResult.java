package com.solrevex.extension.html5charts.charts.plot.provider;

/**
 * Result if a certain {@link PlotProvider} is well suited to be used with the currently active {@link ChartData}.
 * 
 * A matching result with the highest matching score wins and will be suggested to the user as default selection for the plot type.
 */
public interface MatchingResult {

	/**
	 * The matching score. Higher means more likely to be a good fit. 
	 */
	public int getMatchingScore();

	/**
	 * The factor by which much data is used to produce this plot.
	 * Example: The {@link PlotProvider} might need more than one column for creating the plot. To which degree are all these columns used?
	 */
	public double getUsageFactor();

}
