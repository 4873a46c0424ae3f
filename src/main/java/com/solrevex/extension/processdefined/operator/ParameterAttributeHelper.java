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
import com.solrevex.parameter.ParameterTypeAttributeSubset;
import com.solrevex.parameter.ParameterTypeAttributes;

/**
 * Package helper class for easily copying {@link ParameterTypeAttribute parameter attribute types} with new
 * {@link MetaDataProvider meta data provider} to match new input structures.
 *
 */
enum ParameterAttributeHelper {
	/**
	 * No constants: the enum cannot be instantiated and serves only as a holder for static
	 * helpers.
	 */
	;

	/**
	 * Looks up the port by index on every call instead of holding a port, so it follows ports
	 * added or removed later. An index out of range yields null meta data.
	 */
	private static final class InputPortIndexMetaDataProvider implements MetaDataProvider {

		private final Operator operator;
		private final int portIndex;

		private InputPortIndexMetaDataProvider(final Operator operator, final int portIndex) {
			this.operator = operator;
			this.portIndex = portIndex;
		}

		@Override
		public MetaData getMetaData() {
			InputPorts ports = operator.getInputPorts();
			if (portIndex >= 0 && ports.getNumberOfPorts() > portIndex) {
				return ports.getPortByIndex(portIndex).getMetaData();
			}
			return null;
		}

		@Override
		public void addMetaDataChangeListener(final MetaDataChangeListener listener) {
			InputPorts ports = operator.getInputPorts();
			// If the port does not exist yet, the listener is never attached, even if the port
			// appears later.
			if (portIndex >= 0 && ports.getNumberOfPorts() > portIndex) {
				ports.getPortByIndex(portIndex).registerMetaDataChangeListener(listener);
			}
		}

		@Override
		public void removeMetaDataChangeListener(final MetaDataChangeListener listener) {
			InputPorts ports = operator.getInputPorts();
			// Out of range this does nothing, matching the add method.
			if (portIndex >= 0 && ports.getNumberOfPorts() > portIndex) {
				ports.getPortByIndex(portIndex).removeMetaDataChangeListener(listener);
			}
		}
	}


	/**
	 * Copies the given attribute type. The new instance consists of the same key and description and gets the correct
	 * attribute {@link MetaData meta data} as provider by finding the input port connected to the
	 * {@link ProcessRootOperator}. The selected attribute is always unique.
	 *
	 * @param typeAttributes
	 * 		the original parameter type to be replicated, not {@code null}
	 * @param originalOperator
	 * 		the original operator on which the type was defined, not {@code null}
	 * @param customOperator
	 * 		the custom operator whose parent is the main {@link ProcessRootOperator} and who has correct input port
	 *        structure, not {@code null}
	 * @return the newly created parameter type with same key and description but other meta data provider to match the
	 * input of the custom operator, never {@code null}
	 */
	static ParameterTypeAttribute copyAttributeType(ParameterTypeAttribute typeAttributes, Operator originalOperator, Operator customOperator) {
		return new ParameterTypeAttribute(typeAttributes.getKey(), typeAttributes.getDescription(), getMetaDataProvider(customOperator, getMetaDataPortIndex(originalOperator)), false, 0);
	}


	/**
	 * Copies the given attributes type. The new instance consists of the same key and description and gets the correct
	 * attribute {@link MetaData meta data} as provider by finding the input port connected to the
	 * {@link ProcessRootOperator}. Multiple attributes can be selected.
	 *
	 * @param typeAttributes
	 * 		the original parameter type to be replicated, not {@code null}
	 * @param originalOperator
	 * 		the original operator on which the type was defined, not {@code null}
	 * @param customOperator
	 * 		the custom operator whose parent is the main {@link ProcessRootOperator} and who has correct input port
	 *        structure, not {@code null}
	 * @return the newly created parameter type with same key and description but other meta data provider to match the
	 * input of the custom operator, never {@code null}
	 */
	static ParameterTypeAttributes copyAttributesType(ParameterTypeAttributes typeAttributes, Operator originalOperator, Operator customOperator) {
		return new ParameterTypeAttributes(typeAttributes.getKey(), typeAttributes.getDescription(), getMetaDataProvider(customOperator, getMetaDataPortIndex(originalOperator)), false, 0);
	}


