// Stand-in for the SolreVex Studio core: helpers for operator parameters.
package com.solrevex.tools;

import java.util.List;

import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;

public final class ProcessTools {

	private ProcessTools() {}

	/** Makes the process run inside the parent: without a location of its own, it resolves relative entries as the parent does. */
	public static void setParentProcess(com.solrevex.Process process, com.solrevex.Process parent) {
		if (process.getProcessLocation() == null && parent != null) {
			process.setProcessLocation(parent.getProcessLocation());
		}
	}

	/** Marks where the process came from; the stand-in keeps no origin. */
	public static void setProcessOrigin(com.solrevex.Process process) {
		// no process origin is recorded here
	}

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
