// Stand-in for the SolreVex Studio core: a value provider stored with a connection.
package com.solrevex.connection.valueprovider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValueProviderImpl implements ValueProvider {

	private final String name;
	private final String type;
	private final List<ValueProviderParameter> parameters;

	public ValueProviderImpl(String name, String type, List<ValueProviderParameter> parameters) {
		this.name = name;
		this.type = type;
		this.parameters = List.copyOf(parameters);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public List<ValueProviderParameter> getParameters() {
		return parameters;
	}

	@Override
	public Map<String, ValueProviderParameter> getParameterMap() {
		Map<String, ValueProviderParameter> map = new LinkedHashMap<>();
		parameters.forEach(p -> map.put(p.getName(), p));
		return map;
	}
}
