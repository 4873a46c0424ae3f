/*
 * Converts a stored Mozenda connection object into the newer connection-information format and
 * declares the one parameter, the web service key, that the connection exposes. convert reads the
 * old parameter map, copies the key under the same name into a "basic" group, and builds the
 * result through two builders. getParameterTypes declares that same key as a string parameter, so
 * PARAMETER_KEY ties both methods together.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Mozenda Agents converter for Connections.
 */
public class MozendaConnectionConfigurator extends ConnectionAdapterHandler<MozendaConnection> {

	public static final String TYPE_ID = "cloud-mozenda";
	public static final String PARAMETER_KEY = "web_service_key";

	public MozendaConnectionConfigurator() {
		super("mozenda");
	}

	@Override
	public ConnectionInformation convert(MozendaConnection oldConnectionObject) {

		// get the old parameters
		Map<String, String> parameters = oldConnectionObject.getParameters();
		ConnectionConfigurationBuilder connection = new ConnectionConfigurationBuilder(oldConnectionObject.getName(), getType());

		// The key's value is copied as is; if the old map has no entry for PARAMETER_KEY, get
		// returns null and that null is passed on.
		connection.withKeys("basic", Collections.singletonList(new ConfigurationParameterImpl(PARAMETER_KEY, parameters.get(PARAMETER_KEY), true)));
		return new ConnectionInformationBuilder(connection.build()).build();
	}

	@Override
	public Class<MozendaConnection> getConfigurableClass() {
		return MozendaConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();

		ParameterType user = new ParameterTypeString(PARAMETER_KEY, "The Mozenda API Web Service Key.", false);
		// Marked non-optional, so the key must be supplied.
		user.setOptional(false);
		parameterTypes.add(user);

		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.mozenda";
	}
}
