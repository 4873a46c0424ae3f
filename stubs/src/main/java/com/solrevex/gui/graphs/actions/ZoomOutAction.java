// Stand-in for the SolreVex Studio core: zooms a graph view out.
package com.solrevex.gui.graphs.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.tools.IconSize;

public class ZoomOutAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final GraphViewer graphViewer;

	public ZoomOutAction(GraphViewer graphViewer, IconSize size) {
		super("Zoom out");
		this.graphViewer = graphViewer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graphViewer.zoom(0.8);
	}
}
