package com.solrevex.extension.html5charts.gui.chart;

/**
 * Interface for implementing chart gui providers who creates
 * {@link ChartGUI chart gui instances}
 *
 */
@FunctionalInterface
public interface HTML5ChartGUIProvider {

	/**
	 * creates new instances of a {@link ChartGUI chart gui}
	 *
	 * @return new ChartGUI instance
	 */
	ChartGUI createGuiInstance();
}
