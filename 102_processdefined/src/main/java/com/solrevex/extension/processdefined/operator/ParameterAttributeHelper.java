package com.solrevex.extension.processdefined.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;
import com.solrevex.parameter.ParameterTypeAttribute;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for the static
 * helpers below.
 */
enum ParameterAttributeHelper {
	;

	/**
	 * Copies the attribute parameter type of another operator.
	 *
	 * @param originalAttributeType
	 * 		attribute parameter type to copy
	 * @param originalOperator
	 * 		original operator on which the parameter type was
	 * @param customOperator
	 * 		custom operator in which the attribute type is copied
	 * @return copied attribute parameter type
	 */
	static ParameterTypeAttribute copyAttributeType(final ParameterTypeAttribute originalAttributeType,
													final Operator originalOperator,
													final AbstractProcessDefinedOperator customOperator) {

		// Only the key and description are copied. The meta data comes from the custom operator's
		// own input port at the index found for the original operator, so the attribute choices
		// reflect the data that reaches the custom operator.
		return new ParameterTypeAttribute(originalAttributeType.getKey(), originalAttributeType.getDescription(),
				getMetaDataProvider(customOperator, getMetaDataPortIndex(originalOperator)), false,
				new int[]{0});
	}

	/**
	 * Returns the port index of the port, stemming from the process root, that provides the meta data (i.e. example
	 * set(s)) that has the attribute that corresponds to the given parameter type. First go up the ports to find the
	 * one associated with the process root's input port. Then find the corresponding index of this output port in the
	 * process root's ports.
	 *
	 * @param op
	 *            the operator whose parameters are considered
	 * @return the index of the meta data source port, or -1
	 */
	private static int getMetaDataPortIndex(final Operator op) {
		Operator operator = op;
		Operator previousOperator = op;
		// Walks upstream along each operator's first input port until the source belongs to the
		// process root, with operator trailing one step behind. Example: for root -> A -> op, the
		// loop ends with operator = A, the operator fed directly by the root.
		while (!(previousOperator instanceof ProcessRootOperator)) {
			InputPorts inputPorts = previousOperator.getInputPorts();
			// If an operator on the way has no inputs or an unconnected first input, the result is
			// -1, and the provider then supplies no meta data.
			if (inputPorts.getNumberOfPorts() <= 0) {
				return -1;
			}
			InputPort inputPort = inputPorts.getPortByIndex(0);
			OutputPort sourcePort = inputPort.getSource();
			if (sourcePort == null) {
				return -1;
			}
			operator = previousOperator;
			previousOperator = sourcePort.getPorts().getOwner().getOperator();
		}
		// This is the root-side port feeding the last operator before the root; when the loop ran,
		// the loop has already checked that this source is not null.
		InputPort inputPort = operator.getInputPorts().getPortByIndex(0);
		OutputPort sourcePort = inputPort.getSource();
		String sourcePortName = sourcePort.getName();
		Ports<? extends Port> outPutPorts = sourcePort.getPorts();

		// Ports are matched by name, so the result is the port's position among the root's ports,
		// or -1 if the name is not found.
		for (int i = 0; i < outPutPorts.getNumberOfPorts(); i++) {
			if (outPutPorts.getPortByIndex(i).getName().equals(sourcePortName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a meta data provider instance for the given input port
	 *
	 * @param customOperator
	 * 		to get the meta data provider from
	 * @param portIndex
	 * 		to get the meta data provider for
	 * @return a meta data provider
	 */
	private static MetaDataProvider getMetaDataProvider(final Operator customOperator, int portIndex) {
		return new InputPortIndexMetaDataProvider(customOperator, portIndex);
	}

	private static final class InputPortIndexMetaDataProvider implements MetaDataProvider {

		private final Operator operator;
		private final int portIndex;

		/**
		 * Creates a meta data provider for the input port with the given index of the given operator
		 */
		private InputPortIndexMetaDataProvider(Operator operator, int portIndex) {
			this.operator = operator;
			this.portIndex = portIndex;
		}

		/**
		 * Returns the meta data at the given port index
		 */
		@Override
		public MetaData getMetaData() {
			InputPorts inputPorts = operator.getInputPorts();
			// The port is looked up on every call rather than cached, so a port added later
			// becomes visible. An index of -1 or one past the port count yields null.
			if (portIndex >= 0 && inputPorts.getNumberOfPorts() > portIndex) {
				InputPort inputPort = inputPorts.getPortByIndex(portIndex);
				return inputPort.getMetaData();
			}
			return null;
		}

		@Override
		public void addMetaDataChangeListener(MetaDataChangeListener listener) {
			InputPorts inputPorts = operator.getInputPorts();
			// Same guard as getMetaData; for an index with no port, the listener is not
			// registered.
			if (portIndex >= 0 && inputPorts.getNumberOfPorts() > portIndex) {
				InputPort inputPort = inputPorts.getPortByIndex(portIndex);
				inputPort.registerMetaDataChangeListener(listener);
			}
		}

		@Override
		public void removeMetaDataChangeListener(MetaDataChangeListener listener) {
			InputPorts inputPorts = operator.getInputPorts();
			// Removes from the same index as addMetaDataChangeListener, so it reaches the port the
			// listener was added to only while the port layout is unchanged.
			if (portIndex >= 0 && inputPorts.getNumberOfPorts() > portIndex) {
				InputPort inputPort = inputPorts.getPortByIndex(portIndex);
				inputPort.removeMetaDataChangeListener(listener);
			}
		}
	}
}
