// Stand-in for the SolreVex Studio core: a value provider of a connection with its parameters, as edited in the
// connection dialog.
package com.solrevex.connection.gui.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;

public class ValueProviderModel implements ValueProvider {

	private final String name;
	private final String type;
	private final List<ValueProviderParameterModel> parameters = new CopyOnWriteArrayList<>();

	public ValueProviderModel(String name, String type, List<ValueProviderParameterModel> parameters) {
		this.name = name;
		this.type = type;
		this.parameters.addAll(parameters);
	}

	/** An editable copy of the provider: its parameters with their values. */
	public static ValueProviderModel of(ValueProvider provider) {
		return new ValueProviderModel(provider.getName(), provider.getType(), provider.getParameters().stream()
				.map(p -> new ValueProviderParameterModel(p.getName(), p.getValue(), p.isEncrypted())).toList());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	public List<ValueProviderParameterModel> parametersProperty() {
		return parameters;
	}

	@Override
	public List<ValueProviderParameter> getParameters() {
		return List.copyOf(parameters);
	}

	@Override
	public Map<String, ValueProviderParameter> getParameterMap() {
		Map<String, ValueProviderParameter> map = new LinkedHashMap<>();
		parameters.forEach(p -> map.put(p.getName(), p));
		return map;
	}

	@Override
	public String toString() {
		return name.equals(type) ? name : name + " (" + type + ")";
	}
}
