/*
 * Declares the "FB" connection type: it binds the type id to FBConfigurable and defines the one
 * setting such a connection holds, the Graph API access token.
 */
package com.solrevex.extension.operator;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection type "FB": a Facebook Graph API access token.
 */
public class FBConfigurator extends AbstractConfigurator<FBConfigurable> {

	public static final String TYPE_ID = "FB";

	public static final String PARAMETER_ACCESS_TOKEN = "access_token";

	@Override
	public Class<FBConfigurable> getConfigurableClass() {
		return FBConfigurable.class;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		// The type id also serves as the base key for translated texts.
		return TYPE_ID;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> types = new ArrayList<>();
		// The key matches the access_token query parameter that FBConfigurable.connect sends along
		// with the token.
		types.add(new ParameterTypeString(PARAMETER_ACCESS_TOKEN, "The access token for the Facebook Graph API.", false));
		return types;
	}
}
