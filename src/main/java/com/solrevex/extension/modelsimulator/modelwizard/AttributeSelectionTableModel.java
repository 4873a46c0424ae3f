/*
 * Holds one table row per added attribute and computes the statistics shown for it: correlation
 * with the label, ID-ness, stability, missing share and text-ness. addAttribute does all the work:
 * it draws a repeatable row sample, computes each statistic, turns them into a traffic-light
 * status, asks BiasTools for a bias explanation and builds an HTML tool tip. Every result is
 * stored in a map keyed by attribute name. The row accessors and the table methods first take the
 * attribute at the row index, then look up its name in those maps. clear empties the list and
 * every map together, so rows and map entries stay in step.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.DiscretizationTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.BiasTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Tupel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.swing.table.AbstractTableModel;

/**
 * The table model used to display attributes with its statistics.
 */
public class AttributeSelectionTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -939718441160696078L;

	public static final String NAME_CORRELATION = I18N.getGUILabel("model_explorer.attribute_selection.correlation_name.label");

	public static final String NAME_ID_NESS = I18N.getGUILabel("model_explorer.attribute_selection.idness_name.label");

	public static final String NAME_STABILITY = I18N.getGUILabel("model_explorer.attribute_selection.stability_name.label");

	public static final String NAME_MISSING = I18N.getGUILabel("model_explorer.attribute_selection.missing_name.label");

	public static final String NAME_TEXT_NESS = I18N.getGUILabel("model_explorer.attribute_selection.textness_name.label");

	/**
	 * Integer attributes get a stricter ID-ness limit than nominal ones, because whole numbers
	 * such as counts or measurements are often nearly unique without being identifiers.
	 */
	public static final double ID_NESS_THRESHOLD_NOMINAL = 0.7;
	public static final double ID_NESS_THRESHOLD_INTEGER = 0.99;
	protected static final double TEXT_NESS_THRESHOLD = 0.8;
	protected static final double MISSINGS_THRESHOLD = 0.7;
	protected static final double STABILITY_THRESHOLD = 0.9;
	/**
	 * The two warning limits mark a correlation that is low or high enough for a YELLOW status.
	 * The two removal limits below are stricter and give RED.
	 */
	protected static final double MIN_CORRELATION_WARNING_THRESHOLD = 0.0001;
	protected static final double MAX_CORRELATION_WARNING_THRESHOLD = 0.4;
	protected static final double MIN_CORRELATION_REMOVAL_THRESHOLD = 0.000001;
	protected static final double MAX_CORRELATION_REMOVAL_THRESHOLD = 0.95;

	private static final double AVG_LENGTH_TO_BE_TEXT = 75;

	/**
	 * Above this, a smaller sample is used for statistics
	 */
	private static final int ATTRIBUTE_THRESHOLD_FOR_SMALLER_SAMPLE = 100;

	/**
	 * The samples size for 'big' tables (regarding the number of attributes).
	 */
	private static final int SAMPLE_SIZE_SMALL = 50000;

	/**
	 * The samples size for tables with less attributes.
	 */
	private static final int SAMPLE_SIZE_LARGE = 150000;

	/**
	 * Traffic-light rating of an attribute. It is computed once in addAttribute and shown in
	 * column 1.
	 */
	public static enum Status {
		GREEN, YELLOW, RED
	}

	/**
	 * Holds the row order. Every map below is keyed by attribute name, so attributes that share a
	 * name also share one entry in each map.
	 */
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private Map<String, Boolean> selections = new HashMap<String, Boolean>();
	private Map<String, Status> status = new HashMap<String, Status>();
	private Map<String, Double> labelCorrelations = new HashMap<>();
	private Map<String, Double> idNess = new HashMap<String, Double>();
	private Map<String, Double> missingNess = new HashMap<String, Double>();
	private Map<String, Double> stability = new HashMap<String, Double>();
	private Map<String, Double> textNess = new HashMap<String, Double>();
	private Map<String, String> statisticsToolTips = new HashMap<String, String>();
	/**
	 * Stores the ID-ness limit used for each attribute, so the view can compare getIDNess against
	 * the same value the status was based on.
	 */
	private Map<String, Double> idNessThresholds = new HashMap<String, Double>();
	/**
	 * Holds entries only for attributes where BiasTools returned an explanation. getPotentialBias
	 * therefore gives null for all others.
	 */
	private Map<String, BiasExplanation> biasExplanations = new HashMap<String, BiasExplanation>();

	/**
	 * Adds the given attribute as selected and calculates its statistics, status and tool tip.
	 */
	void addAttribute(Attribute attribute, ExampleSet exampleSet, Attribute label, ModelWizardProcessModel processModel) {
		attributes.add(attribute);
		selections.put(attribute.getName(), true);

		// for some statistics some sampling might be necessary (e.g. covariance)
		// use a deterministic random generator to get the same result on every call
		RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(true, 1992);
		// Each row is kept with probability sample size / row count, unless the set is already
		// small enough, in which case all rows are kept. For example, 300,000 rows with 50
		// attributes use the large size: each row is kept with chance 150000/300000 = 0.5, about
		// 150,000 rows. With 200 attributes the chance is 50000/300000 ≈ 0.17.
		boolean[] samplingSelection = new boolean[exampleSet.size()];
		for (int counter = 0; counter < exampleSet.size(); counter++) {
			if (exampleSet.getAttributes().size() > ATTRIBUTE_THRESHOLD_FOR_SMALLER_SAMPLE) {
				samplingSelection[counter] = (exampleSet.size() <= SAMPLE_SIZE_SMALL)
						|| randomGenerator.nextDouble() < SAMPLE_SIZE_SMALL / (double) exampleSet.size();
			} else {
				samplingSelection[counter] = (exampleSet.size() <= SAMPLE_SIZE_LARGE)
						|| randomGenerator.nextDouble() < SAMPLE_SIZE_LARGE / (double) exampleSet.size();
			}
		}

		double correlationValue = getCorrelation(attribute, exampleSet, label, samplingSelection, processModel);
		labelCorrelations.put(attribute.getName(), correlationValue);
		double idNessValue = getIDNess(attribute, exampleSet, samplingSelection);
		idNess.put(attribute.getName(), idNessValue);
		// Non-integer attributes keep the nominal limit. getIDNess returns NaN for real-valued
		// attributes, and every comparison with NaN is false, so they never reach the ID-ness
		// branches below.
		double idNessThreshold = ID_NESS_THRESHOLD_NOMINAL;
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
			idNessThreshold = ID_NESS_THRESHOLD_INTEGER;
		}
		idNessThresholds.put(attribute.getName(), idNessThreshold);
		double stabilityValue = getStability(attribute, exampleSet, samplingSelection);
		stability.put(attribute.getName(), stabilityValue);
		// Missing share is read from the example set's own statistics over all rows, not from the
		// sample.
		double missingNessValue = getMissingNess(attribute, exampleSet);
		missingNess.put(attribute.getName(), missingNessValue);
		double textNess = getTextNess(attribute, exampleSet, samplingSelection);
		this.textNess.put(attribute.getName(), textNess);
		Status statusValue;
		// mark red if the idness reaches the threshold and it is NOT text or has many missings
		if ((idNessValue >= idNessThreshold) && (textNess < TEXT_NESS_THRESHOLD)) {
			statusValue = Status.RED;
		} else if (idNessValue >= idNessThreshold) {
			statusValue = Status.YELLOW;
		} else if (missingNessValue >= MISSINGS_THRESHOLD) {
			statusValue = Status.RED;
		} else if (stabilityValue >= STABILITY_THRESHOLD) {
			statusValue = Status.RED;
		} else if ((!Double.isNaN(correlationValue)) && (correlationValue <= MIN_CORRELATION_REMOVAL_THRESHOLD)) {
			statusValue = Status.RED;
		} else if ((!Double.isNaN(correlationValue)) && (correlationValue >= MAX_CORRELATION_REMOVAL_THRESHOLD)) {
			statusValue = Status.RED;
			// small corellation?
		} else if ((!Double.isNaN(correlationValue)) && (correlationValue <= MIN_CORRELATION_WARNING_THRESHOLD)) {
			statusValue = Status.YELLOW;
			// high corellation (but maybe not predicting the label)
		} else if ((!Double.isNaN(correlationValue)) && (correlationValue >= MAX_CORRELATION_WARNING_THRESHOLD)) {
			statusValue = Status.YELLOW;
		} else {
			statusValue = Status.GREEN;
		}
		status.put(attribute.getName(), statusValue);

		BiasExplanation potentialBias = BiasTools.checkForBias(exampleSet, attribute);
		if (potentialBias != null) {
			biasExplanations.put(attribute.getName(), potentialBias);
		}

		StringBuilder toolTip = new StringBuilder();
		toolTip.append("<html>");
		toolTip.append("<b>").append(attribute.getName()).append("</b>");
		// The tool tip is HTML so Swing can render bold, italic and line breaks. The bias
		// explanation, if there is one, goes right under the name.
		if (potentialBias != null) {
			toolTip.append("<br /><br /><i>").append(BiasTools.getHTMLExplanation(potentialBias)).append("</i><br />");
		}
		// Text-like nominal columns are labelled as text instead of their value type. Numeric and
		// date columns always show their value type name.
		if (!attribute.isNumerical() && !attribute.isDateTime() && textNess > TEXT_NESS_THRESHOLD) {
			toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.type.tip")).append(":</b> ")
					.append(I18N.getGUILabel("model_explorer.attribute_selection.text.tip"));
		} else {
			toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.type.tip")).append(":</b> ")
					.append(Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]);
		}

		// If every value is missing, only a single all-missing note is shown, because mode, least,
		// minimum, maximum and mean would mean nothing.
		int missingCount = (int) exampleSet.getStatistics(attribute, "unknown");
		if (missingCount != exampleSet.size()) {
			if (attribute.isNominal() && (textNess < TEXT_NESS_THRESHOLD)) {
				int modeIndex = (int) exampleSet.getStatistics(attribute, "mode");
				// Mode and least come back as mapping indices. A negative index is skipped instead
				// of being mapped to a value name.
				if (modeIndex >= 0) {
					String modeValue = attribute.getMapping().mapIndex(modeIndex);
					toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.mode.tip")).append(":</b> ")
							.append(modeValue);
				}
				int leastIndex = (int) exampleSet.getStatistics(attribute, "least");
				if (leastIndex >= 0) {
					String leastValue = attribute.getMapping().mapIndex(leastIndex);
					toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.least.tip"))
							.append(":</b> ").append(leastValue);
				}
			} else if (attribute.isNumerical()) {
				String minValue = Tools.formatIntegerIfPossible(exampleSet.getStatistics(attribute, "minimum"));
				String maxValue = Tools.formatIntegerIfPossible(exampleSet.getStatistics(attribute, "maximum"));
				String avgValue = Tools.formatIntegerIfPossible(exampleSet.getStatistics(attribute, "average"));
				toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.min.tip")).append(":</b> ")
						.append(minValue);
				toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.max.tip")).append(":</b> ")
						.append(maxValue);
				toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.mean.tip")).append(":</b> ")
						.append(avgValue);
			}
			toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.missing.tip")).append(":</b> ")
					.append(missingCount);
		} else {
			toolTip.append("<br><b>").append(I18N.getGUILabel("model_explorer.attribute_selection.all_missing.tip")).append("</b>");

		}
		toolTip.append("</html>");
		statisticsToolTips.put(attribute.getName(), toolTip.toString());
	}

	/**
	 * Resets the list and every statistics map, so that attributes can be added again from
	 * scratch.
	 */
	void clear() {
		attributes.clear();
		selections.clear();
		missingNess.clear();
		idNess.clear();
		idNessThresholds.clear();
		stability.clear();
		labelCorrelations.clear();
		textNess.clear();
		status.clear();
		biasExplanations.clear();
		statisticsToolTips.clear();
	}

	Attribute getAttribute(int row) {
		return attributes.get(row);
	}

	String getStatisticsToolTip(int row) {
		Attribute attribute = attributes.get(row);
		return statisticsToolTips.get(attribute.getName());
	}

	BiasExplanation getPotentialBias(int row) {
		Attribute attribute = attributes.get(row);
		return biasExplanations.get(attribute.getName());
	}

	void setSelected(int row, boolean selected) {
		Attribute attribute = attributes.get(row);
		selections.put(attribute.getName(), selected);
	}

	boolean isSelected(int row) {
		Attribute attribute = attributes.get(row);
		// The Boolean from the map is unboxed to the primitive return type. The same happens in
		// the double getters below.
		return selections.get(attribute.getName());
	}

	double getLabelCorrelation(int row) {
		Attribute attribute = attributes.get(row);
		return labelCorrelations.get(attribute.getName());
	}

	double getIDNess(int row) {
		Attribute attribute = attributes.get(row);
		return idNess.get(attribute.getName());
	}

	double getIDNessThreshold(int row) {
		Attribute attribute = attributes.get(row);
		return idNessThresholds.get(attribute.getName());
	}

	double getMissingNess(int row) {
		Attribute attribute = attributes.get(row);
		return missingNess.get(attribute.getName());
	}

	double getStability(int row) {
		Attribute attribute = attributes.get(row);
		return stability.get(attribute.getName());
	}

	double getTextNess(int row) {
		Attribute attribute = attributes.get(row);
		return textNess.get(attribute.getName());
	}

	@Override
	public int getRowCount() {
		return attributes.size();
	}

	@Override
	public int getColumnCount() {
		// Must match the cases 0 to 8 in getColumnName and getValueAt.
		return 9;
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return I18N.getGUILabel("model_explorer.attribute_selection.column.selected.label");
			case 1:
				return I18N.getGUILabel("model_explorer.attribute_selection.column.status.label");
			case 2:
				return I18N.getGUILabel("model_explorer.attribute_selection.column.quality.label");
			case 3:
				return I18N.getGUILabel("model_explorer.attribute_selection.column.name.label");
			case 4:
				return NAME_CORRELATION;
			case 5:
				return NAME_ID_NESS;
			case 6:
				return NAME_STABILITY;
			case 7:
				return NAME_MISSING;
			case 8:
				return NAME_TEXT_NESS;
			default:
				return null;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Attribute attribute = attributes.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return selections.get(attribute.getName());
			case 1:
				return status.get(attribute.getName());
			case 2:
				// Builds a summary text of four statistics. Each one uses Java's default
				// number-to-text conversion, and a NaN shows as "NaN".
				return I18N.getGUILabel("model_explorer.attribute_selection.correlation_short.label") + ": "
						+ labelCorrelations.get(attribute.getName()) + " / "
						+ I18N.getGUILabel("model_explorer.attribute_selection.idness_short.label") + ": "
						+ idNess.get(attribute.getName()) + " / "
						+ I18N.getGUILabel("model_explorer.attribute_selection.stability_short.label") + ": "
						+ stability.get(attribute.getName()) + " / "
						+ I18N.getGUILabel("model_explorer.attribute_selection.missing_short.label") + ": "
						+ missingNess.get(attribute.getName());
			case 3:
				return attribute.getName();
			case 4:
				return labelCorrelations.get(attribute.getName());
			case 5:
				return idNess.get(attribute.getName());
			case 6:
				return stability.get(attribute.getName());
			case 7:
				return missingNess.get(attribute.getName());
			case 8:
				return textNess.get(attribute.getName());
		}
		return null;
	}

	private double getCorrelation(Attribute attribute, ExampleSet exampleSet, Attribute label, boolean[] sampleSelection,
			ModelWizardProcessModel processModel) {
		// Without a label there is nothing to correlate with. NaN makes addAttribute skip every
		// correlation check.
		if (label == null) {
			return Double.NaN;
		}

		Map<String, Double> calculatedCorrelations = new HashMap<>();
		// A nominal label is split into one 0/1 indicator per class. Classes are first renamed
		// through the class mapping, and putIfAbsent computes each mapped name only once, even
		// when several raw values map to it.
		if (label.isNominal()) {
			// one correlation per (mapped) class value
			Map<String, String> mapping = processModel.getClassMapping();
			for (String labelValue : label.getMapping().getValues()) {
				String labelValueToUse = labelValue;
				if (mapping != null) {
					labelValueToUse = mapping.get(labelValue);
				}
				calculatedCorrelations.putIfAbsent(labelValueToUse, getCorrelationForSingleClass(attribute, exampleSet, label,
						sampleSelection, processModel, null, labelValueToUse));
			}
		} else {
			// A numeric label is either correlated directly, giving one r² returned right away,
			// or, when discretization is on and works, split into one indicator per range.
			DiscretizationModel discretizationModel = getDiscretizationModel(processModel);
			if (discretizationModel == null) {
				return getCorrelationForSingleClass(attribute, exampleSet, label, sampleSelection, processModel, null, null);
			} else {
				Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();
				SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(label.getName());
				for (Tupel<Double, String> rangePair : labelRanges) {
					String currentRange = rangePair.getSecond();
					double correlation = getCorrelationForSingleClass(attribute, exampleSet, label, sampleSelection,
							processModel, discretizationModel, currentRange);
					calculatedCorrelations.put(currentRange, correlation);
				}
			}
		}

		// The result is the largest r² over all classes or ranges, so it lies between 0 and 1.
		// Classes with a NaN correlation are skipped; the result is NaN only if every class is NaN.
		double finalCorrelation = calculatedCorrelations.isEmpty() ? 0.0d : Double.NaN;
		for (Map.Entry<String, Double> singleCorrelation : calculatedCorrelations.entrySet()) {
			double value = singleCorrelation.getValue();
			if (Double.isNaN(value)) {
				continue;
			}
			finalCorrelation = Double.isNaN(finalCorrelation) ? value : Math.max(finalCorrelation, value);
		}

		return finalCorrelation;
	}

	/**
	 * Note this is only calculating the correlation for one class, if there are more than the maximum has to be used.
	 */
	private double getCorrelationForSingleClass(Attribute attribute, ExampleSet exampleSet, Attribute label,
			boolean[] sampleSelection, ModelWizardProcessModel processModel, DiscretizationModel discretizationModel,
			String currentClass) {

		double sumProd = 0d;
		double sumFirst = 0d;
		double sumSecond = 0d;
		double sumFirstSquared = 0d;
		double sumSecondSquared = 0d;
		int counter = 0;
		int exampleCounter = 0;
		for (Example example : exampleSet) {
			// The counter must go up for every example, sampled or not, so it stays aligned with
			// the indices of the selection array.
			if (!sampleSelection[exampleCounter++]) {
				continue;
			}
			double first = example.getValue(attribute);
			// A missing nominal value becomes −1 and so counts as a category of its own. A missing
			// numeric value stays NaN and makes the row be skipped further down.
			if (!attribute.isNumerical() && Double.isNaN(first)) {
				first = -1.0d;
			}
			double second;
			if (label.isNominal()) {
				if (Double.isNaN(example.getValue(label))) {
					second = Double.NaN;
				} else {
					String labelValue = example.getValueAsString(label);
					// The class mapping is applied only when label mapping is on. This lets the
					// row's value match the mapped class names made in getCorrelation.
					if (processModel.isMapLabel()) {
						Map<String, String> mapping = processModel.getClassMapping();
						if (mapping != null) {
							labelValue = mapping.get(labelValue);
						}
					}

					second = labelValue.equals(currentClass) ? 1 : 0;
				}
			} else {
				if (discretizationModel == null) {
					second = example.getValue(label);
				} else {
					second = Double.NaN;
					double value = example.getValue(label);
					if (!Double.isNaN(value)) {
						Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();
						SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(label.getName());
						String thisLabelRange = null;
						// The ranges are walked in sorted order, and the first range whose bound
						// is at least the value is chosen. For bounds 10 and 20, a value of 15
						// fails 15 ≤ 10 and lands in the second range. A value above every bound
						// finds no range, so second stays NaN.
						for (Tupel<Double, String> rangePair : labelRanges) {
							if (value <= rangePair.getFirst()) {
								thisLabelRange = rangePair.getSecond();
								break;
							}
						}
						if (thisLabelRange != null) {
							second = thisLabelRange.equals(currentClass) ? 1 : 0;
						}
					}
				}
			}
			double prod = first * second;
			// A NaN on either side makes the product NaN. Such a row is left out of all sums and
			// of the count, so both variables are summed over the same rows.
			if (!Double.isNaN(prod)) {
				sumProd += prod;
				sumFirst += first;
				sumFirstSquared += first * first;
				sumSecond += second;
				sumSecondSquared += second * second;
				counter++;
			}
		}
		double divisor = Math
				.sqrt((counter * sumFirstSquared - sumFirst * sumFirst) * (counter * sumSecondSquared - sumSecond * sumSecond));
		double r;
		// A zero divisor means one side has no variance, for example a class that never or always
		// occurs. r is then NaN, and getCorrelation skips it.
		if (Tools.isEqual(divisor, 0)) {
			r = Double.NaN;
		} else {
			r = (counter * sumProd - sumFirst * sumSecond) / divisor;
		}
		return r * r;
	}
	/**
	 * Returns null when discretization is off or fails. The failure is logged, and the caller then
	 * correlates the raw numeric label instead.
	 */
	private DiscretizationModel getDiscretizationModel(ModelWizardProcessModel processModel) {
		if (processModel.isDiscretizeLabel()) {
			try {
				return DiscretizationTools.getDiscretizationModel(processModel.getExampleSet(), processModel.getLabelName(),
						processModel.getDiscretizationType(), processModel.getNumberOfDiscretizedClasses());
			} catch (OperatorException e) {
				LogService.getRoot().log(Level.SEVERE, "Error during discretization.", e);
			}
		}

		return null;
	}
	/**
	 * Returns a value between 0 and 1. 0 means everyone has the same value, 1 means all examples have a different value.
	 */
	private double getIDNess(Attribute attribute, ExampleSet exampleSet, boolean[] sampleSelection) {
		// Only nominal and integer attributes are rated. For real values, distinct counts would
		// say little.
		if (!attribute.isNominal() && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
			return Double.NaN;
		}
		Set<String> values = new HashSet<String>();
		int exampleCounter = 0;
		int sampledCount = 0;
		for (Example example : exampleSet) {
			if (!sampleSelection[exampleCounter++]) {
				continue;
			}
			sampledCount++;
			double doubleValue = example.getValue(attribute);
			if (!Double.isNaN(doubleValue)) {
				String value = example.getValueAsString(attribute);
				values.add(value);
			}
		}
		// The divisor counts sampled rows including missing ones, so missing values lower the
		// score. For example, 10 sampled rows with 4 missing and 6 distinct values give 0.6. With
		// no sampled rows the result is 0/0.0 = NaN.
		return values.size() / (double) (sampledCount);
	}

	private double getMissingNess(Attribute attribute, ExampleSet exampleSet) {
		// Counted over all examples, not the sample. An empty set gives a zero divisor, and the
		// result is NaN or infinite under double division.
		return exampleSet.getStatistics(attribute, "unknown") / exampleSet.size();
	}

	/**
	 * Returns the relative portion of the most common value
	 */
	private double getStability(Attribute attribute, ExampleSet exampleSet, boolean[] sampleSelection) {
		Map<String, Integer> valueCounts = new HashMap<String, Integer>();
		int counter = 0;
		int exampleCounter = 0;
		for (Example e : exampleSet) {
			if (!sampleSelection[exampleCounter++]) {
				continue;
			}
			double doubleValue = e.getValue(attribute);
			if (!Double.isNaN(doubleValue)) {
				String value = e.getValueAsString(attribute);
				Integer currentCount = valueCounts.get(value);
				if (currentCount == null) {
					valueCounts.put(value, 1);
				} else {
					valueCounts.put(value, currentCount + 1);
				}
				counter++;
			}
		}
		// Starting at 1 keeps maxCount at 1 for an empty map. That case is then caught by the
		// counter check below.
		int maxCount = 1;
		for (Integer count : valueCounts.values()) {
			if (count > maxCount) {
				maxCount = count;
			}
		}
		if (counter == 0) {
			return Double.NaN;
		} else {
			return maxCount / (double) (counter);
		}
	}

	private double getTextNess(Attribute attribute, ExampleSet exampleSet, boolean[] sampleSelection) {
		// Numeric and date columns are never text, so they score 0. This keeps them out of the
		// text labelling in the tool tip.
		if ((attribute.isNumerical()) || (attribute.isDateTime())) {
			return 0;
		}
		Set<String> values = new HashSet<String>();

		int cellsWithTokenLimiterCount = 0;
		int lengthSum = 0;
		int counter = 0;
		int exampleCounter = 0;
		for (Example e : exampleSet) {
			if (!sampleSelection[exampleCounter++]) {
				continue;
			}
			double doubleValue = e.getValue(attribute);
			if (!Double.isNaN(doubleValue)) {
				String stringValue = e.getValueAsString(attribute);
				values.add(stringValue);
				lengthSum += stringValue.length();
				// A value that splits into more than one part on whitespace counts as a cell with
				// several words.
				String[] tokens = stringValue.split("\\s+");
				if (tokens.length > 1) {
					cellsWithTokenLimiterCount++;
				}
				counter++;
			}
		}
		if (counter == 0) {
			return Double.NaN;
		} else {
			// This is just a heuristic
			double idNess = values.size() / (double) (counter);
			double cellsWithLimitersFraction = cellsWithTokenLimiterCount / (double) (counter);
			double avgLength = lengthSum / (double) (counter);
			// Each of the three parts lies between 0 and 1, so their mean does too. For example,
			// all-distinct values (1.0), half of the cells with several words (0.5) and an average
			// length of 30 (30/75 = 0.4) give (1.0 + 0.5 + 0.4) / 3 ≈ 0.63.
			double avgLengthScore = 1;
			if (avgLength < AVG_LENGTH_TO_BE_TEXT) {
				avgLengthScore = avgLength / AVG_LENGTH_TO_BE_TEXT;
			}
			return (idNess + cellsWithLimitersFraction + avgLengthScore) / 3.0d;
		}
	}

}
