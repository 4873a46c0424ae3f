/*
 * Validates design-time metadata on one input port, requiring an example set with a special
 * cluster attribute. check reports missing metadata as an error, an absent cluster column as an
 * error and an undeterminable one as a warning; metadata that is not example set metadata passes
 * without any message. The other methods advertise plain example set metadata as the expected and
 * assumed input.
 */
package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AbstractPrecondition;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.InputMissingMetaDataError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;

/**
 * Precondition for ExampleSet with cluster column.
 *
 */
public class ClusteredDataPrecondition extends AbstractPrecondition {

	/**
	 * Instantiates a new clustered data precondition.
	 *
	 * @param inputPort
	 *            the input port
	 */
	public ClusteredDataPrecondition(final InputPort inputPort) {
		super(inputPort);
	}

	@Override
	public void check(final MetaData metaData) {
		InputPort inputPort = getInputPort();
		if (metaData == null) {
			inputPort.addError(new InputMissingMetaDataError(inputPort, ExampleSet.class, null));
		} else if (metaData instanceof ExampleSetMetaData) {
			ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
			MetaDataInfo has = emd.hasSpecial(Attributes.CLUSTER_NAME);
			// UNKNOWN only warns, so a process whose metadata cannot confirm the cluster column is
			// not blocked, while NO is a hard error.
			switch (has) {
			case YES:
				break;
			case NO:
				createError(ProcessSetupError.Severity.ERROR, "special_missing", new Object[] { Attributes.CLUSTER_NAME });
				break;
			case UNKNOWN:
				createError(ProcessSetupError.Severity.WARNING, "special_unknown",
						new Object[] { Attributes.CLUSTER_NAME });
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void assumeSatisfied() {
		getInputPort().receiveMD(new ExampleSetMetaData());
	}

	@Override
	public String getDescription() {
		return "<em>" + "expects" + ":</em> ExampleSet";
	}

	@Override
	public boolean isCompatible(final MetaData input, final CompatibilityLevel level) {
		// Compatibility looks only at the object class, so an example set without a cluster column
		// still counts as compatible; the column itself is enforced in check.
		return null != input && ExampleSet.class.isAssignableFrom(input.getObjectClass());
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new ExampleSetMetaData();
	}

}
