// Stand-in for the SolreVex Studio core: the handler of a value provider type, which injects values into connections.
package com.solrevex.connection.valueprovider.handler;

import java.util.List;
import java.util.Map;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.operator.Operator;

public interface ValueProviderHandler {

	String getType();

	/** The parameters that a value provider of this type has, with their defaults. */
	List<ValueProviderParameter> getParameters();

	/**
	 * The values the provider gives, by connection key ("group.name"); injectables are the keys of the connection's
	 * values that this provider injects, each with its stored value.
	 */
	Map<String, String> injectValues(ValueProvider vp, Map<String, String> injectables, Operator operator,
			ConnectionInformation connection);
}
