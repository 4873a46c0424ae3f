package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;

/** An issue shown by the standard information alone. */
public abstract class AbstractDefaultIssueResult extends AbstractIssueResult<IssueResultInfoDto> {

	@Override
	public IssueResultInfoDto getIssueResultInfoDto() {
		return getStandardResultInfoDto();
	}
}
