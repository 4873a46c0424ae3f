// Stand-in for the SolreVex Studio core: a client of a remote studio server's REST services.
package com.solrevex.repository.internal.remote;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.model.InstanceData;
import com.solrevex.tools.config.jwt.JwtClaim;

public interface BaseServerClient {

	void setInstanceData(InstanceData instanceData);

	InstanceData getInstanceData();

	VersionNumber getServerVersion() throws IOException, RepositoryException;

	List<String> checkProcessCompatibility(String location) throws IOException, RepositoryException;

	List<String> checkProcessCompatibilityInProject(String fullRepoPath, String relativePath, String branch) throws IOException, RepositoryException;

	List<ServerQueueInformation> getAvailableQueues() throws IOException, RepositoryException;

	JobScheduleInformation scheduleJob(String repositoryLocation, String queueName, String cronExpression, Map<String, String> contextMacros,
			List<String> inputLocations, List<String> outputLocations, Long startAt, Long endAt, Long maxTTL) throws IOException, RepositoryException;

	VersionedRepositoryInformation getProject(String name) throws IOException, RepositoryException;

	JwtClaim getJwtClaim() throws RepositoryException, IOException;

	String getJwtToken() throws RepositoryException, IOException;

	RemoteVaultEntry[] loadVaultInfo(String repoLocation) throws RepositoryException;
}
