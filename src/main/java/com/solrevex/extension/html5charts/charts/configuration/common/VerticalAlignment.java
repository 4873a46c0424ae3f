/*
 * Names the three vertical positions: top, middle and bottom.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum VerticalAlignment {

	TOP, MIDDLE, BOTTOM

}
