// Stand-in for the SolreVex Studio core: the graph view of a tree model; its children are the graph and its controls, zoomable.
package com.solrevex.gui.graphs;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GraphViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel graph;
	private double zoom = 1;

	public GraphViewer(String text) {
		super(new BorderLayout());
		graph = new JLabel("<html><pre>" + text + "</pre></html>");
		add(graph, BorderLayout.CENTER);
		add(new JPanel(), BorderLayout.SOUTH);
	}

	public void zoom(double factor) {
		zoom *= factor;
		graph.setFont(graph.getFont().deriveFont((float) (12 * zoom)));
	}
}
