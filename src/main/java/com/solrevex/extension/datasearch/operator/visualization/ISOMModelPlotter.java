/*
 * Draws the rows of a found-tables example set as dots on a self-organizing map grid, and lets a
 * click on a dot select the matching table in a tree. The example set and the model come in
 * through setters, and each setter clears the cached mapping so that the next paint applies the
 * model again. After that paint, either the mapped set or the error text is kept until a setter
 * runs again. Painting scales each row's map cell to the panel size. The mouse listener checks a
 * click against a dot's "x,y" key and then looks for the tree child whose source equals that dot's
 * table name.
 */
package com.solrevex.extension.datasearch.operator.visualization;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datasearch.gui.plotter.ISOMPlotterAdapter;
import com.solrevex.gui.plotter.PlotterConfigurationModel;
import com.solrevex.gui.viewer.collection.CollectionTreeElement;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The map of the found tables: each table (a row of the relevance strengths: table, schema matches, instance matches)
 * drawn at its cell of the self-organizing map model; a click on a table's dot selects the table in the tree.
 */
public class ISOMModelPlotter extends ISOMPlotterAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Largest distance in pixels, checked on each axis separately, between a click and a dot's
	 * location for the click to count as a hit.
	 */
	private static final int CLICK_DISTANCE = 6;

	private ExampleSet exampleSet;
	private Model model;
	/**
	 * Model output for the current example set and model; null until the first paint after a
	 * setter, then reused by every later paint.
	 */
	private ExampleSet mapped;
	/**
	 * Text of the last failed mapping; while it is set, painting shows it and does not try the
	 * model again.
	 */
	private String mappingError;
	private JTree jTree;

	public ISOMModelPlotter(PlotterConfigurationModel settings) {
		super(settings);
	}

	public void setExampleSet(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
		mapped = null;
		mappingError = null;
		repaint();
	}

	public void setModel(Model model) {
		this.model = model;
		mapped = null;
		mappingError = null;
		repaint();
	}

	public void setjTree(JTree jTree) {
		this.jTree = jTree;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		// The model is applied lazily, at most once per example set and model pair, because it
		// runs only when neither a result nor an error is cached.
		if (mapped == null && mappingError == null && exampleSet != null && model != null) {
			try {
				mapped = model.apply(MaterializeDataInMemory.materializeExampleSet(exampleSet));
			} catch (OperatorException e) {
				mappingError = "Cannot map the tables: " + e.getMessage();
			}
		}
		if (mapped == null) {
			if (mappingError != null) {
				graphics.drawString(mappingError, 10, 20);
			}
			return;
		}
		Attribute x = mapped.getAttributes().get("SOM_0");
		Attribute y = mapped.getAttributes().get("SOM_1");
		Attribute table = mapped.getAttributes().get("table");
		Attribute schema = mapped.getAttributes().get("schema-matches");
		Attribute instance = mapped.getAttributes().get("instance-matches");
		// The grid size is the largest cell index plus one; a maximum SOM_0 of 4 gives 5 columns.
		double columns = mapped.getStatistics(x, "maximum") + 1;
		double rows = mapped.getStatistics(y, "maximum") + 1;
		for (Example example : mapped) {
			// Adding 0.5 centres the dot in its cell: with 5 columns on a 500-pixel panel, cell 0
			// is drawn at x=50 and cell 4 at x=450.
			drawPoint((Graphics2D) graphics, (example.getValue(x) + 0.5) * getWidth() / columns,
					(example.getValue(y) + 0.5) * getHeight() / rows, new Color(60, 120, 200), Color.DARK_GRAY,
					example.getValueAsString(table), example.getValueAsString(schema), example.getValueAsString(instance));
		}
	}

	/** Selects the tree's table drawn at the location "x,y" when a click falls near it. */
	@Override
	public MouseListener getMouseListener(String key) {
		return new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// The key has the form "x,y". The click is ignored when no dot is recorded at the
				// key, no tree is set, the key does not split into two parts, or the click is
				// farther than CLICK_DISTANCE on either axis.
				String name = MAP_OF_DOT_LOCATIONS.get(key);
				String[] location = key.split(",");
				if (name == null || jTree == null || location.length != 2
						|| Math.abs(e.getX() - Integer.parseInt(location[0])) > CLICK_DISTANCE
						|| Math.abs(e.getY() - Integer.parseInt(location[1])) > CLICK_DISTANCE) {
					return;
				}
				TreeModel treeModel = jTree.getModel();
				Object root = treeModel.getRoot();
				// Only the root's direct children are searched, and each one must be a
				// CollectionTreeElement or the cast throws. Every child whose source matches is
				// selected in turn, so with duplicate names the last one stays selected.
				for (int i = 0; i < treeModel.getChildCount(root); i++) {
					Object node = treeModel.getChild(root, i);
					if (name.equals(((CollectionTreeElement) node).getIOObject().getSource())) {
						jTree.setSelectionPath(new TreePath(new Object[] { root, node }));
					}
				}
			}
		};
	}
}
