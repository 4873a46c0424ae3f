// Stand-in for the SolreVex Studio core: zooms a graph view out.
package com.solrevex.gui.graphs.actions;

import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.tools.IconSize;

public class ZoomOutAction extends ZoomInAction {

	private static final long serialVersionUID = 1L;

	public ZoomOutAction(GraphViewer graphViewer, IconSize size) {
		super(graphViewer, "Zoom out", 0.8);
	}
}
