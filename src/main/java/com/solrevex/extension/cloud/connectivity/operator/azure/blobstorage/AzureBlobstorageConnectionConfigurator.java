/*
 * Defines the connection type "cloud-azure-blobstorage" that the Azure reader and writer look up
 * by id. It names AzureBlobConnection as the class it configures and declares the account name,
 * the account key and the endpoint scheme that a user enters; the i18n base key selects the labels
 * shown for these.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * Configurator to create connections for the Microsoft Azure Blob Storage services.
 *
 */
public class AzureBlobstorageConnectionConfigurator extends ConnectionAdapterHandler<AzureBlobConnection> {

	public AzureBlobstorageConnectionConfigurator() {
		super("cloud_connectivity");
	}

	/** the type id of this configurator */
	public static final String TYPE_ID = "cloud-azure-blobstorage";
	public static final String PARAMETER_ACCOUNT_NAME = "account_name";
	public static final String PARAMETER_ACCOUNT_KEY = "account_key";
	public static final String PARAMETER_ENDPOINT = "endpoint";

	@Override
	public Class<AzureBlobConnection> getConfigurableClass() {
		return AzureBlobConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(final ParameterHandler handler) {
		// A fresh list is built on each call, so callers may change it without affecting later
		// calls.
		final List<ParameterType> parameterTypes = new LinkedList<>();
		ParameterType type;

		type = new ParameterTypeString(PARAMETER_ACCOUNT_NAME, "The Azure Blob Storage account name.", false,
				false);
		parameterTypes.add(type);

		// The key uses a password type and is explicitly made required and non-expert.
		type = new ParameterTypePassword(PARAMETER_ACCOUNT_KEY, "The Azure Blob Storage account key.");
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		// Offers "https" at index 0 and "http" at index 1; the default index 0 selects https.
		parameterTypes.add(new ParameterTypeCategory(PARAMETER_ENDPOINT,
				"The endpoint to access the blob storage, e.g. via http or https.", new String[] {"https", "http"},
				0));

		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}


	@Override
	public String getI18NBaseKey() {
		// The i18n base key uses dots, while the type id names the same type with dashes.
		return "cloud.azure.blobstorage";
	}

}
