// Stand-in for the SolreVex Studio core: helpers for operator parameters.
package com.solrevex.tools;

import java.util.List;

import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;

public final class ProcessTools {

	private ProcessTools() {}

	/** Marks the subset selector's filter type parameter as the operator's primary one (or not); returns the list. */
	public static List<ParameterType> setSubsetSelectorPrimaryParameter(List<ParameterType> types, boolean primary) {
		for (ParameterType type : types) {
			if (AttributeSubsetSelector.PARAMETER_FILTER_TYPE.equals(type.getKey())) {
				type.setPrimary(primary);
				break;
			}
		}
		return types;
	}
}
