/*
 * Describes Splunk connections to the configuration manager. It binds the type id "splunk" to
 * SplunkConnection and defines the four parameters each connection stores, which
 * SplunkConnection.login reads back through the same key constants.
 */
package com.solrevex.extension.splunk.operator.splunk;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Configuration manager for Splunk connections.
 *
 */
public class SplunkConfigurator extends AbstractConfigurator<SplunkConnection> {

	public static final String TYPE_ID = "splunk";
	public static final String PARAMETER_HOST = "host";
	public static final String PARAMETER_PORT = "port";
	public static final String PARAMETER_USERNAME = "username";
	public static final String PARAMETER_PASSWORD = "password";

	@Override
	public Class<SplunkConnection> getConfigurableClass() {
		return SplunkConnection.class;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "splunk.connection";
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString(PARAMETER_HOST, "The Splunk server host", false));
		// The port must lie in 0 to 65535 and defaults to 8089. It is marked not optional so login
		// always has a value to parse.
		ParameterTypeInt port = new ParameterTypeInt(PARAMETER_PORT, "The Splunk server port", 0, 65535, 8089);
		port.setOptional(false);
		types.add(port);
		// Username and password may be left empty; login sends credentials only when the username
		// has non-blank text.
		types.add(new ParameterTypeString(PARAMETER_USERNAME, "The Splunk username"));
		types.add(new ParameterTypePassword(PARAMETER_PASSWORD, "The Splunk password"));
		return types;
	}

}
