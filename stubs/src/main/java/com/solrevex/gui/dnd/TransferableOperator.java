// Stand-in for the SolreVex Studio core: the data flavors of what is dragged within the studio (repository locations).
package com.solrevex.gui.dnd;

import java.awt.datatransfer.DataFlavor;

import com.solrevex.repository.RepositoryLocation;

public final class TransferableOperator {

	public static final DataFlavor LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR = new DataFlavor(RepositoryLocation.class,
			"repository location");

	public static final DataFlavor LOCAL_TRANSFERRED_REPOSITORY_LOCATION_LIST_FLAVOR = new DataFlavor(
			RepositoryLocationList.class, "repository locations");

	private TransferableOperator() {}
}
