/*
 * Names the three horizontal positions: left, center and right.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum HorizontalAlignment {

	LEFT, CENTER, RIGHT
}
