// Stand-in for the SolreVex Studio core: the graph view of a decision tree; each node with its split conditions, leaves with their class.
package com.solrevex.gui.renderer.models;

import java.awt.Component;
import java.util.Iterator;

import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.learner.tree.Edge;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.report.Reportable;

public class TreeModelGraphRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Graph";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		StringBuilder text = new StringBuilder();
		append(((TreeModel) renderable).getRoot(), "", text);
		return new GraphViewer(text.toString());
	}

	private static void append(Tree node, String indent, StringBuilder text) {
		if (node.isLeaf()) {
			text.append(indent).append(node.getLabel()).append(' ').append(node.getCounterMap()).append('\n');
			return;
		}
		for (Iterator<Edge> edges = node.childIterator(); edges.hasNext();) {
			Edge edge = edges.next();
			text.append(indent).append(edge.getCondition()).append('\n');
			append(edge.getChild(), indent + "|   ", text);
		}
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
