/*
 * Registers the data search connection type, with its id and I18N base key. It also defines the
 * four parameters that DataSearchConnectionConfigurable reads to build its client: protocol, URL,
 * connect timeout and read timeout.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

public class DataSearchConnectionConfigurator extends AbstractConfigurator<DataSearchConnectionConfigurable> {

	public static final String I18N_KEY = "datasearch";
	public static final String TYPE_ID = "datasearch_instance";

	/**
	 * Configuration parameters keys
	 */
	public static final String PARAMETER_ENDPOINT_PROTOCOL = "Protocol";
	public static final String PARAMETER_URL = "url";
	
	public static final String PARAMETER_SERVER_CONNECT_TIMEOUT = "Connection_timeout";
	public static final String PARAMETER_SERVER_READ_TIMEOUT = "Read_timeout";


	@Override
	public Class<DataSearchConnectionConfigurable> getConfigurableClass() {
		return DataSearchConnectionConfigurable.class;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return I18N_KEY;
	}

	@Override
	public List<ParameterType> getParameterTypes(final ParameterHandler parameterHandler) {
		final List<ParameterType> parameterTypes = new LinkedList<>();

		// Offers https and http; default index 1 selects http, which matches the client's own
		// default protocol.
		ParameterType type = new ParameterTypeCategory(PARAMETER_ENDPOINT_PROTOCOL,
				"The endpoint protocol e.g. http or https", new String[] { "https", "http" }, 1);
		parameterTypes.add(type);

		// Entered as host, optional port and path without a scheme, because the client prefixes
		// the chosen protocol and ://.
		type = new ParameterTypeString(PARAMETER_URL, "URL of Data Search Server", false, false);

		parameterTypes.add(type);
		
		// Both timeouts are int milliseconds that the client parses back with Integer.parseInt.
		// Connect allows 10 to Integer.MAX_VALUE with default 10000, i.e. 10 s; read allows 100 to
		// Integer.MAX_VALUE with default 60000, i.e. 60 s.
		type = new ParameterTypeInt(PARAMETER_SERVER_CONNECT_TIMEOUT, "A timeout value specified in milliseconds to be used when opening a communication link with the server",
				10, Integer.MAX_VALUE, 10000);
		parameterTypes.add(type);
		
		type = new ParameterTypeInt(PARAMETER_SERVER_READ_TIMEOUT, "A timeout value specified in milliseconds to be used when reading from input stream after a connection is established with the server",
				100, Integer.MAX_VALUE, 60000);
		parameterTypes.add(type);
		
		return parameterTypes;
	}
}
