/*
 * Contract for the version-one connection catalog operations: listing, reading, downloading,
 * uploading, updating and deleting connection entries by project or entry id, each failing with a
 * SimpleServiceException.
 */
package com.solrevex.connection.catalog.client;

import com.solrevex.backend.commons.exception.SimpleServiceException;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryDetailedResponse;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryResponse;
import com.solrevex.connection.catalog.client.exception.VPNNotAssociatedException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface ConnectionCatalogClientV1 {
	List<ConnectionEntryResponse> listProjectConnectionsV1(String projectId) throws SimpleServiceException;

	ConnectionEntryDetailedResponse getConnectionDetailsV1(String entryId) throws SimpleServiceException;

	/**
	 * Returns the entry's content as a stream, which the caller must close.
	 */
	InputStream downloadConnectionV1(String entryId) throws SimpleServiceException;

	ConnectionEntryResponse deleteConnectionV1(String entryId) throws SimpleServiceException;

	List<ConnectionEntryResponse> deleteProjectConnectionsV1(String projectId) throws SimpleServiceException;

	ConnectionEntryResponse uploadConnection(String projectId, File file) throws SimpleServiceException;

	ConnectionEntryResponse updateConnection(String entryId, File file) throws SimpleServiceException;

	/**
	 * Implementations may also signal VPNNotAssociatedException; the shown implementation declares
	 * only SimpleServiceException.
	 */
	InputStream downloadVPNConfiguration(String connectionId) throws SimpleServiceException, VPNNotAssociatedException;

}
