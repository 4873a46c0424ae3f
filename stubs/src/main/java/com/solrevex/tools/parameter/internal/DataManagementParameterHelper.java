// Stand-in for the SolreVex Studio core: the data management an operator's "datamanagement" parameter chooses.
package com.solrevex.tools.parameter.internal;

import com.solrevex.example.utils.ExampleSetBuilder.DataManagement;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

public final class DataManagementParameterHelper {

	public static final String PARAMETER_DATAMANAGEMENT = "datamanagement";

	private DataManagementParameterHelper() {
	}

	/** The chosen data management; undefined where the operator has no such parameter set. */
	public static DataManagement getSelectedDataManagement(Operator operator) throws UndefinedParameterError {
		String value = operator.getParameter(PARAMETER_DATAMANAGEMENT);
		if (value == null) {
			throw new UndefinedParameterError(PARAMETER_DATAMANAGEMENT);
		}
		DataManagement[] managements = DataManagement.values();
		int index = operator.getParameterAsInt(PARAMETER_DATAMANAGEMENT);
		return managements[Math.max(0, Math.min(index, managements.length - 1))];
	}
}
