// Stand-in for the SolreVex Studio core: a transfer handler that tells its drag listeners when a drag starts (without the transferable here) and ends.
package com.solrevex.gui.dnd;

import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public abstract class AbstractPatchedTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	private final List<DragListener> dragListeners = new CopyOnWriteArrayList<>();

	public void addDragListener(DragListener listener) {
		dragListeners.add(listener);
	}

	public void removeDragListener(DragListener listener) {
		dragListeners.remove(listener);
	}

	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		dragListeners.forEach(listener -> listener.dragStarted(null));
		super.exportAsDrag(comp, e, action);
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		super.exportDone(source, data, action);
		dragListeners.forEach(DragListener::dragEnded);
	}
}
