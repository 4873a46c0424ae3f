// Stand-in for the SolreVex Studio core: the editable values of one group of a connection.
package com.solrevex.connection.gui.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.connection.configuration.ConfigurationParameter;

public class ConnectionParameterGroupModel {

	private final String type;
	private final String name;
	private final List<ConnectionParameterModel> parameters = new CopyOnWriteArrayList<>();

	ConnectionParameterGroupModel(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ConnectionParameterModel> getParameters() {
		return List.copyOf(parameters);
	}

	public ConnectionParameterModel getParameter(String parameterName) {
		return parameters.stream().filter(p -> p.getName().equals(parameterName)).findFirst().orElse(null);
	}

	/** Sets the value of an existing parameter, or adds a new one with these settings. */
	public void addOrSetParameter(String parameterName, String value, boolean encrypted, String injectorName, boolean enabled) {
		ConnectionParameterModel existing = getParameter(parameterName);
		if (existing != null) {
			existing.setValue(value);
			existing.setInjectorName(injectorName);
			existing.setEnabled(enabled);
		} else {
			parameters.add(new ConnectionParameterModel(type, name, parameterName, value, encrypted, injectorName, enabled));
		}
	}

	public void addOrSetParameter(ConfigurationParameter parameter) {
		addOrSetParameter(parameter.getName(), parameter.getValue(), parameter.isEncrypted(), parameter.getInjectorName(),
				parameter.isEnabled());
	}

	public void removeParameter(String parameterName) {
		parameters.removeIf(p -> p.getName().equals(parameterName));
	}
}
