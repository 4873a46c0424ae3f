/*
 * Declares the connection type that both operators use: its type id, the adapter class the handler
 * builds, and the four parameters of a connection. The parameter names must match the names
 * Connection reads after adding the "basic." prefix.
 */
package com.solrevex.extension.iot.studio.operator;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

/**
 * Connection Configurator to AltairIot server.
 */
public class ConnectionConfigurator extends ConnectionAdapterHandler<Connection> {

	/**
	 * Shared with Connection.getTypeId and the connection parameters of both operators, so all of
	 * them must use the same id.
	 */
	public static final String TYPE_ID = "cloud-altair-iot";
	public static final String PARAMETER_CLIENT_ID = "client_id";
	public static final String PARAMETER_CLIENT_SECRET = "secret";
	public static final String PARAMETER_BASE_URL = "base_url";
	public static final String PARAMETER_SPACE_NAME = "space_name";

	/**
	 * Prefix for handler key.
	 */
	public ConnectionConfigurator() {
		super("iot_connector");
	}

	@Override
	public Class<Connection> getConfigurableClass() {
		return Connection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(final ParameterHandler handler) {
		final ParameterType baseUrl = new ParameterTypeString(PARAMETER_BASE_URL,
				"The base url in which Altair IoT Studio is accessible.", false, false);
		final ParameterType clientId = new ParameterTypeString(PARAMETER_CLIENT_ID,
				"The Altair IoT Studio App client credentials Client ID.", false, false);
		final ParameterType secret = new ParameterTypePassword(PARAMETER_CLIENT_SECRET,
				"The Altair IoT Studio client secret.");
		// The password type is made required and non-expert here, matching the flags passed to the
		// constructors of the string parameters.
		secret.setOptional(false);
		secret.setExpert(false);

		final ParameterType spaceName = new ParameterTypeString(PARAMETER_SPACE_NAME,
				"The Altair IoT Studio space name you want to connect to.", false, false);
		// List.of returns an unmodifiable list, so callers cannot add parameters to the result.
		return List.of(baseUrl, clientId, secret, spaceName);
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.altair.iot";
	}
}
