package com.solrevex.extension.cloud.connectivity.operator.google;

import com.google.auth.oauth2.GoogleCredentials;
import com.solrevex.operator.UserError;

/**
 * Gives the Google Cloud project and the credentials that the service clients use.
 */
public interface GoogleProjectCredentialProvider {

	String getProjectId();

	GoogleCredentials acquireCredentials() throws UserError;
}
