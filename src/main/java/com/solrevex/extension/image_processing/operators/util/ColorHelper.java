/*
 * Builds a new name-to-Scalar map of three colors on each call, with channels in blue, green, red
 * order: blue is (255,0,0) and red is (0,0,255).
 */
package com.solrevex.extension.image_processing.operators.util;

import java.util.HashMap;

import org.opencv.core.Scalar;

public class ColorHelper {
	public static String RED = "red";
	public static String BLUE = "blue";
	public static String GREEN = "green";

	public static HashMap<String, Scalar> getColorMap() {
		HashMap<String, Scalar> colorMap = new HashMap<>();
		colorMap.put(BLUE, new Scalar(255,0,0));
		colorMap.put(RED, new Scalar(0,0,255));
		colorMap.put(GREEN, new Scalar(0,255,0));
		return colorMap;
	}
}
