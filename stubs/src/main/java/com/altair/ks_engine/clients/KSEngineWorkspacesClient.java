// Stand-in for com.altair.ks_engine, which no registry serves: workspaces (folders in the engine's workspace location).
package com.altair.ks_engine.clients;

import java.io.IOException;
import java.nio.file.Files;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.util.KSEngineTools;

public class KSEngineWorkspacesClient {

	KSEngineWorkspacesClient() {}

	public boolean doesWorkspaceExist(String workspace) throws KSEngineWorkspaceException {
		return Files.isDirectory(KSEngineStore.workspace(KSEngineTools.checkStorageNameValidity(workspace)));
	}

	/** Creates the workspace; an existing one is kept, or emptied where replace is set. */
	public void createWorkspace(String workspace, boolean replace) throws KSEngineWorkspaceException {
		if (replace) {
			deleteWorkspace(workspace);
		}
		try {
			Files.createDirectories(KSEngineStore.workspace(KSEngineTools.checkStorageNameValidity(workspace)));
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not create workspace " + workspace, e);
		}
	}

	public void deleteWorkspace(String workspace) throws KSEngineWorkspaceException {
		KSEngineStore.deleteTree(KSEngineStore.workspace(KSEngineTools.checkStorageNameValidity(workspace)));
	}
}
