/*
 * Immutable holder for the four connection settings that Connection builds and passes to the
 * client.
 */
package com.solrevex.extension.iot.studio.operator;

import javax.annotation.Nonnull;

/**
 * Store the connection values
 */
public class ConnectionValues {

	final String clientId;
	final String clientSecret;
	final String baseUrl;
	final String space;

	ConnectionValues(@Nonnull final String clientId, @Nonnull final String clientSecret, @Nonnull final String baseUrl, @Nonnull final String space) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.baseUrl = baseUrl;
		this.space = space;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getSpace() {
		return space;
	}

	@Override
	public String toString() {
		// The client secret is left out of this text, so printing or logging the object does not
		// show it.
		return "ConnectionValues{" +
				"clientId='" + clientId + '\'' +
				", baseUrl='" + baseUrl + '\'' +
				", space='" + space + '\'' +
				'}';
	}
}
