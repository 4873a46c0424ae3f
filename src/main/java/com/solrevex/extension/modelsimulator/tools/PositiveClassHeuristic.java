package com.solrevex.extension.modelsimulator.tools;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Guesses which of the class values is the class of interest from common names of a positive
 * outcome.
 */
public final class PositiveClassHeuristic {

	private static final List<String> POSITIVE_NAMES = Arrays.asList("yes", "true", "positive", "1", "y", "t", "ok",
			"good", "success", "pos");

	private PositiveClassHeuristic() {}

	/**
	 * @return the index of the first class whose name is a common positive name, or -1 if none is
	 */
	public static int getPositiveClassIndex(List<String> classes) {
		for (String positive : POSITIVE_NAMES) {
			for (int i = 0; i < classes.size(); i++) {
				if (classes.get(i) != null && positive.equals(classes.get(i).trim().toLowerCase(Locale.ENGLISH))) {
					return i;
				}
			}
		}
		return -1;
	}
}
