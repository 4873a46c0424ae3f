// Stand-in for the SolreVex Studio core: a value provider of a connection: its name, its type (the handler that injects) and its parameters.
package com.solrevex.connection.valueprovider;

import java.util.List;
import java.util.Map;

public interface ValueProvider {

	String getName();

	String getType();

	List<ValueProviderParameter> getParameters();

	/** The parameters by name. */
	Map<String, ValueProviderParameter> getParameterMap();
}
