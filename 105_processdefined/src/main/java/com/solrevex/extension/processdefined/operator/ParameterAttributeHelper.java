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
import com.solrevex.parameter.ParameterTypeAttributes;

/**
 * Helper for {@link ParameterTypeAttribute} and {@link ParameterTypeAttributes}
 */
enum ParameterAttributeHelper {
	/**
	 * An enum with no constants serves only as a holder for static helpers.
	 */
	;

	/**
	 * Used for copying {@link ParameterTypeAttribute} from original operator to custom operator
	 *
	 * @param typeAttribute the original type to be copied
	 * @param originalOperator the original operator
	 * @param customOperator the custom operator
	 * @return a copy of the provided attribute type
	 */
	static ParameterTypeAttribute copyAttributeType(ParameterTypeAttribute typeAttribute, Operator originalOperator, AbstractProcessDefinedOperator customOperator) {
		// The copy reads attributes from customOperator's input port at the index found for the
		// original operator. An index of -1 gives a provider that never returns meta data.
		return new ParameterTypeAttribute(typeAttribute.getKey(), typeAttribute.getDescription(), getMetaDataProvider(customOperator, getMetaDataPortIndex(originalOperator)), false, new int[]{0});
	}

	/**
	 * Used for copying {@link ParameterTypeAttributes} from original operator to custom operator
	 *
	 * @param typeAttributes the original type to be copied
	 * @param originalOperator the original operator
	 * @param customOperator the custom operator
	 * @return a copy of the provided attributes type
	 */
	static ParameterTypeAttribute copyAttributeType(ParameterTypeAttributes typeAttributes, Operator originalOperator, ProcessDefinedOperator customOperator) {
		// Builds a ParameterTypeAttributes but returns it as its supertype ParameterTypeAttribute.
		return new ParameterTypeAttributes(typeAttributes.getKey(), typeAttributes.getDescription(), getMetaDataProvider(customOperator, getMetaDataPortIndex(originalOperator)), false, new int[] {0});
	}


	/**
	 * Finds the port index of the originating port for this operator's attributes
	 *
	 * @param op the original operator
	 * @return the originating input port index for the operator's attributes, or -1 if not found
	 */
	private static int getMetaDataPortIndex(Operator op) {
		// return first port where metadata can be got by walking up the tree
		// root called process root
		Operator operator = op;
		// Follows each operator's first input port upstream until the process root is reached. It
		// returns -1 as soon as an operator has no input ports or its first input is unconnected.
		Operator previousOperator = op;
		while (!(previousOperator instanceof ProcessRootOperator)) {
			InputPorts inputPorts = previousOperator.getInputPorts();
			int numberOfPorts = inputPorts.getNumberOfPorts();

			// no port available
			if (numberOfPorts <= 0) {
				// signal that we could not find
				return -1;
			}
			// always take the first port
			InputPort inputPort = (InputPort) inputPorts.getPortByIndex(0);
			OutputPort outputPort = inputPort.getSource();

			// go further up in tree
			if (outputPort == null) {
				return -1;
			} else {
				operator = previousOperator;
				previousOperator = outputPort.getPorts().getOwner().getOperator();
			}
		}
		// After the loop, previousOperator is the process root, so this source is one of the
		// root's ports. For example, a chain fed from the root's second port yields index 1.
		OutputPort source = ((InputPort) operator.getInputPorts().getPortByIndex(0)).getSource();
		String sourceName = source.getName();
		Ports<? extends Port> ports = source.getPorts();
		for (int i = 0; i < ports.getNumberOfPorts(); i++) {
			// Ports are compared by name to find the source port's position among its siblings.
			if (ports.getPortByIndex(i).getName().equals(sourceName)) {
				return i;
			}
		}
		// could not be found
		return -1;

	}

	private static MetaDataProvider getMetaDataProvider(final Operator customOperator, final int portIndex) {
		return new InputPortIndexMetaDataProvider(customOperator, portIndex);
	}

	/**
	 * Utility class that returns metadata of input port whose index is specified in constructor, if existing
	 */
	private static final class InputPortIndexMetaDataProvider implements MetaDataProvider {

		private final Operator operator;
		private final int portIndex;

		/**
		 * Creates a new metadata provider that will give the metadata of the port with index {@code portIndex} at
		 * {@code operator}, if existing. If the port does not exist, no metadata will be delegated.
		 *
		 * @param operator the operator whose input port's metadata should be delegated
		 * @param portIndex the port index
		 */
		private InputPortIndexMetaDataProvider(Operator operator, int portIndex) {
			super();
			this.operator = operator;
			this.portIndex = portIndex;
		}

		@Override
		public MetaData getMetaData() {
			InputPorts ports = operator.getInputPorts();
			if (portIndex < 0 || ports.getNumberOfPorts() <= portIndex) {
				return null;
			}
			return ((InputPort) ports.getPortByIndex(portIndex)).getMetaData();
		}

		@Override
		public void addMetaDataChangeListener(MetaDataChangeListener metaDataListener) {
			InputPorts ports = operator.getInputPorts();
			if (portIndex < 0 || ports.getNumberOfPorts() <= portIndex) {
				return;
			}
			((InputPort) ports.getPortByIndex(portIndex)).registerMetaDataChangeListener(metaDataListener);
		}

		@Override
		public void removeMetaDataChangeListener(MetaDataChangeListener metaDataListener) {
			InputPorts ports = operator.getInputPorts();
			if (portIndex < 0 || ports.getNumberOfPorts() <= portIndex) {
				return;
			}
			((InputPort) ports.getPortByIndex(portIndex)).removeMetaDataChangeListener(metaDataListener);
		}
	}
}
