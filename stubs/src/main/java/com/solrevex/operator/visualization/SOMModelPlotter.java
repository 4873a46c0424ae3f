// Stand-in for the SolreVex Studio core: the map of a self-organizing map model: each example drawn at the grid cell the model gives it (its attributes SOM_0 and SOM_1).
package com.solrevex.operator.visualization;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.plotter.PlotterAdapter;
import com.solrevex.gui.plotter.PlotterConfigurationModel;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;

public class SOMModelPlotter extends PlotterAdapter {

	private static final long serialVersionUID = 1L;

	protected ExampleSet exampleSet;
	protected Model model;

	public SOMModelPlotter(PlotterConfigurationModel settings) {
		super(settings);
	}

	public void setExampleSet(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
		repaint();
	}

	public void setModel(Model model) {
		this.model = model;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (exampleSet == null || model == null) {
			return;
		}
		ExampleSet mapped;
		try {
			mapped = model.apply(MaterializeDataInMemory.materializeExampleSet(exampleSet));
		} catch (OperatorException e) {
			return;
		}
		Attribute x = mapped.getAttributes().get("SOM_0");
		Attribute y = mapped.getAttributes().get("SOM_1");
		double columns = mapped.getStatistics(x, "maximum") + 1;
		double rows = mapped.getStatistics(y, "maximum") + 1;
		Graphics2D g = (Graphics2D) graphics;
		g.setColor(Color.BLUE);
		for (Example example : mapped) {
			g.fill(ELLIPSOID_POINT_STYLE.createShape((example.getValue(x) + 0.5) * getWidth() / columns,
					(example.getValue(y) + 0.5) * getHeight() / rows));
		}
	}
}
