/*
 * Renders the centroids of a cluster model as a read-only table that works as a heat map. One row
 * per model attribute holds the formatted centroid value of each cluster. A matrix of shares, each
 * centroid value scaled into the attribute's minimum to maximum over the clustered data, is filled
 * while the rows are built. A cell renderer reads that matrix by row and column to colour each
 * cell through heat. The report form is the renderable's toString text.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.report.Reportable;
import com.solrevex.tools.Tools;


/**
 * The centroids as a heat map: a row per attribute, a column per cluster, each cell coloured by where the centroid
 * value lies in the attribute's range (light for the lowest, the normal colour for the highest).
 */
public class ClusterModelHeatMapRenderer extends AbstractRenderer {

	public static final String RENDERER_NAME = "cluster_heat_map";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		ClusterModelVisualizerIOObject visualizer = (ClusterModelVisualizerIOObject) renderable;
		CentroidClusterModel model = visualizer.getModel();
		ExampleSet data = visualizer.getClusteredData();
		int clusters = model.getNumberOfClusters();
		// Column 0 holds the attribute names; column c + 1 holds cluster c, named after it.
		String[] columns = new String[clusters + 1];
		columns[0] = "Attribute";
		for (int c = 0; c < clusters; c++) {
			columns[c + 1] = model.getCluster(c).getClusterName();
		}
		DefaultTableModel table = new DefaultTableModel(columns, 0) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Indexed [attribute][cluster] in the model's attribute order, the same order as the table
		// rows, which lets the renderer use the row index directly.
		double[][] shares = new double[model.getAttributeNames().size()][clusters];
		for (int a = 0; a < model.getAttributeNames().size(); a++) {
			String name = model.getAttributeNames().get(a);
			Attribute attribute = data.getAttributes().get(name);
			// An attribute missing from the clustered data uses the range 0 to 1, so its share is
			// the raw centroid value, clamped later by heat.
			double min = attribute == null ? 0 : data.getStatistics(attribute, Statistics.MINIMUM);
			double max = attribute == null ? 1 : data.getStatistics(attribute, Statistics.MAXIMUM);
			Object[] row = new Object[clusters + 1];
			row[0] = name;
			for (int c = 0; c < clusters; c++) {
				double value = model.getCentroid(c).getCentroid()[a];
				// With min 10, max 30 and centroid 25 the share is 0.75; a range of zero width
				// gives 0.5.
				shares[a][c] = max > min ? (value - min) / (max - min) : 0.5;
				row[c + 1] = Tools.formatIntegerIfPossible(value, 3);
			}
			table.addRow(row);
		}
		JTable heatMap = new JTable(table);
		heatMap.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row,
					int column) {
				Component cell = super.getTableCellRendererComponent(t, value, selected, focus, row, column);
				// The name column stays white; column 1 onward reads the share of cluster column -
				// 1.
				cell.setBackground(column == 0 ? Color.WHITE : heat(shares[row][column - 1]));
				return cell;
			}
		});
		return new JScrollPane(heatMap);
	}

	/** White for 0 to the normal colour for 1. */
	static Color heat(double share) {
		Color full = ChartTools.NORMAL_COLOR;
		double s = Math.max(0, Math.min(1, share));
		return new Color((int) (255 + s * (full.getRed() - 255)), (int) (255 + s * (full.getGreen() - 255)),
				(int) (255 + s * (full.getBlue() - 255)));
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return new DefaultReadable(renderable.toString());
	}
}
