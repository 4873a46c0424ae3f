/*
 * Paints every row of the plotter's data table as a dot in a projected 3-D view. One pass over the
 * columns picks the axes and the label column. A pass over the rows finds each axis's range, and a
 * second row pass normalises, projects and colours each dot.
 */
package com.solrevex.extension.datasearch.gui.plotter.mathplot;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableRow;
import com.solrevex.gui.plotter.PlotterAdapter;
import com.solrevex.gui.plotter.PlotterConfigurationModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A labelled 3-D scatter plot of a data table: each row is a dot placed by its first three numerical columns in an
 * oblique projection, coloured by the third, and labelled by its first nominal column.
 */
public class IScatterPlot3DColor extends PlotterAdapter {

	private static final long serialVersionUID = 1L;

	public IScatterPlot3DColor(PlotterConfigurationModel settings) {
		super(settings);
	}

	@Override
	public String getPlotterName() {
		return "Scatter 3D Color";
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		DataTable table = dataTable;
		if (table == null) {
			return;
		}
		// Only the first three numerical columns serve as x, y and depth; the first nominal column
		// labels the dots.
		List<Integer> numerical = new ArrayList<>();
		int label = -1;
		for (int c = 0; c < table.getNumberOfColumns(); c++) {
			if (!table.isNominal(c)) {
				numerical.add(c);
			} else if (label < 0) {
				label = c;
			}
		}
		// Missing axes are padded with -1 and read as a constant 0, which later maps to 0.5.
		while (numerical.size() < 3) {
			numerical.add(-1);
		}
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (DataTableRow row : table) {
			for (int a = 0; a < 3; a++) {
				double value = numerical.get(a) < 0 ? 0 : row.getValue(numerical.get(a));
				if (Double.isNaN(value)) {
					continue;
				}
				min[a] = Math.min(min[a], value);
				max[a] = Math.max(max[a], value);
			}
		}
		Graphics2D g = (Graphics2D) graphics;
		double scale = Math.min(getWidth(), getHeight()) * 0.6;
		for (DataTableRow row : table) {
			double[] p = new double[3];
			for (int a = 0; a < 3; a++) {
				double value = numerical.get(a) < 0 ? 0 : row.getValue(numerical.get(a));
				// Each value is normalised to 0..1; for example, 15 in a range of 10 to 20 gives
				// 0.5. A constant axis, or one with only missing values, sits at 0.5.
				p[a] = max[a] > min[a] ? (value - min[a]) / (max[a] - min[a]) : 0.5;
			}
			// Depth shifts a dot half a step right and up from an origin at 20% of the width and
			// 80% of the height.
			double x = getWidth() * 0.2 + scale * (p[0] + 0.5 * p[2]);
			double y = getHeight() * 0.8 - scale * (p[1] + 0.5 * p[2]);
			// The hue runs from 0.66 (blue) at depth 0 to 0 (red) at depth 1.
			g.setColor(Color.getHSBColor((float) (0.66 * (1 - p[2])), 0.8f, 0.9f));
			g.fill(ELLIPSOID_POINT_STYLE.createShape(x, y));
			if (label >= 0) {
				g.setColor(Color.DARK_GRAY);
				g.drawString(table.getValueAsString(row, label), (int) x + 5, (int) y - 5);
			}
		}
	}
}
