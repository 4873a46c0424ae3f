/*
 * Declares a check run once on a whole example set that returns its issues. Unlike the attribute
 * check, it takes no attribute role and has no createKey.
 */
package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;
import com.solrevex.example.ExampleSet;

import java.util.List;

/** A check of a whole data set. */
public interface DataSetQualityCheck {

	QualityCheckType getKey();

	String getDescription();

	List<IssueResult<IssueResultInfoDto>> checkExampleSet(ExampleSet data);
}
