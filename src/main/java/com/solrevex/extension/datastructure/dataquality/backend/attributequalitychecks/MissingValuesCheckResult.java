/*
 * Describes a missing-values issue for one attribute and offers three fixes for it: deselecting
 * the attribute, replacing its missing values, and a series-style replacement of them. Each fix is
 * built for just that attribute and stored under its own key in insertion order. Callers of
 * getPossibleFixes see the fixes in that order, and setFixOperator picks one by key. The
 * recommended fix is the plain missing-value replacement.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultIssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.DeselectAttributeFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.ReplaceMissingsFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.ReplaceMissingsSeriesFix;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MissingValuesCheckResult extends AbstractDefaultIssueResult {

	public static final String NAME = "Missing Values";
	public static final String KEY = "missing_values_check_result";
	public static final String DESCRIPTION = "%.2f%% of all values in this data column are missing.";

	/**
	 * Keyed by each fix's own getKey(); a fix reporting the same key as an earlier one would
	 * overwrite that entry.
	 */
	private final Map<QualityFixType, FixCreator<FixConfigurationDto>> possibleFixes;

	private final String attributeName;
	private final double missingPercentage;

	public MissingValuesCheckResult(String attributeName, double missingPercentage) {

		possibleFixes = new LinkedHashMap<>();

		FixCreator fix;

		//Deselects attribute
		fix = new DeselectAttributeFix(Collections.singletonList(attributeName));
		possibleFixes.put(fix.getKey(), fix);

		//Replaces missings
		fix = new ReplaceMissingsFix(Collections.singletonList(attributeName));
		possibleFixes.put(fix.getKey(), fix);

		//Series data replacement
		fix = new ReplaceMissingsSeriesFix(Collections.singletonList(attributeName));
		possibleFixes.put(fix.getKey(), fix);

		this.attributeName = attributeName;
		this.missingPercentage = missingPercentage;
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
	public FixCreator setFixOperator(QualityFixType key) {
		// Throws IllegalArgumentException naming the key when this result offers no fix under it.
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
		// The percentage is printed with two decimals, so 2.5 becomes "2.50% of all values in this
		// data column are missing."
		return String.format(DESCRIPTION, missingPercentage);
	}

	@Override
	protected String getIssueAttNameOrNull() {
		return attributeName;
	}

	@Override
	protected QualityFixType getRecommendedFixKey() {
		return QualityFixType.REPLACE_MISSINGS;
	}
}
