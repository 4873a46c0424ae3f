package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.extension.modelsimulator.preparation.statistics.NominalValueCountHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.BiasTools;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for checking whether a column has any biased values.
 *
 *
 */
public final class AMBiasTools {

	private AMBiasTools() {
	}

	/**
	 * Checks if a checked column has any biased values.
	 *
	 * @param statistics
	 * 		the {@link PreparationStatistics}, not {@code null}
	 * @param column
	 * 		the name of the column, not {@code null}
	 * @return the explanation in case there is a potential bias in this column, {@code null} if not
	 */
	public static BiasExplanation checkSingleStatistics(PreparationStatistics statistics, String column) {

		// The name check runs first and wins, so a column flagged by its name is reported without
		// its values being inspected.
		String offendingTerm = BiasTools.checkNameForBias(column);
		if (offendingTerm != null) {
			BiasExplanation explanation = new BiasExplanation(BiasExplanation.BiasTypes.NAME);
			explanation.setProperty("bias_property_term", offendingTerm);
			return explanation;
		}

		NominalValueCountHandler valueHandler = statistics.getNominalValueCountHandler();
		Map<String, Integer> valueCounts = valueHandler.getValueCounts(column);
		// Only columns with nominal counts and at most 50 distinct values are checked by value; a
		// null map or 51 or more values skips the check.
		if (valueCounts != null && valueCounts.size() <= 50) {
			List<String> values = new LinkedList<>(valueCounts.keySet());
			// Values longer than 50 characters are not checked; removing them from the copy leaves
			// the handler's key set as it is.
			values.removeIf(value -> value.length() > 50);
			double offendingFraction = BiasTools.checkValuesForBias(values);
			// Only a fraction strictly above 0.4 is reported, so exactly 0.4 gives null.
			if (offendingFraction > 0.4) {
				BiasExplanation explanation = new BiasExplanation(BiasExplanation.BiasTypes.VALUES);
				explanation.setProperty("bias_property_value_fraction", offendingFraction);
				return explanation;
			}
		}
		return null;
	}
}
