// Stand-in for the SolreVex Studio core: base of preconditions bound to an input port.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;

public abstract class AbstractPrecondition implements Precondition {

	private final InputPort inputPort;

	public AbstractPrecondition(InputPort inputPort) {
		this.inputPort = inputPort;
	}

	protected InputPort getInputPort() {
		return inputPort;
	}

	protected void createError(String i18nKey, Object... arguments) {
		if (inputPort != null) {
			inputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputPort, i18nKey, arguments));
		}
	}

	@Override
	public void assumeSatisfied() {
		if (inputPort != null) {
			inputPort.receiveMD(getExpectedMetaData());
		}
	}

	@Override
	public boolean isCompatible(MetaData input, CompatibilityLevel level) {
		return input != null && input.isCompatible(getExpectedMetaData());
	}

	@Override
	public String getDescription() {
		return getExpectedMetaData().getDescription();
	}

	@Override
	public String toString() {
		return getDescription();
	}

	protected void createError(ProcessSetupError.Severity severity, String i18nKey, Object... arguments) {
		if (inputPort != null) {
			inputPort.addError(new SimpleMetaDataError(severity, inputPort, i18nKey, arguments));
		}
	}
}
