/*
 * Lists cluster centroids in a read-only table. It has one row per cluster, a first column with
 * the cluster name, and one column per attribute holding the formatted centroid value.
 * CentroidTableModel reads each value from the cluster model when the table asks for it.
 * CentroidTableRenderer colors the name column with the same cluster colors the centroid chart
 * uses. The constructor puts the table in a white, borderless scroll pane inside a padded panel.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Represents the cluster model in a table
 *
 */
class ClusterModelCentroidTable extends JPanel {

	private static final long serialVersionUID = 5276636320108764990L;

	/**
	 * Renderer for the table and the colors for the labels.
	 *
	 */
	private class CentroidTableRenderer extends ColoredTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Column 0 takes the row index as the cluster number and the row count as the number
			// of clusters when picking its color.
			if (column == 0) {
				label.setFont(label.getFont().deriveFont(Font.BOLD, 13.0f));
				label.setForeground(ChartTools.getClusterColor(row, table.getModel().getRowCount()));
			} else {
				// The other columns reset font and color explicitly because the renderer label is
				// reused for every cell.
				label.setFont(label.getFont().deriveFont(Font.PLAIN));
				label.setForeground(Color.BLACK);
			}

			// Every cell gets a 4-pixel padding on all sides.
			label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

			return label;
		}

	}


	/**
	 * Table model for the centroid data
	 *
	 */
	private class CentroidTableModel implements TableModel {

		private CentroidClusterModel model;
		private ExampleSet clusteredData;
		private String[] attributeNames;


		CentroidTableModel(final CentroidClusterModel model, final ExampleSet clusteredData) {
			super();
			this.model = model;
			this.clusteredData = clusteredData;

			// Names are cached in attribute iteration order. Column c ≥ 1 maps to index c-1 both
			// here and in each centroid array; for example, column 3 reads attributeNames[2] and
			// centroid[2].
			attributeNames = new String[clusteredData.getAttributes().size()];
			int counter = 0;
			for (final Attribute attribute : clusteredData.getAttributes()) {
				attributeNames[counter++] = attribute.getName();
			}
		}

		@Override
		public int getRowCount() {
			return model.getNumberOfClusters();
		}

		@Override
		public int getColumnCount() {
			// One column is added on top of the attributes for the cluster name.
			return clusteredData.getAttributes().size() + 1;
		}

		@Override
		public String getColumnName(final int columnIndex) {
			if (columnIndex == 0) {
				return "Cluster";
			}
			return attributeNames[columnIndex - 1];
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {

			if (columnIndex == 0) {
				return "Cluster " + rowIndex;
			}
			// For example, row 1 and column 2 give the second centroid value of cluster 1,
			// formatted by Tools.formatIntegerIfPossible.
			return Tools.formatIntegerIfPossible(model.getCentroid(rowIndex).getCentroid()[columnIndex - 1]);
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			// Edits are ignored, which matches isCellEditable always returning false.
			return; // nothing happens.
		}

		@Override
		public void addTableModelListener(final TableModelListener l) {
			// nothing
		}

		@Override
		public void removeTableModelListener(final TableModelListener l) {
			// nothing

		}
	}


	ClusterModelCentroidTable(final CentroidClusterModel model, final ExampleSet clusteredData) {
		super();

		this.setLayout(new BorderLayout());
		this.setBackground(Color.WHITE);
		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		this.add(mainPanel, BorderLayout.CENTER);


		final ExtendedJTable centroidTable = new ExtendedJTable(new CentroidTableModel(model, clusteredData),
				true, true, true, true, false);

		centroidTable.setBackground(Color.WHITE);
		centroidTable.setRowHeight(32);

		centroidTable.setColoredTableCellRenderer(new CentroidTableRenderer());
		centroidTable.setRowHighlighting(true);

		final ExtendedJScrollPane tablePane = new ExtendedJScrollPane(centroidTable);
		tablePane.setBackground(Color.WHITE);
		tablePane.setBorder(null);

		// Direct children of the table and of the scroll pane, such as its viewport, are also set
		// to white so that no default background shows around the table.
		for (final Component c : centroidTable.getComponents()) {
			c.setBackground(Color.WHITE);
		}
		for (final Component c : tablePane.getComponents()) {
			c.setBackground(Color.WHITE);
		}

		mainPanel.add(tablePane, BorderLayout.CENTER);
	}

}
