// Stand-in for com.altair.ks_engine, which no registry serves: a model of a workspace: created from data with columns and settings, trained (the root node, grown
// automatically to the settings' depth), its settings altered in a transaction (the tree kept at its start is put
// back by a rollback), its schema rendered.
package com.altair.ks_engine.clients;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.models.KSTreeModel;
import com.altair.ks_engine.models.KSTreeModelSettingsQuerySectionBuilder;
import com.altair.ks_engine.util.KSEngineTools;

public class KSEngineModelClient {

	private final String workspace;

	KSEngineModelClient(String workspace) {
		this.workspace = workspace;
	}

	public void createModelFromData(String model, String dataName, KSTreeModel definition)
			throws KSEngineWorkspaceException {
		if (java.nio.file.Files.exists(KSEngineStore.modelDir(workspace, KSEngineTools.checkStorageNameValidity(model)))) {
			throw new KSEngineWorkspaceException("Model " + model + " exists in workspace " + workspace);
		}
		KSEngineStore.Data data = KSEngineStore.readData(workspace, dataName);
		for (String column : definition.getColumns().getColumns()) {
			if (!data.names.contains(column)) {
				throw new KSEngineWorkspaceException("No column " + column + " in data " + dataName);
			}
		}
		if (definition.getColumns().getTarget() == null) {
			throw new KSEngineWorkspaceException("Model " + model + " has no target column");
		}
		Properties properties = new Properties();
		properties.setProperty("data", dataName);
		properties.setProperty("columns", KSEngineStore.joinColumns(definition.getColumns().getColumns()));
		properties.setProperty("target", definition.getColumns().getTarget());
		definition.getSettings().getSettings().forEach((key, value) -> properties.setProperty("setting." + key, value));
		KSEngineStore.writeModel(workspace, model, properties);
	}

	public void trainModelOnData(String model, String dataName) throws KSEngineWorkspaceException {
		KSEngineStore.Model tree = new KSEngineStore.Model(workspace, model, false);
		if (!dataName.equals(tree.properties.getProperty("data"))) {
			throw new KSEngineWorkspaceException("Model " + model + " was not made from data " + dataName);
		}
		List<Integer> rows = new ArrayList<>();
		for (int row = 0; row < tree.data.rows.size(); row++) {
			rows.add(row);
		}
		tree.grow(tree.root, rows, (int) tree.setting("grow_automatic_max_depth", 1));
		tree.save();
	}

	/** Alters the settings that the definition sets (all of them for a definition that is no ALTER section). */
	public void alterModelSettings(String model, KSTreeModel definition) throws KSEngineWorkspaceException {
		Properties properties = KSEngineStore.readModel(workspace, model);
		if (definition.getSettings().getSettingsType() != KSTreeModelSettingsQuerySectionBuilder.KSSettingsType.ALTER) {
			properties.stringPropertyNames().stream().filter(key -> key.startsWith("setting."))
					.forEach(properties::remove);
		}
		definition.getSettings().getSettings().forEach((key, value) -> properties.setProperty("setting." + key, value));
		KSEngineStore.writeModel(workspace, model, properties);
	}

	public List<String> getActiveModelColumns(String model) throws KSEngineWorkspaceException {
		return KSEngineStore.modelColumns(KSEngineStore.readModel(workspace, model));
	}

	public String getRendererSchema(String model) throws KSEngineWorkspaceException {
		return new KSEngineStore.Model(workspace, model, false).schema().toString();
	}

	public void beginTransaction(String model) throws KSEngineWorkspaceException {
		java.nio.file.Path dir = KSEngineStore.modelDir(workspace, model);
		KSEngineStore.copy(dir.resolve("model.properties"), dir.resolve("model.properties.transaction"));
		KSEngineStore.copy(dir.resolve("tree.json"), dir.resolve("tree.json.transaction"));
	}

	public void commitTransaction(String model) throws KSEngineWorkspaceException {
		java.nio.file.Path dir = KSEngineStore.modelDir(workspace, model);
		KSEngineStore.deleteTree(dir.resolve("model.properties.transaction"));
		KSEngineStore.deleteTree(dir.resolve("tree.json.transaction"));
	}

	public void rollbackTransaction(String model) throws KSEngineWorkspaceException {
		java.nio.file.Path dir = KSEngineStore.modelDir(workspace, model);
		KSEngineStore.copy(dir.resolve("model.properties.transaction"), dir.resolve("model.properties"));
		KSEngineStore.copy(dir.resolve("tree.json.transaction"), dir.resolve("tree.json"));
		commitTransaction(model);
	}
}
