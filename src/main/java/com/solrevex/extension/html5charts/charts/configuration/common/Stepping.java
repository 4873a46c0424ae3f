package com.solrevex.extension.html5charts.charts.configuration.common;

/**
 * How a line connects points: straight, or stepped at a position.
 */
public enum Stepping {
	/**
	 * Straight lines.
	 */
	NONE,
	/**
	 * Steps on the left.
	 */
	LEFT,
	/**
	 * Steps in the middle.
	 */
	CENTER,
	/**
	 * Steps to the right.
	 */
	RIGHT
}
