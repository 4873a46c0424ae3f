/*
 * Describes the Mozenda connection type, which has a single required string parameter, the web
 * service key, and converts a stored MozendaConnection into the newer ConnectionInformation form.
 * The type id is the same string MozendaConnection returns from getTypeId.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Mozenda configurator.
 *
 */
public class MozendaConnectionConfigurator extends ConnectionAdapterHandler<MozendaConnection>{

	public static final String TYPE_ID = "cloud-mozenda";
	public static final String PARAMETER_KEY = "web_service_key";

	public MozendaConnectionConfigurator() {
		super("mozenda");
	}

	@Override
	public ConnectionInformation convert(MozendaConnection oldConnectionObject) {
		Map<String, String> parameters = oldConnectionObject.getParameters();
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(oldConnectionObject.getName(), getType());

		// Only the web service key is carried over, placed in a "basic" group; its value is null
		// if the old connection never set it.
		builder.withKeys("basic", Collections.singletonList(ParameterUtility.getCPBuilder(PARAMETER_KEY, true).withValue(parameters.get(PARAMETER_KEY)).build()));

		return new ConnectionInformationBuilder(builder.build()).build();
	}


	@Override
	public Class<MozendaConnection> getConfigurableClass() {
		return MozendaConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();

		ParameterType type = new ParameterTypeString(PARAMETER_KEY, "The Mozenda API Web Service Key.", false);
		// Marking the key as not optional makes it required when the connection is edited.
		type.setOptional(false);
		parameterTypes.add(type);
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
