// Stand-in for the SolreVex Studio core: a data entry of a remote repository, with the access rights that the server keeps for it.
package com.solrevex.repository.internal.remote;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.model.AccessRights;
import com.solrevex.tools.PasswordInputCanceledException;

public class RemoteEntry implements DataEntry {

	private final RemoteRepository repository;
	private final String path;
	private List<AccessRights> accessRights = new ArrayList<>();

	RemoteEntry(RemoteRepository repository, String path) {
		this.repository = repository;
		this.path = path;
	}

	@Override
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String getType() {
		return "data";
	}

	/** The entry's path in its repository ("/a/b"). */
	public String getPath() {
		return path;
	}

	@Override
	public RepositoryLocation getLocation() {
		return new RepositoryLocation("//" + repository.getName() + path);
	}

	/** The rights the server holds for the entry (copies). */
	public synchronized List<AccessRights> getAccessRights() throws RepositoryException, PasswordInputCanceledException {
		return AccessRights.copies(accessRights);
	}

	/** Replaces the rights the server holds for the entry. */
	public synchronized void setAccessRights(List<AccessRights> rights) throws RepositoryException, PasswordInputCanceledException {
		accessRights = AccessRights.copies(rights);
	}
}
