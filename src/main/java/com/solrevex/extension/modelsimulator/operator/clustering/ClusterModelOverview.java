/*
 * Builds a white panel that summarizes a centroid cluster model. A header shows the cluster count,
 * the distance measure name, the average cluster distance and the Davies-Bouldin index, and a
 * scrollable list below holds one block per cluster. The constructor first computes the
 * within-cluster averages and the index, and if either throws, only an error label is shown. Each
 * block pairs a colored cluster name, a SizeBarComponent drawing the cluster's share of the data,
 * its average distance, and an HTML line with up to three attribute differences taken from the
 * list at the same cluster index.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import static com.solrevex.extension.modelsimulator.tools.ChartTools.NEGATIVE_COLOR;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.NEUTRAL2_COLOR_HEX;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.POSITIVE_COLOR;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.getClusterColor;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.toHex;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.clustering.Cluster;
import com.solrevex.operator.validation.clustering.CentroidBasedEvaluator;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Custom overview panel for a centroid cluster model.
 * Shows some basic properties and statistics of the cluster model.
 */
class ClusterModelOverview extends JPanel {

	private static final long serialVersionUID = 7314844221673796194L;

	/**
	 * Component that graphically shows the relative size of this cluster.
	 */
	private class SizeBarComponent extends JLabel {

		private static final long serialVersionUID = 8339063184407011996L;
		private int clusterIndex;
		private int numberOfClusters;
		private int size;
		/**
		 * Fraction of all examples in this cluster, e.g. size 250 with maxSize 1000 gives 0.25; it
		 * drives both the tooltip percentage and the bar width.
		 */
		private double percentage;

		SizeBarComponent(int clusterIndex, int numberOfClusters, int size, int maxSize) {
			this.clusterIndex = clusterIndex;
			this.numberOfClusters = numberOfClusters;
			this.size = size;
			// maxSize is the total data size passed in by the caller, not the largest cluster, so
			// the bar shows a share of the whole data set.
			this.percentage = (double) size / maxSize;

			String toolTip = "<html><b>" + "Size: " + "</b>" + Tools.formatIntegerIfPossible(size, 0, true) + "<br>"
					+ "<b>" + "Total Size of Data: " + "</b>" + Tools.formatIntegerIfPossible(maxSize, 0, true) + "<br>"
					+ "This cluster covers " + Tools.formatPercent(percentage) + " of the data." + "</html>";
			this.setToolTipText(toolTip);
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(ChartTools.RENDERING_HINTS);

			int w = this.getWidth();
			int h = this.getHeight();
			// Draw background (full size)
			g2.setColor(Color.WHITE);
			// The white fill covers the square corners left outside the rounded light track drawn
			// next.
			g2.fillRect(0, 0, w, h);
			g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			// Using the height as both arc sizes gives fully rounded, pill-shaped ends.
			g2.fillRoundRect(0, 0, w, h, h, h);

			Color clusterColor = getClusterColor(clusterIndex, numberOfClusters);
			g2.setPaint(clusterColor);
			// Draw Size relative to max size
			int fillWidth = Math.max(16, (int) Math.round(percentage * w));
			g2.fillRoundRect(0, 0, fillWidth, h, h, h);

			// Draw size value
			Font font = this.getFont().deriveFont(Font.BOLD, 14F);
			g2.setFont(font);
			g2.setColor(Color.WHITE);
			FontMetrics metrics = g2.getFontMetrics(font);
			// The baseline (h - text height) / 2 + ascent centers the text vertically, e.g. h 30,
			// height 17, ascent 13 gives 19.5; the size is drawn in white 10 pixels from the left,
			// over the colored fill.
			g2.drawString(Tools.formatIntegerIfPossible(size, 0, true), 10F, (h - metrics.getHeight()) / 2F + metrics.getAscent());
		}
	}

