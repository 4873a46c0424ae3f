/*
 * Describes the storage service a Google connection can grant, with its full scope URL, display
 * name and short scope name. It builds the storage client for a connection when the caller asks
 * for a client class it can satisfy.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.UserError;

/**
 * Google Cloud Storage (scope devstorage.read_write), whose client is a {@link GoogleStorageClient}.
 */
public final class GoogleStorageService implements GoogleService {

	public static final GoogleStorageService INSTANCE = new GoogleStorageService();

	private GoogleStorageService() {
	}

	@Override
	public String getAccessScope() {
		return "https://www.googleapis.com/auth/devstorage.read_write";
	}

	@Override
	public String getAccessScopeDisplayName() {
		return "Google Cloud Storage";
	}

	@Override
	public String getAccessScopeInternalRepresentation() {
		return "devstorage.read_write";
	}

	@Override
	public <T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> clientClass) throws UserError {
		// Passes for GoogleStorageClient itself or any type it extends or implements, so the cast
		// below cannot fail; asking for a subclass or an unrelated client class raises the user
		// error naming both.
		if (!clientClass.isAssignableFrom(GoogleStorageClient.class)) {
			throw new UserError(null, "google.unsupported_client", clientClass.getSimpleName(), getAccessScopeDisplayName());
		}
		return clientClass.cast(new GoogleStorageClient(connection));
	}
}
