package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Generates a tooltip for the 2D scatter plot of the two optimized parameters and their performance evaluations.
 * 
 */
public class OptimizationResultsTooltipGenerator implements XYToolTipGenerator {

	private String firstParameterName;
	private String secondParameterName;
	private double optimalPerformance;
	private double[] otherPerformances;
	private boolean percentagePerformance;

	/**
	 * Constructor for the tooltip generator.
	 *
	 * @param firstParameterName  name of the first parameter
	 * @param secondParameterName name of the optional second parameter
	 * @param optimalPerformance  the performance value of the best (optimal parameters
	 * @param otherPerformances   an array of the performance values for all evaluated parameter combinations
	 * @param percentagePerformance flag if the performance should show as percentage (default) or numerical value
	 */
	OptimizationResultsTooltipGenerator(String firstParameterName, String secondParameterName, double optimalPerformance,
										double[] otherPerformances, boolean percentagePerformance) {
		this.firstParameterName = firstParameterName;
		this.secondParameterName = secondParameterName;
		this.optimalPerformance = optimalPerformance;
		this.otherPerformances = otherPerformances;
		this.percentagePerformance = percentagePerformance;
	}

	/**
	 * @see org.jfree.chart.labels.XYToolTipGenerator#generateToolTip(org.jfree.data.xy.XYDataset, int, int)
	 */
	@Override
	public String generateToolTip(XYDataset dataset, int series, int item) {
		// get coordinates
		double x = dataset.getX(series, item).doubleValue();
		// y is read even when there is no second parameter. It is then simply not shown.
		double y = dataset.getY(series, item).doubleValue();

		double performance;
		// Series 0 holds the single optimal point. Every other series looks up its performance by
		// item index in otherPerformances, so item must be below that array's length.
		if (series == 0) {
			performance = optimalPerformance;
		} else {
			performance = otherPerformances[item];
		}

		// NaN performance is shown as "?" instead of a formatted number.
		String performanceString = "?";
		if (!Double.isNaN(performance)) {
			// The flag only chooses between percent formatting and plain number formatting of the
			// same raw value.
			if (percentagePerformance) {
				performanceString = NumberTools.formatPercent(performance);
			} else {
				performanceString = NumberTools.formatIntegerIfPossible(performance);
			}
		}
		StringBuilder toolTip = new StringBuilder();
		toolTip.append("<html>");
		toolTip.append("<b>").append(firstParameterName).append(": </b>").append(NumberTools.formatIntegerIfPossible(x)).append(HTMLStringUtils.brTag());
		// A null second parameter name means a single-parameter chart, so the y line is left out.
		if (secondParameterName != null) {
			toolTip.append("<b>").append(secondParameterName).append(": </b>").append(NumberTools.formatIntegerIfPossible(y)).append(HTMLStringUtils.brTag());
		}
		toolTip.append("<b>").append(I18N.getGUILabel("model_explorer.optimization.performance.tip")).append(" </b>")
				.append(performanceString).append(HTMLStringUtils.brTag());
		toolTip.append("</html>");
		return toolTip.toString();
	}
}
