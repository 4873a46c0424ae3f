// Stand-in for the SolreVex Studio core: a value provider of a connection with its parameters.
package com.solrevex.connection.gui.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ValueProviderModel {

	private final String type;
	private final List<ValueProviderParameterModel> parameters = new CopyOnWriteArrayList<>();

	public ValueProviderModel(String type, List<ValueProviderParameterModel> parameters) {
		this.type = type;
		this.parameters.addAll(parameters);
	}

	public String getType() {
		return type;
	}

	public List<ValueProviderParameterModel> parametersProperty() {
		return parameters;
	}
}
