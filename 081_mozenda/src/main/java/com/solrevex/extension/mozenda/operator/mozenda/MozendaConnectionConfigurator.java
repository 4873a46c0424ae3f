/*
 * Declares the connection type "cloud-mozenda" and its single required string parameter, the web
 * service key. MozendaConnection reads that parameter through PARAMETER_KEY.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

public class MozendaConnectionConfigurator extends AbstractConfigurator<MozendaConnection> {

	/**
	 * MozendaReader looks connections up with the literal string "cloud-mozenda", which must stay
	 * equal to this value.
	 */
	public static final String TYPE_ID = "cloud-mozenda";
	/**
	 * Parameter name under which the API key is stored. MozendaConnection.getAPIKey reads it.
	 */
	public static final String PARAMETER_KEY = "web_service_key";

	@Override
	public Class<MozendaConnection> getConfigurableClass() {
		return MozendaConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<ParameterType>();

		ParameterType type = new ParameterTypeString(PARAMETER_KEY, "The Mozenda API Web Service Key.",
				false);
		// Required, so a connection can't be saved without a key.
		type.setOptional(false);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return MozendaConnectionConfigurator.TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.mozenda";
	}
}
