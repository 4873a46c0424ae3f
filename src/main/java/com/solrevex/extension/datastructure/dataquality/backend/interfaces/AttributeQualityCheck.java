package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;

import java.util.List;

/** A check of one attribute of a data set. */
public interface AttributeQualityCheck {

	QualityCheckType getKey();

	String getDescription();

	List<IssueResult<? extends IssueResultInfoDto>> checkAttribute(ExampleSet data, AttributeRole attributeRole);

	/** The key of this check's issue with the attribute. */
	String createKey(AttributeRole attributeRole);
}
