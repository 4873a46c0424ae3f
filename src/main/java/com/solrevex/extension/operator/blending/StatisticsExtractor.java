/*
 * Turns an example set into a summary with one row per attribute, counting special attributes too.
 * The row gives the attribute's name, role, value type and missing count, numeric minimum,
 * maximum, average and deviation, nominal value frequencies, and the date range with its duration.
 * modifyMetaData declares the same fourteen columns and the row count at design time. apply first
 * recalculates statistics, gathers sorted nominal counts per row, then fills each column through
 * builder lambdas keyed by row index.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.ValueAndCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Operator that creates an example set with one row of statistics
 * for each attribute of the input example set.
 *
 */
public class StatisticsExtractor extends AbstractExampleSetProcessing {


	/**
	 * Pieces used to build the value list, e.g. "red (5)" and the "... [3 more]"-style tail.
	 */
	private static final String LABEL_DOTS = "...";
	private static final String PARENTHESIS_CLOSE = ")";
	private static final String PARANTHESIS_OPEN = " (";
	private static final String BRACKET_OPEN = " [";
	private static final String BRACKET_CLOSE = "]";
	private static final String WHITESPACE = " ";

	private static final String SHORT_DAY = "d";
	private static final String SHORT_HOUR = "h";
	private static final String SHORT_MINUTE = "m";
	private static final String SHORT_SECOND = "s";

	/**
	 * Unit factors for formatDuration; their full product, 86,400,000, is the milliseconds in a
	 * day.
	 */
	private static final double MS_IN_S = 1000D;
	private static final double S_IN_M = 60D;
	private static final double M_IN_H = 60D;
	private static final double H_IN_D = 24D;


	public StatisticsExtractor(OperatorDescription description) {
		super(description);
	}



	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {

		// A new metadata object is built, so none of the input's columns are carried over, only
		// the summary columns.
		ExampleSetMetaData emd = new ExampleSetMetaData();


		emd.addAttribute(new AttributeMetaData("Name", Ontology.NOMINAL));
		emd.addAttribute(new AttributeMetaData("Role", Ontology.NOMINAL));
		emd.addAttribute(new AttributeMetaData("Type", Ontology.NOMINAL));
		emd.addAttribute(new AttributeMetaData("Missing", Ontology.INTEGER));
		emd.addAttribute(new AttributeMetaData("Minimum", Ontology.REAL));
		emd.addAttribute(new AttributeMetaData("Maximum", Ontology.REAL));
		emd.addAttribute(new AttributeMetaData("Average", Ontology.REAL));
		emd.addAttribute(new AttributeMetaData("Deviation", Ontology.REAL));
		emd.addAttribute(new AttributeMetaData("Least", Ontology.NOMINAL));
		emd.addAttribute(new AttributeMetaData("Most", Ontology.NOMINAL));
		emd.addAttribute(new AttributeMetaData("Values", Ontology.NOMINAL));
		emd.addAttribute(new AttributeMetaData("Earliest Date", Ontology.DATE_TIME));
		emd.addAttribute(new AttributeMetaData("Latest Date", Ontology.DATE_TIME));
		emd.addAttribute(new AttributeMetaData("Duration", Ontology.NOMINAL));

		// One summary row per attribute, regular and special alike, matching the builder's blank
		// size in apply.
		emd.setNumberOfExamples(metaData.getAllAttributes().size());

		return emd;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// Recalculated first so that every getStatistics call below reflects the current data.
		exampleSet.recalculateAllAttributeStatistics();

		Attribute name = AttributeFactory.createAttribute("Name", Ontology.NOMINAL);
		Attribute role = AttributeFactory.createAttribute("Role", Ontology.NOMINAL);
		Attribute type = AttributeFactory.createAttribute("Type", Ontology.NOMINAL);
		Attribute missing = AttributeFactory.createAttribute("Missing", Ontology.INTEGER);
		Attribute minimum = AttributeFactory.createAttribute("Minimum", Ontology.REAL);
		Attribute maximum = AttributeFactory.createAttribute("Maximum", Ontology.REAL);
		Attribute average = AttributeFactory.createAttribute("Average", Ontology.REAL);
		Attribute deviation = AttributeFactory.createAttribute("Deviation", Ontology.REAL);
		Attribute least = AttributeFactory.createAttribute("Least", Ontology.NOMINAL);
		Attribute most = AttributeFactory.createAttribute("Most", Ontology.NOMINAL);
		Attribute values = AttributeFactory.createAttribute("Values", Ontology.NOMINAL);
		Attribute earliest = AttributeFactory.createAttribute("Earliest Date", Ontology.DATE_TIME);
		Attribute latest = AttributeFactory.createAttribute("Latest Date", Ontology.DATE_TIME);
		Attribute duration = AttributeFactory.createAttribute("Duration", Ontology.NOMINAL);

		// Enters these strings into the nominal mappings before any row is filled.
		role.getMapping().mapString("regular");
		least.getMapping().mapString("?");
		most.getMapping().mapString("?");
		values.getMapping().mapString("?");

		// Creates one blank row per attribute; each column filler is then called with the row
		// index.
		ExampleSetBuilder builder = ExampleSets.from(name, role, type, missing, minimum, maximum, average, deviation, least, most, values, earliest, latest, duration)
				.withBlankSize(exampleSet.getAttributes().allSize());

		// oldAttributes maps each row index to its attribute in allAttributes order, which is the
		// order the fillers rely on.
		Attribute[] oldAttributes = new Attribute[exampleSet.getAttributes().allSize()];
		Map<Integer, List<ValueAndCount>> counts = new HashMap<>();
		int attributeIndex = 0;
		Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			oldAttributes[attributeIndex] = attribute;
			if (attribute.isNominal()) {
				// Nominal attributes with no mapped values get no counts entry, so their Least,
				// Most and Values cells stay missing.
				int totalNumberOfValues = attribute.getMapping().size();
				if (totalNumberOfValues > 0) {
					Iterator<String> it = attribute.getMapping().getValues().iterator();
					List<ValueAndCount> nominalValues = new ArrayList<>();
					while (it.hasNext()) {
						String value = it.next();
						nominalValues.add(new ValueAndCount(value, (int)exampleSet.getStatistics(attribute, Statistics.COUNT, value)));
					}
					// Sorted by ValueAndCount's own ordering. Most takes the first entry and Least
					// takes the last.
					Collections.sort(nominalValues);
					counts.put(attributeIndex, nominalValues);
				}
			}
			attributeIndex++;
		}

