/*
 * Computes the quality figures of one attribute in a single pass over the rows. Missing and
 * infinite counts use every row. Distinct values, the most frequent value, text length and word
 * counts use only the rows picked by a sampling selection, and the label correlation then reuses
 * that selection. update stores each figure under the attribute name, NaN where it does not apply.
 * The getters also return NaN for names never updated.
 */
package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.Tools;


/**
 * The quality figures of each attribute, each between 0 and 1 (NaN where it does not apply): the share of missing
 * and of infinite values, ID-ness (distinct values per sampled row), stability (the share of the most frequent
 * value), text-ness and the squared correlation with the label (the largest over the label's classes).
 */
public class QualityMeasurementsHandler {

	public static final Color MISSING_COLOR = new Color(215, 35, 15);
	public static final Color ID_COLOR = new Color(148, 107, 155);
	public static final Color STABILITY_COLOR = new Color(255, 194, 30);

	/** Above this many rows the measures (but missing and infinite) are counted on a seeded sample of this size. */
	static final int SAMPLE_SIZE = 100_000;
	/**
	 * The average sampled text length at which the length part of text-ness reaches 1.
	 */
	private static final double TEXT_LENGTH = 75;

	private Map<String, Double> correlations = new HashMap<>();
	private Map<String, Double> idNess = new HashMap<>();
	private Map<String, Double> infiniteNess = new HashMap<>();
	private Map<String, Double> missingNess = new HashMap<>();
	private Map<String, Double> stability = new HashMap<>();
	private Map<String, Double> textNess = new HashMap<>();
	private boolean calculateExtendedMeasures = true;
	/**
	 * The selection made by the last update, indexed by row position. It is read by
	 * squaredCorrelation and by callers.
	 */
	private boolean[] samplingSelection;

	QualityMeasurementsHandler() {
	}

	QualityMeasurementsHandler(QualityMeasurementsHandler other) {
		correlations = new HashMap<>(other.correlations);
		idNess = new HashMap<>(other.idNess);
		infiniteNess = new HashMap<>(other.infiniteNess);
		missingNess = new HashMap<>(other.missingNess);
		stability = new HashMap<>(other.stability);
		textNess = new HashMap<>(other.textNess);
		calculateExtendedMeasures = other.calculateExtendedMeasures;
		samplingSelection = other.samplingSelection;
	}

	/** Every row up to the sample size, else each row with the chance that gives that size (seeded). */
	static boolean[] createSamplingSelection(ExampleSet exampleSet) {
		boolean[] selection = new boolean[exampleSet.size()];
		RandomGenerator random = RandomGenerator.getRandomGenerator(true, 1992);
		for (int row = 0; row < selection.length; row++) {
			// At or below SAMPLE_SIZE rows no random number is drawn and every row is kept. Above
			// it, the expected sample is SAMPLE_SIZE. For example, 400000 rows gives each row a
			// 0.25 chance, so about 100000 rows are kept.
			selection[row] = selection.length <= SAMPLE_SIZE || random.nextDouble() < SAMPLE_SIZE / (double) selection.length;
		}
		return selection;
	}

