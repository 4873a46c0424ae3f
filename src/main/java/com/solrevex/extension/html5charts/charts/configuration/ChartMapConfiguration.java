package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartMapConfigurationObject;

/**
 * The map configuration
 *
 */
@JsonDeserialize(as = ChartMapConfigurationObject.class)
public interface ChartMapConfiguration {

	/**
	 * Returns the joinBy key to connect the map shapes with the chart data.
	 *
	 * @return the joinBy key
	 */
	String getMapKey();

	/**
	 * Sets the joinBy key to connect the map shapes with the chart data.
	 *
	 * @param mapKey
	 * 		the joinBy key
	 */
	void setMapKey(String mapKey);

	/**
	 * Returns if the map can be navigated or not
	 *
	 * @return true if the map is navigatable; false otherwise
	 */
	boolean isNavigationAllowed();

	/**
	 * Sets if the map can be navigated or not
	 *
	 * @param navigationAllowed
	 * 		can the map be navigated
	 */
	void setNavigationAllowed(boolean navigationAllowed);

	/**
	 * Gets the size of the map border
	 *
	 * @return the size of the map border
	 */
	double getBorderWidth();

	/**
	 * Sets the size of the map border
	 *
	 * @param borderWidth
	 * 		the size of the map border
	 */
	void setBorderWidth(double borderWidth);

}
