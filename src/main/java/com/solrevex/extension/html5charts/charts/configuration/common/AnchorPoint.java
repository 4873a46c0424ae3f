package com.solrevex.extension.html5charts.charts.configuration.common;

/**
 * The point of a data label that its position refers to.
 */
public enum AnchorPoint {
	LEFT, CENTER, RIGHT
}
