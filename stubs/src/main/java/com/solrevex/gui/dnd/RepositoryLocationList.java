// Stand-in for the SolreVex Studio core: several repository locations dragged at once.
package com.solrevex.gui.dnd;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.repository.RepositoryLocation;

public class RepositoryLocationList {

	private final List<RepositoryLocation> locations = new ArrayList<>();

	public void add(RepositoryLocation location) {
		locations.add(location);
	}

	public List<RepositoryLocation> getAll() {
		return new ArrayList<>(locations);
	}
}
