/*
 * Distinguishes the two visualization kinds, a chart or a map.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum VisualizationType {

	CHART,
	MAP
}
