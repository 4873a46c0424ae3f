/*
 * Compares a nominal attribute's value statistics with the statistics a schema expects. The
 * general check treats the two value sets as sets, derives which expected values are missing and
 * which observed values are extra, and judges them under the acceptance policy. The frequency
 * check pairs each expected value's observed frequency with its expected one. A null return from
 * either check means that check found nothing to report.
 */
package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.statistics.NominalStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math3.util.Pair;

/**
 * Checks whether the properties of the values ({@link NominalStatistics#getStatistic(Statistics.StatisticType)} with
 * return type {@link Statistics.StatisticType#FREQUENCIES}) of two given {@link NominalStatistics} are as expected, depending on the {@link
 * SchemaOntology.StatisticsAcceptancePolicy}. Sanity checks for the statistics are performed in {@link AbstractStatisticsValidator}, before calling this class.
 *
 */
public class NominalStatisticsValidator extends AbstractStatisticsValidator<NominalStatistics> {

	/**
	 * Returns a FAIL result when the policy's rule is broken, and null otherwise, including for
	 * any policy that reaches the default branch.
	 */
	@Override
	protected SchemaValidationResult performGeneralCheck(
			final NominalStatistics statAttribute, final NominalStatistics statAttributeProperties,
			final SchemaOntology.StatisticsAcceptancePolicy policy, final String attributeName,
			final String userDataAttributeName, final double threshold) {
		LinkedHashSet<String> attValues = (LinkedHashSet<String>) statAttribute
				.getStatistic(Statistics.StatisticType.VALUES);
		LinkedHashSet<String> attPropValues = (LinkedHashSet<String>) statAttributeProperties
				.getStatistic(Statistics.StatisticType.VALUES);

		// clone makes a shallow copy of each set, so removeAll leaves the statistics' own sets
		// unchanged. With expected {a,b,c} and observed {b,c,d}, missing becomes {a} and
		// additional becomes {d}.
		Set<String> missingValues = (Set<String>) attPropValues.clone();
		missingValues.removeAll(attValues);
		Set<String> additionalValues = (Set<String>) attValues.clone();
		additionalValues.removeAll(attPropValues);

		switch (policy) {
			// STRICT accepts only identical value sets, so any missing or extra value fails.
			case STRICT:
				if (!missingValues.isEmpty() || !additionalValues.isEmpty()) {
					return new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
							SchemaOntology.ValidationType.ATT_STATISTICS,
							getValuesDescription(attributeName) + " are not as expected. Missing values are: "
									+ StringUtils.join(missingValues, ";") + ". Additional values are: "
									+ StringUtils.join(additionalValues, ";") + ".",
							attributeName,
							userDataAttributeName);
				}
				break;
			// SUBSET tolerates missing expected values and fails only on values the schema does
			// not list.
			case SUBSET:
				if (!additionalValues.isEmpty()) {
					return new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
							SchemaOntology.ValidationType.ATT_STATISTICS,
							getValuesDescription(attributeName) + " are not as expected. Additional values are: "
									+ StringUtils.join(additionalValues, ";") + ".",
							attributeName,
							userDataAttributeName);
				}
				break;
			case THRESHOLD:
				int sizeValuesAttProp = attPropValues.size();
				int sizeMissingValues = missingValues.size();
				int sizeAdditionalValues = additionalValues.size();
				// Both ratios are divided by the number of expected values. With expected {a,b,c}
				// and observed {b,c,d}, each ratio is 1/3 ≈ 0.333, so a threshold of 0.3 fails and
				// 0.5 passes. The comparison is strict, so a ratio equal to the threshold passes.
				double ratioMissing = (double) sizeMissingValues / sizeValuesAttProp;
				double ratioAdditional = (double) sizeAdditionalValues / sizeValuesAttProp;
				if (ratioMissing > threshold || ratioAdditional > threshold) {
					return new SchemaValidationResult(SchemaOntology.ValidationResult.FAIL,
							SchemaOntology.ValidationType.ATT_STATISTICS,
							getValuesDescription(attributeName) + " are not as expected. The ratio of missing values and additional values to the expected values is too large (ratio missing: " + ratioMissing + "; ratio additional: " + ratioAdditional + ").",
							attributeName,
							userDataAttributeName);
				}
				break;
			default:
				break;
		}
		return null;
	}

	@Override
	protected String getAttTypeDescr() {
		return "nominal";
	}

	@Override
	protected SchemaValidationResult performMinMaxSubsetCheck(final NominalStatistics statAttribute,
															  final NominalStatistics statAttributeProperties,
															  final String attributeName,
															  final String userDataAttributeName) {
		// No check to perform here. Just use the value check.
		return null;
	}

	/**
	 * Supplies the wording for the value check in singular or plural form, as chosen by the
	 * caller.
	 */
	@Override
	protected String getValueCheckDescr(boolean plural) {
		return plural ? "frequencies" : "frequency";
	}

	/**
	 * Builds a map from each expected value to a pair of (observed frequency, expected frequency),
	 * in the expected statistics' order. Observed values the schema lacks are never paired here.
	 */
	@Override
	protected Map<String, Pair<Serializable, Serializable>> getValuesToCheck(final NominalStatistics statAttribute,
																			 final NominalStatistics statAttributeProperties) {
		Map<String, Pair<Serializable, Serializable>> valuesToCheck = new LinkedHashMap<>();
		LinkedHashMap<String, Double> attFrequencies = (LinkedHashMap<String, Double>) statAttribute
				.getStatistic(Statistics.StatisticType.FREQUENCIES);
		LinkedHashMap<String, Double> attPropFrequencies = (LinkedHashMap<String, Double>) statAttributeProperties
				.getStatistic(Statistics.StatisticType.FREQUENCIES);
		// Create pairs of actual and expected frequency for easier iteration over all values.
		for (Map.Entry<String, Double> valuePropFreqEntry : attPropFrequencies.entrySet()) {
			Double valueFreq = attFrequencies.get(valuePropFreqEntry.getKey());
			// An expected value with no observed frequency is an error only for unmerged
			// statistics. Merged statistics skip it, because they leave the result map empty.
			if (valueFreq == null && !statAttributeProperties.isMerged()) {
				throw new IllegalArgumentException("No entry in frequency statistics for value: " + valuePropFreqEntry.getKey());
			}
			// If the values of the attProps are merged, this means that there are no specific values to check.
			if (!statAttributeProperties.isMerged()) {
				// Insertion happens only for unmerged statistics. For merged expected statistics
				// the method returns an empty map.
				valuesToCheck.put(valuePropFreqEntry.getKey(), new Pair<>(valueFreq, valuePropFreqEntry.getValue()));
			}
		}
		return valuesToCheck;
	}
}
