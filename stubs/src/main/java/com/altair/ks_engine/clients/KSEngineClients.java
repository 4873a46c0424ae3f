// Stand-in for com.altair.ks_engine, which no registry serves: the engine's clients, per workspace (its name checked).
package com.altair.ks_engine.clients;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceInvalidNameException;
import com.altair.ks_engine.util.KSEngineTools;

public final class KSEngineClients {

	private KSEngineClients() {}

	public static KSEngineWorkspacesClient newWorkspacesClient() {
		return new KSEngineWorkspacesClient();
	}

	public static KSEngineWorkspaceDataClient newWorkspaceDataClient(String workspace)
			throws KSEngineWorkspaceInvalidNameException {
		return new KSEngineWorkspaceDataClient(KSEngineTools.checkStorageNameValidity(workspace));
	}

	public static KSEngineDataStatisticsClient newDataStatisticsClient(String workspace)
			throws KSEngineWorkspaceInvalidNameException {
		return new KSEngineDataStatisticsClient(KSEngineTools.checkStorageNameValidity(workspace));
	}

	public static KSEngineWorkspaceModelClient newWorkspaceModelClient(String workspace)
			throws KSEngineWorkspaceInvalidNameException {
		return new KSEngineWorkspaceModelClient(KSEngineTools.checkStorageNameValidity(workspace));
	}

	public static KSEngineModelClient newModelClient(String workspace) throws KSEngineWorkspaceInvalidNameException {
		return new KSEngineModelClient(KSEngineTools.checkStorageNameValidity(workspace));
	}

	public static KSEngineTreeModelClient newTreeModelClient(String workspace)
			throws KSEngineWorkspaceInvalidNameException {
		return new KSEngineTreeModelClient(KSEngineTools.checkStorageNameValidity(workspace));
	}
}
