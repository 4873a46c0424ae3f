// Stand-in for the SolreVex Studio core: an input that gets no meta data of the expected kind.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;

public class InputMissingMetaDataError extends SimpleMetaDataError {

	public InputMissingMetaDataError(InputPort inputPort, Class<? extends IOObject> expectedClass, Class<? extends IOObject> receivedClass) {
		super(Severity.ERROR, inputPort, "input_missing", inputPort.getSpec(), expectedClass.getSimpleName());
	}
}
