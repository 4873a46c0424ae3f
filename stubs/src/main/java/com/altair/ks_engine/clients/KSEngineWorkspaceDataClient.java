// Stand-in for com.altair.ks_engine, which no registry serves: stores a table in a workspace: the given writer writes it to the data file, and the column types are noted beside.
package com.altair.ks_engine.clients;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.util.KSEngineTools;
import com.solrevex.belt.table.Table;

public class KSEngineWorkspaceDataClient {

	private final String workspace;

	KSEngineWorkspaceDataClient(String workspace) {
		this.workspace = workspace;
	}

	public void addDataToWorkspace(String dataName, Table table, BiConsumer<Table, Path> writer)
			throws KSEngineWorkspaceException {
		Path file = KSEngineStore.dataFile(workspace, KSEngineTools.checkStorageNameValidity(dataName));
		List<String> types = new ArrayList<>();
		for (int c = 0; c < table.width(); c++) {
			types.add(table.column(c).type().id().name());
		}
		try {
			Files.createDirectories(file.getParent());
			Files.write(file.resolveSibling(dataName + ".types"), types, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not store data " + dataName, e);
		}
		writer.accept(table, file);
	}
}
