/*
 * Reports missing values in one attribute. It refreshes the attribute's statistics and reads the
 * count of unknown values. When any exist, it returns a single MissingValuesCheckResult carrying
 * the percentage of missing rows; otherwise the returned list is empty.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractAttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;

import java.util.ArrayList;
import java.util.List;

public class MissingValuesCheck extends AbstractAttributeQualityCheck {

	public static final QualityCheckType KEY = QualityCheckType.MISSING_VALUES_CHECK;
	public static final String DESCRIPTION = "";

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
		List<IssueResult<? extends IssueResultInfoDto>> result = new ArrayList<>();

		Attribute attribute = attributeRole.getAttribute();

		// Statistics are recomputed first so that the unknown count read next reflects the data as
		// it is now.
		data.recalculateAttributeStatistics(attribute);
		double missingCount = data.getStatistics(attribute, "unknown");
		if (missingCount > 0) {
			// Example: 5 missing values in 200 rows gives 5 * 100 / 200 = 2.5.
			double missingPercentage = missingCount * 100 / data.size();
			result.add(new MissingValuesCheckResult(attribute.getName(), missingPercentage));
		}

		return result;
	}
}
