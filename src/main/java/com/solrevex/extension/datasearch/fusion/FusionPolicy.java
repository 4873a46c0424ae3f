package com.solrevex.extension.datasearch.fusion;

import java.util.Date;
import java.util.List;

/**
 * A way of choosing one value among the conflicting values of duplicates.
 */
public interface FusionPolicy {

	String getName();

	boolean supportsDateValues();

	boolean supportsNominalValues();

	boolean supportsNumericValues();

	double getFusionResultDouble(List<FusionValue<Double>> values);

	String getFusionResultString(List<FusionValue<String>> values);

	Date getFusionResultDate(List<FusionValue<Date>> values);

	/** Whether the last result was decided without a tie. */
	boolean isResultObvious();
}
