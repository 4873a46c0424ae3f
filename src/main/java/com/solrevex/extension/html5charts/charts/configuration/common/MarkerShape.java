/*
 * Names five marker shapes, including upward and downward triangles.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum MarkerShape {

	CIRCLE, SQUARE, DIAMOND, TRIANGLE, TRIANGLE_DOWN

}
