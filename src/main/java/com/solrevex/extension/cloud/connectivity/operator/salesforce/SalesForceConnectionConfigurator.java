/*
 * Defines the SalesForce connection type and the parameters a SalesForceConnection reads back by
 * name to build its REST requests: the instance address, the access token and the API version.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 * The SalesForce connection type: the org's instance address, an access token and the REST API version.
 */
public class SalesForceConnectionConfigurator extends ConnectionAdapterHandler<SalesForceConnection> {

	/**
	 * SalesForceConnection.getTypeId returns this same constant, and the SalesForce operators
	 * request adapters by it.
	 */
	public static final String TYPE_ID = "salesforce";

	public static final String PARAMETER_INSTANCE_URL = "instance_url";
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";
	public static final String PARAMETER_API_VERSION = "api_version";

	public SalesForceConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<SalesForceConnection> getConfigurableClass() {
		return SalesForceConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_INSTANCE_URL, "The address of the org's instance (https://<instance>.my.salesforce.com).",
				false, false));
		ParameterType token = new ParameterTypePassword(PARAMETER_ACCESS_TOKEN, "An OAuth access token of the org.");
		// Required, because every request sends it as a Bearer Authorization header.
		token.setOptional(false);
		types.add(token);
		// Defaults to "v52.0"; the value goes verbatim after "/services/data/", so it must keep
		// the leading "v".
		types.add(new ParameterTypeString(PARAMETER_API_VERSION, "The REST API version.", "v52.0", true));
		return types;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.salesforce";
	}
}