	void update(ExampleSet exampleSet, Attribute attribute) {
		String name = attribute.getName();
		// This must be set before correlationWithLabel runs below, because squaredCorrelation
		// reads it.
		samplingSelection = createSamplingSelection(exampleSet);
		int missing = 0;
		int infinite = 0;
		int sampled = 0;
		int multiWord = 0;
		long length = 0;
		Map<String, Integer> counts = new HashMap<>();
		int row = 0;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			// Missing and infinite counts are taken over all rows, not only the sampled ones.
			missing += Double.isNaN(value) ? 1 : 0;
			infinite += Double.isInfinite(value) ? 1 : 0;
			if (samplingSelection[row++] && !Double.isNaN(value)) {
				// Values are counted by their string form, so numerical values are counted as
				// distinct texts too.
				String text = example.getValueAsString(attribute);
				counts.merge(text, 1, Integer::sum);
				length += text.length();
				// A value counts as multi-word when it has more than one whitespace-separated
				// token after trimming.
				multiWord += text.trim().split("\\s+").length > 1 ? 1 : 0;
				sampled++;
			}
		}
		int size = exampleSet.size();
		missingNess.put(name, size == 0 ? Double.NaN : missing / (double) size);
		// Infinity is not asked of nominal columns, so they get NaN here.
		infiniteNess.put(name, size == 0 || attribute.isNominal() ? Double.NaN : infinite / (double) size);
		boolean countable = attribute.isNominal() || Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(),
				Ontology.INTEGER);
		// Only nominal or integer-typed columns get an ID-ness. Math.max(1, sampled) avoids
		// division by zero. For example, 450 distinct values among 500 sampled rows gives 0.9.
		idNess.put(name, !countable || size == 0 ? Double.NaN : counts.size() / (double) Math.max(1, sampled));
		int mostFrequent = counts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
		// For example, a most frequent value seen 300 times among 500 sampled rows gives a
		// stability of 0.6.
		stability.put(name, sampled == 0 ? Double.NaN : mostFrequent / (double) sampled);
		if (!attribute.isNominal()) {
			textNess.put(name, 0d);
		} else if (sampled == 0) {
			textNess.put(name, Double.NaN);
		} else {
			double distinct = counts.size() / (double) sampled;
			double lengthScore = Math.min(1, length / (double) sampled / TEXT_LENGTH);
			// This is the mean of three shares. For example, a distinct share of 0.9, a multi-word
			// share of 0.5 and a mean length of 30 (30 / 75 = 0.4) give (0.9 + 0.5 + 0.4) / 3 =
			// 0.6.
			textNess.put(name, (distinct + multiWord / (double) sampled + lengthScore) / 3);
		}
		correlations.put(name, correlationWithLabel(exampleSet, attribute));
	}

	private double correlationWithLabel(ExampleSet exampleSet, Attribute attribute) {
		Attribute label = exampleSet.getAttributes().getLabel();
		// No label, or the attribute is the label itself: no correlation.
		if (label == null || label.getName().equals(attribute.getName())) {
			return Double.NaN;
		}
		if (!label.isNominal()) {
			return squaredCorrelation(exampleSet, attribute, label, null);
		}
		// best starts as NaN so that the first class's result is always taken; an empty mapping
		// returns 0. A later NaN never replaces a number, because comparisons with NaN are false.
		double best = label.getMapping().size() == 0 ? 0 : Double.NaN;
		for (String labelValue : label.getMapping().getValues()) {
			double correlation = squaredCorrelation(exampleSet, attribute, label, labelValue);
			if (Double.isNaN(best) || correlation > best) {
				best = correlation;
			}
		}
		return best;
	}

	/** r² of the attribute (a missing nominal value as its own value) and the label, or its class as 0/1. */
	private double squaredCorrelation(ExampleSet exampleSet, Attribute attribute, Attribute label, String labelValue) {
		double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0, sumYY = 0;
		int n = 0;
		int row = 0;
		for (Example example : exampleSet) {
			if (!samplingSelection[row++]) {
				continue;
			}
			double x = example.getValue(attribute);
			if (attribute.isNominal() && Double.isNaN(x)) {
				// A missing nominal value becomes index -1, so it takes part as a value of its own
				// instead of being dropped.
				x = -1;
			}
			double y = example.getValue(label);
			if (labelValue != null && !Double.isNaN(y)) {
				// Each class is treated one against the rest as 0 or 1. A missing label stays NaN,
				// so that row is skipped below.
				y = labelValue.equals(example.getNominalValue(label)) ? 1 : 0;
			}
			// A NaN product skips rows where either side is missing, such as a missing numerical
			// value.
			if (!Double.isNaN(x * y)) {
				sumX += x;
				sumY += y;
				sumXY += x * y;
				sumXX += x * x;
				sumYY += y * y;
				n++;
			}
		}
		// This is Pearson's r = (nΣxy − ΣxΣy) / √((nΣx² − (Σx)²)(nΣy² − (Σy)²)). The divisor is 0
		// when either side is constant over the used rows or fewer than two rows are used, and
		// then the result is NaN.
		double divisor = Math.sqrt((n * sumXX - sumX * sumX) * (n * sumYY - sumY * sumY));
		if (Tools.isEqual(divisor, 0) || Double.isNaN(divisor)) {
			return Double.NaN;
		}
		double r = (n * sumXY - sumX * sumY) / divisor;
		// Squaring drops the sign, so strong negative and positive relations rank alike, between 0
		// and 1.
		return r * r;
	}

	private static double get(Map<String, Double> measures, String attributeName) {
		// NaN for an attribute that was never updated.
		return measures.getOrDefault(attributeName, Double.NaN);
	}

	public double getMissing(String attributeName) {
		return get(missingNess, attributeName);
	}

	public double getMissing(Attribute attribute) {
		return getMissing(attribute.getName());
	}

	public double getInfinite(String attributeName) {
		return get(infiniteNess, attributeName);
	}

	public double getInfinite(Attribute attribute) {
		return getInfinite(attribute.getName());
	}

	public double getIDNess(String attributeName) {
		return get(idNess, attributeName);
	}

	public double getIDNess(Attribute attribute) {
		return getIDNess(attribute.getName());
	}

	public double getStability(String attributeName) {
		return get(stability, attributeName);
	}

	public double getStability(Attribute attribute) {
		return getStability(attribute.getName());
	}

	public double getCorrelation(String attributeName) {
		return get(correlations, attributeName);
	}

	/** The figures of the attribute as HTML lines for a tool tip. */
	public String generateTooltipHTML(Attribute attribute) {
		String name = attribute.getName();
		// The output starts with two line breaks. Each of the four figures follows in insertion
		// order. For example, a missing share of 0.125 shows as "Missing: 12.5%" and NaN shows as
		// "-". The number format uses the default locale.
		StringBuilder html = new StringBuilder("<br/><br/>");
		Map<String, Double> measures = new LinkedHashMap<>();
		measures.put("Missing", getMissing(name));
		measures.put("ID-ness", getIDNess(name));
		measures.put("Stability", getStability(name));
		measures.put("Correlation", getCorrelation(name));
		measures.forEach((label, value) -> html.append(label).append(": ")
				.append(Double.isNaN(value) ? "-" : String.format("%.1f%%", value * 100)).append("<br/>"));
		return html.toString();
	}

	public Map<String, Double> getCorrelationsMap() {
		// The live maps are returned, not copies.
		return correlations;
	}

	public Map<String, Double> getIdNessMap() {
		return idNess;
	}

	public Map<String, Double> getInfiniteNessMap() {
		return infiniteNess;
	}

	public Map<String, Double> getMissingNessMap() {
		return missingNess;
	}

	public Map<String, Double> getStabilityMap() {
		return stability;
	}

	public Map<String, Double> getTextNessMap() {
		return textNess;
	}

	public boolean isCalculateExtendedMeasures() {
		return calculateExtendedMeasures;
	}

	public boolean[] getSamplingSelection() {
		return samplingSelection;
	}
}
