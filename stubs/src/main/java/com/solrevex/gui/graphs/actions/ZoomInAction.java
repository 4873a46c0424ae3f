// Stand-in for the SolreVex Studio core: zooms a graph view in.
package com.solrevex.gui.graphs.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.tools.IconSize;

public class ZoomInAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final GraphViewer graphViewer;

	public ZoomInAction(GraphViewer graphViewer, IconSize size) {
		super("Zoom in");
		this.graphViewer = graphViewer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graphViewer.zoom(1.25);
	}
}