	/**
	 * Copies the given attribute subset type. The new instance consists of the same key and description and gets the
	 * correct attribute {@link MetaData meta data} as provider by finding the input port connected to the
	 * {@link ProcessRootOperator}. Multiple unique attributes can be selected.
	 *
	 * @param typeAttributes
	 * 		the original parameter type to be replicated, not {@code null}
	 * @param originalOperator
	 * 		the original operator on which the type was defined, not {@code null}
	 * @param customOperator
	 * 		the custom operator whose parent is the main {@link ProcessRootOperator} and who has correct input port
	 *        structure, not {@code null}
	 * @return the newly created parameter type with same key and description but other meta data provider to match the
	 * input of the custom operator, never {@code null}
	 */
	static ParameterTypeAttributeSubset copyAttributeSubsetType(ParameterTypeAttributeSubset typeAttributes, Operator originalOperator, Operator customOperator) {
		return new ParameterTypeAttributeSubset(typeAttributes.getKey(), typeAttributes.getDescription(), getMetaDataProvider(customOperator, getMetaDataPortIndex(originalOperator)), false, 0);
	}


	/**
	 * Finds the output port of the {@link ProcessRootOperator} connected to the given operator by following the first
	 * input port of each operator upstream, to choose the correct input of the Custom Operator at creation.
	 *
	 * @param op
	 * 		the operator to find the connected port for, not {@code null}
	 * @return the index of the {@link ProcessRootOperator} output port connected to the operator, -1 if the
	 * operator is not connected to a {@link ProcessRootOperator} output with the same name
	 */
	private static int getMetaDataPortIndex(Operator op) {
		// Follows the first input port upstream until the owner is the ProcessRootOperator.
		// operator trails one step behind, so at the end it is the operator fed directly by the
		// root.
		Operator operator = op;
		Operator previousOperator = op;
		while (!(previousOperator instanceof ProcessRootOperator)) {
			InputPorts inputPorts = previousOperator.getInputPorts();
			int numberOfPorts = inputPorts.getNumberOfPorts();
			// An operator without input ports, or with an unconnected first port, ends the search
			// with -1.
			if (numberOfPorts <= 0) {
				return -1;
			}
			OutputPort outputPort = inputPorts.getPortByIndex(0).getSource();
			if (outputPort == null) {
				return -1;
			}
			operator = previousOperator;
			// For a source of the root's inner process, the owning operator is the
			// ProcessRootOperator itself, which ends the loop.
			previousOperator = outputPort.getPorts().getOwner().getOperator();
		}
		// The index is the source's position among the root's ports. If the chain reaches the
		// root's third source, this returns 2.
		OutputPort source = operator.getInputPorts().getPortByIndex(0).getSource();
		String sourceName = source.getName();
		Ports<? extends Port> ports = source.getPorts();
		for (int i = 0; i < ports.getNumberOfPorts(); i++) {
			// Matches by name, not identity; the first equal name wins.
			if (ports.getPortByIndex(i).getName().equals(sourceName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Constructs a new provider reading the meta data of the input port with the given index of the operator. In most
	 * cases the correct port is found by {@link #getMetaDataPortIndex(Operator)} and must be passed to this method.
	 *
	 * @param customOperator
	 * 		the operator to find the correct {@link InputPort} for, not {@code null}
	 * @param portIndex
	 * 		the precalculated fixed index of the input, negative or overflowing indexes yield no meta data
	 * @return the newly created {@link MetaDataProvider} with always the same index, never {@code null}
	 */
	private static MetaDataProvider getMetaDataProvider(final Operator customOperator, final int portIndex) {
		// The index is fixed here, so later changes to the upstream connections are not reflected.
		return new InputPortIndexMetaDataProvider(customOperator, portIndex);
	}
}
