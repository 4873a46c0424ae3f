// Stand-in for the SolreVex Studio core: what opening a repository entry of a given suffix does.
package com.solrevex.repository.gui;

import com.solrevex.repository.BinaryEntry;

public interface OpenBinaryEntryCallback {

	void openEntry(BinaryEntry entry);
}