		builder.withColumnFiller(name, index -> name.getMapping().mapString(oldAttributes[index].getName()));
		// Special attributes show their role name; regular attributes get a missing value here.
		builder.withColumnFiller(role, index -> {
			AttributeRole r = exampleSet.getAttributes().getRole(oldAttributes[index]);
			if (r.isSpecial()) {
				return role.getMapping().mapString(r.getSpecialName());
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(type, index -> type.getMapping().mapString(Ontology.VALUE_TYPE_NAMES[oldAttributes[index].getValueType()]));
		// Number of unknown values in the attribute.
		builder.withColumnFiller(missing, index -> exampleSet.getStatistics(oldAttributes[index], Statistics.UNKNOWN));
		builder.withColumnFiller(minimum, index -> {
			if (oldAttributes[index].isNumerical()) {
				return exampleSet.getStatistics(oldAttributes[index], Statistics.MINIMUM);
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(maximum, index -> {
			if (oldAttributes[index].isNumerical()) {
				return exampleSet.getStatistics(oldAttributes[index], Statistics.MAXIMUM);
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(average, index -> {
			if (oldAttributes[index].isNumerical()) {
				return exampleSet.getStatistics(oldAttributes[index], Statistics.AVERAGE);
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(deviation, index -> {
			if (oldAttributes[index].isNumerical()) {
				// Deviation is the square root of the variance statistic, e.g. a variance of 4
				// gives 2.
				return Math.sqrt(exampleSet.getStatistics(oldAttributes[index], Statistics.VARIANCE));
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(least, index -> {
			List<ValueAndCount> nomValues = counts.get(index);
			if (nomValues == null) {
				return Double.NaN;
			} else {
				// Least stores only the value, while Most also appends the count in parentheses.
				return least.getMapping().mapString(nomValues.get(nomValues.size()-1).getValue());
			}
		});
		builder.withColumnFiller(most, index -> {
			List<ValueAndCount> nomValues = counts.get(index);
			if (nomValues == null) {
				return Double.NaN;
			} else {
				return most.getMapping().mapString(formatValueAndCount(nomValues.get(0)));
			}
		});
		builder.withColumnFiller(values, index -> {
			List<ValueAndCount> nomValues = counts.get(index);
			if (nomValues == null) {
				return Double.NaN;
			} else {
				return most.getMapping().mapString(formatValueAndCount(nomValues.get(nomValues.size()-1)));
			}
		});
		// Stores the comma-separated list of values with counts, truncated by getValueStrings.
		builder.withColumnFiller(values, index -> {
			List<ValueAndCount> nomValues = counts.get(index);
			if (nomValues == null) {
				return Double.NaN;
			} else {
				return values.getMapping().mapString(getValueStrings(nomValues));
			}
		});
		// Date columns hold the attribute's minimum and maximum as time values; non-date
		// attributes stay missing.
		builder.withColumnFiller(earliest, index -> {
			if (oldAttributes[index].isDateTime()) {
				return 	exampleSet.getStatistics(oldAttributes[index], Statistics.MINIMUM);
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(latest, index -> {
			if (oldAttributes[index].isDateTime()) {
				return 	exampleSet.getStatistics(oldAttributes[index], Statistics.MAXIMUM);
			} else {
				return Double.NaN;
			}
		});
		builder.withColumnFiller(duration, index -> {
			if (oldAttributes[index].isDateTime()) {
				return 	duration.getMapping().mapString(formatDuration(exampleSet, oldAttributes[index]));
			} else {
				return Double.NaN;
			}
		});
		return builder.build();
	}

	/**
	 * Formats up to 20 values as "value (count)" and counts the rest. With 23 values, the 20
	 * entries are followed by "... [3 " plus a localized word and "]".
	 */
	private String getValueStrings(List<ValueAndCount> nominalValues) {
		List<String> list = new LinkedList<>();

		Iterator<ValueAndCount> it;
		int maxDisplayValues = 20;

		it = new LinkedList<>(nominalValues).iterator();
		int n = 0;
		while (it.hasNext() && n < maxDisplayValues) {
			ValueAndCount value = it.next();
			n++;
			list.add(formatValueAndCount(value));
		}
		int omittedCount = 0;
		while (it.hasNext()) {
			it.next();
			omittedCount++;
		}
		if (omittedCount > 0) {
			list.add(LABEL_DOTS + BRACKET_OPEN + omittedCount + WHITESPACE
							+ I18N.getMessage(I18N.getGUIBundle(), "gui.label.attribute_statistics.statistics.values_more") + BRACKET_CLOSE);
		}

		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String valueString : list) {
				sb.append(valueString);
				// The separator goes between entries only, never after the last one.
				if (count < list.size() - 1) {
					sb.append(", ");
				}
			count++;
		}
		return sb.toString();
	}

	private String formatValueAndCount(ValueAndCount value) {
		return value.getValue() + PARANTHESIS_OPEN + value.getCount() + PARENTHESIS_CLOSE;
	}


	/**
	 * Renders max minus min as text: whole days for DATE, whole hours for TIME, and days, hours,
	 * minutes and seconds for DATE_TIME. Other types give an empty string.
	 */
	private String formatDuration(ExampleSet exampleSet, Attribute attribute) {
		String days = WHITESPACE + I18N.getMessage(I18N.getGUIBundle(), "gui.label.attribute_statistics.statistics.days.label");
		String hours = WHITESPACE + I18N.getMessage(I18N.getGUIBundle(), "gui.label.attribute_statistics.statistics.hours.label");
		// The long casts drop any fractional milliseconds before the difference is taken.
		long minMilliseconds = (long) exampleSet.getStatistics(attribute, Statistics.MINIMUM);
		long maxMilliseconds = (long) exampleSet.getStatistics(attribute, Statistics.MAXIMUM);

		long difference = maxMilliseconds - minMilliseconds;
		String dura = "";
		if (attribute.getValueType() == Ontology.DATE) {
			// Floor to whole days, e.g. 172,800,000 ms gives "2" plus the localized day label.
			dura += Tools.formatIntegerIfPossible(Math.floor(difference / (M_IN_H * S_IN_M * MS_IN_S * H_IN_D)), 3) + days;
		} else if (attribute.getValueType() == Ontology.TIME) {
			dura += Tools.formatIntegerIfPossible(Math.floor(difference / (M_IN_H * S_IN_M * MS_IN_S)), 3) + hours;
		} else if (attribute.getValueType() == Ontology.DATE_TIME) {
			// Breaks the span down by remainders. 90,061,000 ms is 1 day with 3,661,000 left, then
			// 1 hour with 61,000 left, then 1 minute with 1,000 left, then 1 second, giving "1d 1h
			// 1m 1s".
			dura += Tools.formatIntegerIfPossible(Math.floor(difference / (M_IN_H * S_IN_M * MS_IN_S * H_IN_D)), 3) + SHORT_DAY;
			dura += WHITESPACE;
			double leftoverMilliSeconds = difference % (M_IN_H * S_IN_M * MS_IN_S * H_IN_D);
			dura += Tools.formatIntegerIfPossible(Math.floor(leftoverMilliSeconds / (M_IN_H * S_IN_M * MS_IN_S)), 3) + SHORT_HOUR;
			dura += WHITESPACE;
			leftoverMilliSeconds = leftoverMilliSeconds % (M_IN_H * S_IN_M * MS_IN_S);
			dura += Tools.formatIntegerIfPossible(Math.floor(leftoverMilliSeconds / (S_IN_M * MS_IN_S)), 3) + SHORT_MINUTE;
			dura += WHITESPACE;
			leftoverMilliSeconds = leftoverMilliSeconds % (S_IN_M * MS_IN_S);
			dura += Tools.formatIntegerIfPossible(Math.floor(leftoverMilliSeconds / MS_IN_S), 3) + SHORT_SECOND;
		}
		return dura;
	}


}
