/*
 * Defines the Dropbox connection type, which stores a single required access token as a password
 * parameter, together with its type id, connection class and i18n key.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;

import java.util.LinkedList;
import java.util.List;

/**
 * The Dropbox connection type: an access token of the Dropbox account.
 */
public class DropboxConnectionConfigurator extends ConnectionAdapterHandler<DropboxConnection> {

	/**
	 * Used by DropboxWriter and DropboxFileSystemView to look up connections of this type.
	 */
	public static final String TYPE_ID = "cloud-dropbox";

	public static final String PARAMETER_ACCESS_TOKEN = "access_token";

	public DropboxConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<DropboxConnection> getConfigurableClass() {
		return DropboxConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		// Built anew on each call; the token is the only parameter and is made required.
		List<ParameterType> types = new LinkedList<>();
		ParameterType token = new ParameterTypePassword(PARAMETER_ACCESS_TOKEN, "The access token of the Dropbox account.");
		token.setOptional(false);
		types.add(token);
		return types;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.dropbox";
	}
}
