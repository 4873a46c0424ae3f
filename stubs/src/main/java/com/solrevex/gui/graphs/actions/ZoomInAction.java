// Stand-in for the SolreVex Studio core: zooms a graph view in.
package com.solrevex.gui.graphs.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.tools.IconSize;

public class ZoomInAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final GraphViewer graphViewer;
	private final double factor;

	public ZoomInAction(GraphViewer graphViewer, IconSize size) {
		this(graphViewer, "Zoom in", 1.25);
	}

	/** An action that zooms the view by the factor. */
	protected ZoomInAction(GraphViewer graphViewer, String name, double factor) {
		super(name);
		this.graphViewer = graphViewer;
		this.factor = factor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graphViewer.zoom(factor);
	}
}
