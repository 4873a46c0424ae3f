package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.Map;

/** A quality issue found in a data set, with the fixes that may mend it. */
public interface IssueResult<T extends IssueResultInfoDto> {

	String getKey();

	String getName();

	String getDescription();

	Map<QualityFixType, FixCreator<FixConfigurationDto>> getPossibleFixes();

	/** The possible fix of that key, to be used. */
	FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key);

	/** The possible fix of that key, configured by the configuration, to be used. */
	FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key, FixConfigurationDto configuration);

	/** What the web page shows of this issue. */
	T getIssueResultInfoDto();
}
