// Stand-in for the SolreVex Studio core: repository helpers: the connections a repository holds in its Connections folder.
package com.solrevex.repository;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.repository.local.LocalRepository;

public final class RepositoryTools {

	public static final String CONNECTION_FOLDER = "Connections";

	private RepositoryTools() {}

	/** The connection entries in the repository's Connections folder and its subfolders. */
	public static List<ConnectionEntry> getConnections(Repository repository) throws RepositoryException {
		List<ConnectionEntry> connections = new ArrayList<>();
		LocalRepository local = LocalRepository.of(repository);
		if (local != null && local.locate("/" + CONNECTION_FOLDER) instanceof Folder folder) {
			collect(folder, connections);
		}
		return connections;
	}

	private static void collect(Folder folder, List<ConnectionEntry> connections) throws RepositoryException {
		for (DataEntry entry : folder.getDataEntries()) {
			if (entry instanceof ConnectionEntry connection) {
				connections.add(connection);
			}
		}
		for (Folder sub : folder.getSubfolders()) {
			collect(sub, connections);
		}
	}
}