	/**
	 * Creates and displays the cluster model overview.
	 * Shows some basic properties and statistics of the cluster model.
	 *
	 * @param model                     Centroid based cluster model
	 * @param data                      Clustered example set
	 * @param clusterAttributeDifferences Differences of cluster attributes (sorted)
	 */
	ClusterModelOverview(final CentroidClusterModel model, final ExampleSet data,
						 final List<List<ClusterAttributeDifference>> clusterAttributeDifferences) {
		this.setLayout(new BorderLayout());
		this.setBackground(Color.WHITE);

		double[] withinClusterAverages = new double[0];
		double dbIndex;
		try {
			// Compute overview values
			withinClusterAverages = CentroidBasedEvaluator.getAverageWithinDistance(model, data);
			dbIndex = CentroidBasedEvaluator.getDaviesBouldin(model, data);
		} catch (OperatorException e) {

			// On failure only the error label is added and the constructor returns, so no main
			// panel, header or cluster rows are built.
			LogService.getRoot().log(Level.SEVERE,
					"Cluster Model Overview for auto model computation resulted in an error.", e);
			JLabel headerLabel = new JLabel(
					I18N.getGUIMessage("gui.modelsimulator.cluster_model.overview.error", e.getMessage()));
			this.add(headerLabel, BorderLayout.NORTH);

			return;
		}

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);
		this.add(mainPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		int numberOfClusters = model.getNumberOfClusters();
		// Header Panel =======================================================================
		JLabel headerLabel = new JLabel();
		StringBuilder headerText = new StringBuilder();
		headerText.append("<html>");
		headerText.append("<span color=\"").append(NEUTRAL2_COLOR_HEX).append("\" style=\"font-size:11px\">")
				.append("Number of Clusters: ").append(numberOfClusters).append("</span>").append("<br />");
		String dmClassName = model.getDistanceMeasure().getClass().getSimpleName();
		// split camel case class name into separate words
		dmClassName = dmClassName.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
		headerText.append("<span color=\"").append(NEUTRAL2_COLOR_HEX).append("\" style=\"font-size:11px\">")
				.append("Distance Measure: ").append(dmClassName).append("</span>").append("<br />");
		// Shows the entry after the per-cluster values, at index numberOfClusters, as the average
		// cluster distance.
		headerText.append("<span color=\"").append(NEUTRAL2_COLOR_HEX).append("\" style=\"font-size:11px\">")
				.append("Average Cluster Distance: ")
				.append(Tools.formatIntegerIfPossible(withinClusterAverages[model.getNumberOfClusters()])).append("</span>")
				.append("<br />");
		headerText.append("<span color=\"").append(NEUTRAL2_COLOR_HEX).append("\" style=\"font-size:11px\">")
				.append("Davies-Bouldin Index: ").append(Tools.formatIntegerIfPossible(dbIndex)).append("</span>")
				.append("<br />");
		headerText.append("</html>");
		headerLabel.setText(headerText.toString());
		headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		mainPanel.add(headerLabel, BorderLayout.NORTH);

		// Clusters line-Panel ================================================================
		JPanel clusterPanel = new JPanel(new GridBagLayout());
		clusterPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		clusterPanel.setBackground(Color.WHITE);
		// One constraints object is reused for every cell, so each add sets weights and gridwidth
		// again; otherwise values left from the previous cell would carry into the next.
		GridBagConstraints clusterC = new GridBagConstraints();
		clusterC.fill = GridBagConstraints.BOTH;
		clusterC.anchor = GridBagConstraints.NORTHWEST;
		clusterC.insets = new Insets(0, 0, 6, 10);

		NumberFormat integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setGroupingUsed(true);

		// Total example count; every cluster size is divided by it, so percentages are shares of
		// all data.
		int maxSize = data.size();
		// Add a row for every cluster
		for (int i = 0; i < numberOfClusters; i++) {
			// Each cluster adds three grid rows: name, strut, size bar, strut, distance label and
			// glue; then the differences line; then a 16-pixel vertical spacer.
			Cluster cluster = model.getCluster(i);
			int clusterSize = cluster.getNumberOfExamples();
			double percentage = (double) clusterSize / maxSize;
			// --- Cluster name label ---
			JLabel clusterNameLabel = new JLabel("Cluster " + i);
			Color clusterColor = getClusterColor(i, numberOfClusters);
			clusterNameLabel.setForeground(clusterColor);
			clusterNameLabel.setFont(clusterNameLabel.getFont().deriveFont(Font.BOLD, 16F));
			String toolTip = "<html><b>" + "Size: " + "</b>" + Tools.formatIntegerIfPossible(clusterSize, 0, true) + "<br>"
					+ "<b>" + "Total Size of Data: " + "</b>" + Tools.formatIntegerIfPossible(maxSize, 0, true) + "<br>"
					+ "This cluster covers " + Tools.formatPercent(percentage) + " of the data." + "</html>";
			clusterNameLabel.setToolTipText(toolTip);
			clusterC.weightx = 0;
			clusterC.weighty = 0;
			// Reset to 1 because the last cell of the previous cluster's block left gridwidth at
			// REMAINDER.
			clusterC.gridwidth = 1;
			clusterPanel.add(clusterNameLabel, clusterC);
			// --- add Strut for space ---
			clusterC.weightx = 0;
			clusterC.weighty = 0;
			clusterPanel.add(Box.createHorizontalStrut(25), clusterC);

			// ---  Size Bar Component ---
			SizeBarComponent sizeBarComponent = new SizeBarComponent(i, numberOfClusters, clusterSize, maxSize);
			// The size bar and the trailing glue split the spare width equally at 0.5 each, so the
			// bar stretches while the labels keep their preferred size.
			clusterC.weightx = 0.5;
			clusterC.weighty = 0;
			clusterPanel.add(sizeBarComponent, clusterC);

			// --- add Strut for space ---
			clusterC.weightx = 0;
			clusterC.weighty = 0;
			clusterPanel.add(Box.createHorizontalStrut(25), clusterC);

			// --- Average distance in cluster ---
			double avgDistance = withinClusterAverages[i];
			JLabel clusterDensityLabel = new JLabel("Average Distance: " + Tools.formatIntegerIfPossible(avgDistance));
			clusterC.weightx = 0;
			clusterC.weighty = 0;
			clusterPanel.add(clusterDensityLabel, clusterC);

			// --- Glue ---
			clusterC.weightx = 0.5;
			clusterC.weighty = 0;
			// REMAINDER ends this cluster's first row, so the differences panel below starts a new
			// row.
			clusterC.gridwidth = GridBagConstraints.REMAINDER;
			clusterPanel.add(Box.createHorizontalGlue(), clusterC);

			// --- Differences String ---
			String differencesString = getMainDifferencesHTML(clusterAttributeDifferences.get(i));
			JLabel differenceLabel = new JLabel(differencesString);
			JPanel differenceFlowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			differenceFlowPanel.setBackground(Color.WHITE);
			differenceFlowPanel.add(differenceLabel);
			clusterC.weightx = 1;
			clusterC.weighty = 0;
			clusterC.gridwidth = GridBagConstraints.REMAINDER;
			clusterPanel.add(differenceFlowPanel, clusterC);

			// --- vertical strut ---
			clusterC.weighty = 0;
			clusterC.weightx = 1;
			clusterC.gridwidth = GridBagConstraints.REMAINDER;
			clusterPanel.add(Box.createVerticalStrut(16), clusterC);
		}
		// Top align by pushing the remaining space to the bottom (with the glue option)
		clusterC.weighty = 1.0;
		clusterC.weightx = 1.0;
		clusterC.gridwidth = GridBagConstraints.REMAINDER;
		clusterPanel.add(Box.createVerticalGlue(), clusterC);

		ExtendedJScrollPane clusterPane = new ExtendedJScrollPane(clusterPanel);
		clusterPane.setBackground(Color.WHITE);
		clusterPane.setBorder(null);
		mainPanel.add(clusterPane, BorderLayout.CENTER);
	}

