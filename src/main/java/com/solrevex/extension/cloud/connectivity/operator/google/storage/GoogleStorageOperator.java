package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;

import java.util.Collection;
import java.util.Collections;

/**
 * What the Google Cloud Storage operators share: the services whose connections they accept.
 */
public interface GoogleStorageOperator {

	Collection<GoogleService> ACCEPTED_SERVICES = Collections.singletonList(GoogleStorageService.INSTANCE);
}
