// Stand-in for com.altair.ks_engine, which no registry serves: the models of a workspace.
package com.altair.ks_engine.clients;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;

public class KSEngineWorkspaceModelClient {

	private final String workspace;

	KSEngineWorkspaceModelClient(String workspace) {
		this.workspace = workspace;
	}

	/** Deletes the model where it exists. */
	public void deleteModelFromWorkspace(String model) throws KSEngineWorkspaceException {
		KSEngineStore.deleteTree(KSEngineStore.modelDir(workspace, model));
	}
}
