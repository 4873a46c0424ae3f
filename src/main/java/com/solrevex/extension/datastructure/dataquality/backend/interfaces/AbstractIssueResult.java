package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An issue that knows its attribute and recommended fix, and shows its possible fixes. */
public abstract class AbstractIssueResult<T extends IssueResultInfoDto> implements IssueResult<T> {

	/** The name of the attribute that has the issue, or null for an issue of the whole data set. */
	protected abstract String getIssueAttNameOrNull();

	protected abstract QualityFixType getRecommendedFixKey();

	@Override
	public FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key, FixConfigurationDto configuration) {
		FixCreator<FixConfigurationDto> fix = setFixOperator(key);
		fix.configureFix(configuration);
		return fix;
	}

	/** Name, description, attribute, recommended fix and the possible fixes with their configurations. */
	protected IssueResultInfoDto getStandardResultInfoDto() {
		List<IssueResultInfoDto.PossibleFixContainer> fixes = new ArrayList<>();
		for (Map.Entry<QualityFixType, FixCreator<FixConfigurationDto>> entry : getPossibleFixes().entrySet()) {
			FixCreator<FixConfigurationDto> fix = entry.getValue();
			fixes.add(new IssueResultInfoDto.PossibleFixContainer(entry.getKey(), fix.getName(), fix.getDescription(),
					fix.getConfigurationDto()));
		}
		return new IssueResultInfoDto(getName(), getDescription(), getIssueAttNameOrNull(), getRecommendedFixKey(), fixes);
	}
}