	/**
	 * Generates an HTML String for the given {@link ClusterAttributeDifference}s.
	 *
	 * @param differences List of ClusterAttributeDifferences; should be already ordered.
	 * @return HTML String
	 */
	private String getMainDifferencesHTML(final List<ClusterAttributeDifference> differences) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html><p>");
		int diffCounter = 0;
		// At most three differences are shown; with the list already ordered, these are its first
		// three entries.
		final int maxNumDiffs = 3;
		// Tracks whether a comma separator is needed before the next entry.
		boolean first = true;
		for (ClusterAttributeDifference difference : differences) {
			if (diffCounter >= maxNumDiffs) {
				break;
			}
			if (first) {
				first = false;
			} else {
				builder.append(", ");
			}
			builder.append("<b>");
			builder.append(difference.getAttributeName());
			builder.append("</b>");
			builder.append(" is on average ");
			double diffValue = difference.getDifference();
			String colorString;
			String directionString;
			// Negative differences are shown as smaller in the negative color; zero and positive
			// ones count as larger.
			if (diffValue < 0) {
				colorString =  toHex(NEGATIVE_COLOR);
				directionString = "smaller";
			} else {
				colorString = toHex(POSITIVE_COLOR);
				directionString = "larger";
			}
			builder.append("<span style=\"color: ");
			builder.append(colorString);
			builder.append("\">");
			builder.append("<b>");
			// The word carries the sign, so only the magnitude is formatted as a percent.
			double value = Math.abs(diffValue);
			builder.append(Tools.formatPercent(value));
			builder.append("</b>");
			builder.append("</span>");
			builder.append(" ");
			builder.append(directionString);
			diffCounter++;
		}
		// An empty list yields just an empty paragraph.
		builder.append("</p></html>");
		return builder.toString();
	}
}
