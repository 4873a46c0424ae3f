/*
 * Describes nominal outliers in one attribute and offers three fixes: deselecting the attribute,
 * filtering out the flagged rows, and replacing each outlier value with its mapped replacement.
 * The fixes are stored under their own keys in insertion order, and setFixOperator looks one up by
 * key. The recommended fix is filtering the examples. The reported count is a number of rows, not
 * of distinct outlier values.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultIssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.DeselectAttributeFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.FilterExampleFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.ReplaceNominalValuesFix;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NominalOutlierCheckResult extends AbstractDefaultIssueResult {

	public static final String NAME = "Nominal Outliers";
	public static final String KEY = "nominal_outlier_check_result";
	public static final String DESCRIPTION = "This column has %d outliers.";

	private final Map<QualityFixType, FixCreator<FixConfigurationDto>> possibleFixes;

	private final String attributeName;
	/**
	 * NominalOutlierCheck passes the size of its row-id list here, so three rows holding the same
	 * rare category count as 3.
	 */
	private final int outlierCount;

	public NominalOutlierCheckResult(String attributeName, int outlierCount, IdAttributeInfoContainer idAttributeInfoContainer,
			String filterExampleHelperAttName, List<Integer> filterExampleIds, Map<String, String> outlierReplaceMap) {

		possibleFixes = new LinkedHashMap<>();

		FixCreator fix;

		//Deselects attribute
		fix = new DeselectAttributeFix(Collections.singletonList(attributeName));
		possibleFixes.put(fix.getKey(), fix);

		//Filters examples in which nominal outliers occur
		fix = new FilterExampleFix(idAttributeInfoContainer, filterExampleHelperAttName, filterExampleIds, false);
		possibleFixes.put(fix.getKey(), fix);

		//Replaces nominal outliers with the most frequent category
		fix = new ReplaceNominalValuesFix(Collections.singletonList(attributeName), outlierReplaceMap, true);
		possibleFixes.put(fix.getKey(), fix);

		this.attributeName = attributeName;
		this.outlierCount = outlierCount;
	}

	@Override
	public Map<QualityFixType, FixCreator<FixConfigurationDto>> getPossibleFixes() {
		return possibleFixes;
	}

	/**
	 * @param key fix operation key
	 * @return fix operation
	 */
	@Override
	public FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key) {
		// Throws IllegalArgumentException when no fix is stored under the key.
		return DataQualityHelper.getFromMapOrException(key, "possible fix", possibleFixes);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		// With outlierCount 3 this yields "This column has 3 outliers."
		return String.format(DESCRIPTION, outlierCount);
	}

	@Override
	protected String getIssueAttNameOrNull() {
		return attributeName;
	}

	@Override
	protected QualityFixType getRecommendedFixKey() {
		return QualityFixType.FILTER_EXAMPLES;
	}
}
