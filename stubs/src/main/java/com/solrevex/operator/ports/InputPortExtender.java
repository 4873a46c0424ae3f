// Stand-in for the SolreVex Studio core: a growing row of input ports whose data is read as a list.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

public class InputPortExtender extends PortExtender<InputPort> {

	private final MetaData desiredMetaData;
	private final int numberOfMandatory;

	public InputPortExtender(String name, Ports<InputPort> ports) {
		this(name, ports, null, false);
	}

	public InputPortExtender(String name, Ports<InputPort> ports, MetaData desiredMetaData, boolean firstIsMandatory) {
		this(name, ports, desiredMetaData, firstIsMandatory ? 1 : 0);
	}

	public InputPortExtender(String name, Ports<InputPort> ports, MetaData desiredMetaData, int numberOfMandatory) {
		super(name, ports);
		this.desiredMetaData = desiredMetaData;
		this.numberOfMandatory = numberOfMandatory;
	}

	@Override
	protected void portAdded(int index, InputPort port) {
		Precondition precondition = makePrecondition(port);
		if (precondition != null) {
			port.addPrecondition(precondition);
		}
	}

	/** The precondition of a new port; none unless meta data was given. */
	protected Precondition makePrecondition(InputPort port) {
		if (desiredMetaData == null) {
			return null;
		}
		int index = getManagedPorts().indexOf(port);
		return new SimplePrecondition(port, desiredMetaData, index >= 0 && index < numberOfMandatory);
	}

	/** The data of the connected ports, in port order; with unfolding, collections are flattened. */
	@SuppressWarnings("unchecked")
	public <T extends IOObject> List<T> getData(Class<T> desiredClass, boolean unfold) throws UserError {
		List<T> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			IOObject data = port.getAnyDataOrNull();
			if (data == null) {
				continue;
			}
			if (unfold && data instanceof IOObjectCollection && !desiredClass.isInstance(data)) {
				for (IOObject element : ((IOObjectCollection<?>) data).getObjectsRecursive()) {
					if (!desiredClass.isInstance(element)) {
						throw new UserError(port.getPorts().getOwner().getOperator(), 156, element.getClass().getSimpleName(),
								port.getName(), desiredClass.getSimpleName());
					}
					result.add((T) element);
				}
			} else {
				result.add(port.getData(desiredClass));
			}
		}
		return result;
	}

	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		return getData(desiredClass, false);
	}

	/** One entry per managed port: its data, or null where there is none. */
	public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {
		List<T> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			result.add(port.getDataOrNull(desiredClass));
		}
		return result;
	}

	/** The meta data of the connected ports; with unfolding, collection meta data gives its elements'. */
	public List<MetaData> getMetaData(boolean unfold) {
		List<MetaData> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			MetaData md = port.getMetaData();
			if (md != null) {
				result.add(unfold && md instanceof CollectionMetaData ? ((CollectionMetaData) md).getElementMetaDataRecursive() : md);
			}
		}
		return result;
	}

	/** Hands the meta data of the first connected port to the output. */
	public MDTransformationRule makePassThroughRule(OutputPort output) {
		return () -> {
			for (InputPort port : getManagedPorts()) {
				if (port.getMetaData() != null) {
					output.deliverMD(port.getMetaData().clone());
					return;
				}
			}
		};
	}

	/** Hands a collection of the inputs' (flattened) meta data to the output. */
	public MDTransformationRule makeFlatteningPassThroughRule(OutputPort output) {
		return () -> {
			List<MetaData> mds = getMetaData(true);
			output.deliverMD(mds.isEmpty() ? null : new CollectionMetaData(mds.get(0).clone()));
		};
	}
}
