// Stand-in for the SolreVex Studio core: the actions extensions offer for the data at a port, by port class.
package com.solrevex.gui.processeditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.Port;

public enum OperatorPortActionRegistry {
	INSTANCE;

	private final Map<Class<? extends Port>, List<OperatorPortActionProducer>> producers = new ConcurrentHashMap<>();

	public void addPortAction(Class<? extends Port> portClass, OperatorPortActionProducer producer) {
		producers.computeIfAbsent(portClass, c -> new CopyOnWriteArrayList<>()).add(producer);
	}

	/** The actions for the port that its data's producers accept. */
	public List<ResourceAction> getPortActions(Port port, Class<? extends IOObject> dataClass) {
		List<ResourceAction> actions = new ArrayList<>();
		producers.forEach((portClass, list) -> {
			if (portClass.isInstance(port)) {
				list.stream().filter(p -> p.accepts(dataClass)).forEach(p -> actions.add(p.createAction(port)));
			}
		});
		return actions;
	}
}
