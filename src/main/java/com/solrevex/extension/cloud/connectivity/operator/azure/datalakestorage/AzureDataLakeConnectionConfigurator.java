/*
 * Defines the Azure Data Lake Storage connection type: its type id, the class that holds it, its
 * i18n key and the four parameters a connection of this type stores. Tenant, host name and client
 * id are plain strings; the client key is a password parameter that must be filled in.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 * The Azure Data Lake Storage connection type: the account's host name and the Active Directory application (tenant,
 * client id and key) whose token reaches it.
 */
public class AzureDataLakeConnectionConfigurator extends ConnectionAdapterHandler<AzureDataLakeConnection> {

	/**
	 * Links connections, operators and this configurator; changing it separates already stored
	 * connections of this type from it.
	 */
	public static final String TYPE_ID = "cloud-azure-datalakestorage";

	/**
	 * Parameter keys under which each connection stores its values; connection code reads them by
	 * these names.
	 */
	public static final String PARAMETER_TENANT_ID = "tenant_id";
	public static final String PARAMETER_ACCOUNT_FQDN = "account_fqdn";
	public static final String PARAMETER_CLIENT_ID = "client_id";
	public static final String PARAMETER_CLIENT_KEY = "client_key";

	public AzureDataLakeConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<AzureDataLakeConnection> getConfigurableClass() {
		return AzureDataLakeConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		// A fresh list on each call, so callers may add to it without touching other callers.
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_TENANT_ID, "The Active Directory tenant (directory) ID.", false, false));
		types.add(new ParameterTypeString(PARAMETER_ACCOUNT_FQDN,
				"The fully qualified host name of the Data Lake Storage account (<account>.azuredatalakestore.net).", false, false));
		types.add(new ParameterTypeString(PARAMETER_CLIENT_ID, "The application (client) ID of the Active Directory application.",
				false, false));
		ParameterType key = new ParameterTypePassword(PARAMETER_CLIENT_KEY, "The key (client secret) of the application.");
		// Password parameters are set to required explicitly here, so a connection cannot be saved
		// without a key.
		key.setOptional(false);
		types.add(key);
		return types;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.azure.datalakestorage";
	}
}
