package com.solrevex.extension.cloud.connectivity.operator.google;

/**
 * A client of one Google Cloud service, made by the service from a connection.
 */
public interface GoogleServiceClient {
}
