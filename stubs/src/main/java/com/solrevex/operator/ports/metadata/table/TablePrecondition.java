// Stand-in for the SolreVex Studio core: requires a table (or an example set) at an input port.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AbstractPrecondition;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

public class TablePrecondition extends AbstractPrecondition {

	private boolean optional;

	public TablePrecondition(InputPort inputPort) {
		super(inputPort);
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (!optional) {
				createError("input_missing", getInputPort().getSpec());
			}
		} else if (!isCompatible(metaData, CompatibilityLevel.VERSION_5)) {
			createError("expected", "Data Table", metaData.getObjectClass().getSimpleName());
		} else {
			try {
				makeAdditionalChecks(TablePassThroughRule.asTableMetaData(metaData));
			} catch (com.solrevex.parameter.UndefinedParameterError e) {
				// a check that needs an unset parameter is left out
			}
		}
	}

	/** Further checks of compatible meta data (none where not overridden). */
	public void makeAdditionalChecks(TableMetaData metaData) throws com.solrevex.parameter.UndefinedParameterError {}

	@Override
	public boolean isCompatible(MetaData input, CompatibilityLevel level) {
		return input instanceof TableMetaData || input instanceof ExampleSetMetaData;
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new TableMetaData();
	}
}
