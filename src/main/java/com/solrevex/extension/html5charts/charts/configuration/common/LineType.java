/*
 * Lists twelve dash patterns for drawn lines, from solid to long dash-dot-dot.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum LineType {

	SOLID,
	DOT,
	DASH,
	DASH_DOT,
	DASH_DOT_DOT,
	SHORT_DOT,
	SHORT_DASH,
	SHORT_DASH_DOT,
	SHORT_DASH_DOT_DOT,
	LONG_DASH,
	LONG_DASH_DOT,
	LONG_DASH_DOT_DOT

}
