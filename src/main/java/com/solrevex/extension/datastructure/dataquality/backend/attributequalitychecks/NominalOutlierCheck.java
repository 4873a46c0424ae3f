/*
 * Finds rare categories in a nominal attribute by running a Tukey test on the log relative
 * frequencies of its values. It builds a small example set with one row per occurring value and
 * learns a TukeyTestModel on it. It flags each value whose test result reaches the threshold and
 * picks the most frequent value as the replacement. It then records the 1-based positions of rows
 * holding a flagged value. If there are any, it returns one NominalOutlierCheckResult carrying
 * those positions, the outlier-to-replacement map and a helper attribute name not used in the
 * data. Non-nominal attributes and data without outliers yield an empty list.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractAttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;
import com.solrevex.extension.operator.outliers.TukeyTestModel;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class NominalOutlierCheck extends AbstractAttributeQualityCheck {

	public static final QualityCheckType KEY = QualityCheckType.NOMINAL_OUTLIER_CHECK;
	public static final String DESCRIPTION = "";

	/**
	 * Compared with the first component of each Tukey result; a value is flagged when that
	 * component is greater than or equal to this threshold.
	 */
	private final double threshold;

	public NominalOutlierCheck(double threshold) {
		this.threshold = threshold;
	}

	@Override
	public QualityCheckType getKey() {
		return KEY;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public List<IssueResult<? extends IssueResultInfoDto>> checkAttribute(ExampleSet data, AttributeRole attributeRole) {
		Attribute attribute = attributeRole.getAttribute();
		List<IssueResult<? extends IssueResultInfoDto>> results = new ArrayList<>();

		if (!attribute.isNominal()) {
			return results;
		}

		data.recalculateAttributeStatistics(attribute);
		int size = data.size();
		// one row per occurring value with the logarithm of its relative frequency
		Attribute valueAttribute = AttributeFactory.createAttribute("Value", Ontology.NOMINAL);
		Attribute frequencyAttribute = AttributeFactory.createAttribute("Frequency", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(valueAttribute, frequencyAttribute);
		String[] values = attribute.getMapping().getValues().toArray(new String[]{});
		for (String value : values) {
			double counter = data.getStatistics(attribute, "count", value);
			// Values in the mapping that never occur are skipped, because their logarithm would be
			// negative infinity. Example: with 100 rows and counts 90, 9 and 1, the rows get log
			// 0.9 ≈ -0.105, log 0.09 ≈ -2.41 and log 0.01 ≈ -4.61.
			if (counter > 0) {
				builder.addRow(new double[]{valueAttribute.getMapping().mapString(value), Math.log(counter / size)});
			}
		}
		ExampleSet frequencyData = builder.build();
		frequencyData.recalculateAllAttributeStatistics();
		TukeyTestModel tukeyTestModel = new TukeyTestModel(frequencyData, true);
		tukeyTestModel.learn(frequencyData, new LinkedHashSet<>(Collections.singleton(frequencyAttribute)));
		String replaceValue = "";
		double maxFrequency = Double.NEGATIVE_INFINITY;
		List<String> outlierValues = new ArrayList<>();
		for (Example example : frequencyData) {
			String value = example.getValueAsString(valueAttribute);
			double frequency = example.getValue(frequencyAttribute);
			Pair<Double, String> tukeyTestResult = tukeyTestModel.getTukeyResult(frequencyAttribute, frequency);
			if (tukeyTestResult.getFirst() >= threshold) {
				outlierValues.add(value);
			}
			// Tracks the highest log frequency, which belongs to the highest count. On ties, the
			// first value seen keeps the slot.
			if (frequency > maxFrequency) {
				maxFrequency = frequency;
				replaceValue = value;
			}
		}
		if (outlierValues.isEmpty()) {
			return results;
		}
		LinkedHashMap<String, String> outlierReplaceMap = new LinkedHashMap<>();
		String finalReplaceValue = replaceValue;
		outlierValues.forEach(outlierValue -> outlierReplaceMap.put(outlierValue, finalReplaceValue));
		List<Integer> outlierIds = new ArrayList<>();
		// Row ids start at 1 and follow the iteration order of data.
		int exampleIndex = 1;
		for (Example example : data) {
			String value = example.getValueAsString(attribute);
			if (outlierReplaceMap.containsKey(value)) {
				outlierIds.add(exampleIndex);
			}
			exampleIndex++;
		}
		if (!outlierIds.isEmpty()) {
			// Appends numeric suffixes to "filter_examples" until the name is not an existing
			// attribute.
			String helperAttName = DataQualityHelper.getHelperAttName(data.getAttributes(), "filter_examples");
			results.add(new NominalOutlierCheckResult(attribute.getName(), outlierIds.size(),
					new IdAttributeInfoContainer(data), helperAttName, outlierIds, outlierReplaceMap));
		}
		return results;
	}
}
