// Stand-in for the SolreVex Studio core: told when a drag of a transfer handler starts and ends.
package com.solrevex.gui.dnd;

import java.awt.datatransfer.Transferable;

public interface DragListener {

	void dragStarted(Transferable t);

	void dragEnded();
}
