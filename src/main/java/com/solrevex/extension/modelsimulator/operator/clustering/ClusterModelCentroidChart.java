/*
 * Draws each cluster's centroid as a line across the attributes of the clustered data, with a
 * colored HTML legend above the chart. The constructor builds one XYSeries per cluster, with the
 * attribute index as x and the centroid value as y. It tracks the overall minimum and maximum of
 * all centroid values to decide the value range. Attribute names go on a symbol axis. Each cluster
 * gets one color, which ClusterLineRenderer looks up by series index and the legend labels reuse,
 * so a cluster's line and its label match.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.clustering.CentroidClusterModel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Panel to display the centroid chart for the resulting clusters in chart form
 *
 */
class ClusterModelCentroidChart extends JPanel {

	private static final long serialVersionUID = 5140881427581249711L;


	/**
	 * Custom renderer to make the color of lines match cluster color
	 *
	 */
	public class ClusterLineRenderer extends XYLineAndShapeRenderer {

		private static final long serialVersionUID = -6747069613627042207L;

		/**
		 * One shared 2-pixel stroke with round caps and joins is used for every line.
		 */
		private Stroke stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		private Color[] colors;

		ClusterLineRenderer(final Color[] colors) {
			super();
			this.colors = colors;
		}


		@Override
		public Paint getItemPaint(final int series, final int item) {
			return colors[series];
		}

		@Override
		public Stroke getItemStroke(final int series, final int item) {
			return stroke;
		}

		@Override
		public boolean getItemShapeVisible(final int series, final int item) {
			// Item shapes are never drawn, so each centroid shows as a bare line.
			return false;
		}
	}


	ClusterModelCentroidChart(final CentroidClusterModel clusterModel, final ExampleSet clusteredData) {
		super();

		this.setLayout(new BorderLayout());
		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		this.add(mainPanel, BorderLayout.CENTER);


		final XYSeriesCollection dataset = new XYSeriesCollection();

		// Attribute names are collected in the example set's order. The centroid value at position
		// k is plotted at x = k and labelled with the k-th name, so centroid arrays must follow
		// that same attribute order.
		final List<String> domainValues = new LinkedList<>();
		for (final Attribute attribute : clusteredData.getAttributes()) {
			domainValues.add(attribute.getName());
		}
		final String[] domainAxisMap = new String[domainValues.size()];
		domainValues.toArray(domainAxisMap);

		final Color[] colors = new Color[clusterModel.getNumberOfClusters()];
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < clusterModel.getNumberOfClusters(); i++) {
			// With autoSort and duplicate x values both off, the points keep the attribute order
			// they are added in.
			final XYSeries series = new XYSeries("Cluster " + i, false, false);

			final double[] centroid = clusterModel.getCentroid(i).getCentroid();
			for (int attCounter = 0; attCounter < centroid.length; attCounter++) {
				final double value = centroid[attCounter];
				series.add(attCounter, value);

				// min and max span the values of all clusters. They start at plus and minus
				// infinity, so the first value sets both.
				min = Math.min(min, value);
				max = Math.max(max, value);
			}

			colors[i] = ChartTools.getClusterColor(i, clusterModel.getNumberOfClusters());

			dataset.addSeries(series);
		}

		// The arguments leave out the title, the axis labels and JFreeChart's own legend, and turn
		// tooltips on; the legend is drawn by the label panel built below.
		final JFreeChart chart =
				ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, true, false);

		ChartTools.setDefaultChartFonts(chart);
		chart.setBackgroundPaint(Color.WHITE);

		final XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);

		final ValueAxis valueAxis = plot.getRangeAxis();
		valueAxis.setLabelFont(ChartTools.CHART_FONT);
		valueAxis.setTickLabelFont(ChartTools.CHART_FONT);

		// Only when the values straddle zero is the range made symmetric with 5% headroom. For
		// example, min -2 and max 4 give 4 × 1.05 = 4.2, so the axis runs from -4.2 to 4.2 and a
		// zero baseline is drawn. If all values are on one side of zero, the axis keeps its
		// automatic range.
		if (min < 0 && max > 0) {
			final double minMaxMax = Math.max(Math.abs(min), Math.abs(max)) * 1.05;
			valueAxis.setRange(-minMaxMax, minMaxMax);

			// highlight zero value
			plot.setRangeZeroBaselineVisible(true);
			plot.setRangeZeroBaselinePaint(ChartTools.NEUTRAL_COLOR);
		}

		chart.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

		// The symbol axis maps x positions 0 to n-1 onto the attribute names, drawn vertically.
		final SymbolAxis axis = new SymbolAxis(null, domainAxisMap);
		axis.setTickLabelFont(ChartTools.CHART_FONT);
		axis.setLabelFont(ChartTools.CHART_FONT);
		axis.setTickLabelsVisible(true);
		axis.setVerticalTickLabels(true);
		chart.getXYPlot().setDomainAxis(axis);

		final ClusterLineRenderer renderer = new ClusterLineRenderer(colors);
		// Replacing the default renderer is what gives each series its cluster color and stroke.
		plot.setRenderer(renderer);

		final ChartPanel chartPanel = ChartTools.createChartPanel(chart, Color.WHITE, true, false);
		mainPanel.add(chartPanel, BorderLayout.CENTER);


		// Legend panel
		final JPanel legendPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		legendPanel.setBackground(Color.WHITE);
		legendPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

		// Labels for the chart
		for (int i = 0; i < clusterModel.getNumberOfClusters(); i++) {

			final StringBuilder builder = new StringBuilder();

			builder.append("<html><span style=\"font-size: ");
			// Up to 10 clusters get 13px names followed by their example count in the neutral
			// color. With more clusters, the names are 10px and the counts are left out.
			if (clusterModel.getNumberOfClusters() <= 10) {
				builder.append("13px;");
			} else {
				builder.append("10px;");
			}
			// The name is colored with the same array entry that colors the cluster's line.
			builder.append(" font-weight: bold; font-family: sans; color: ").append(ChartTools.toHex(colors[i])).append("\">");
			builder.append("Cluster ");
			builder.append(i);
			builder.append("</span>");

			if (clusterModel.getNumberOfClusters() <= 10) {
				builder.append(" <span style=\"font-size: 8px; font-family: sans; color: ").append(ChartTools.toHex(ChartTools.NEUTRAL_COLOR)).append("\">");
				builder.append("(");
				builder.append(clusterModel.getCluster(i).getNumberOfExamples());
				builder.append(")</span>");
			}
			builder.append("</html>");

			final JLabel clusterLabel = new JLabel(builder.toString());

			clusterLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 0));
			legendPanel.add(clusterLabel);
		}

		// The legend sits in a borderless white scroll pane above the chart.
		final ExtendedJScrollPane legendScrollPane = new ExtendedJScrollPane(legendPanel);
		legendScrollPane.setBackground(Color.WHITE);
		legendScrollPane.setBorder(null);
		mainPanel.add(legendScrollPane, BorderLayout.NORTH);
	}

}
