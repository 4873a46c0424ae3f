/*
 * Shows pivot or aggregation results as a bar chart inside a CardLayout panel, which swaps between
 * the chart and two warning cards. Both data setters clear and refill one shared category dataset:
 * each data row becomes a category named from its grouping values, and each value column becomes a
 * series. After each refill the domain labels are tilted when the category names are long, and a
 * warning card replaces the chart when series times categories passes a cap. The bar type swaps
 * the renderer on the shared plot. Both renderers color bars by series index and build legend
 * items through one static helper, so legend swatches match the bars.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Panel containing the plot for the Pivot table.
 *
 */
class PivotPlot extends JPanel {

	private static final long serialVersionUID = -7694560928787200308L;

	/**
	 * Compared with the summed grouping-key lengths. A key is added once per value column of its
	 * row, so three 30-character keys with two value columns sum to 180, which is over 120 and
	 * tilts the labels by 45 degrees.
	 */
	private static final int MAX_LENGTH_BEFORE_ROTATION = 120;
	/**
	 * Compared with series count times category count: 6 series over 9 categories gives 54, which
	 * is over 50, so the too-many warning card is shown instead of the chart.
	 */
	private static final int MAX_CATEGORIES = 50;

	/**
	 * Card names used both to register the three cards and to switch between them.
	 */
	private static final String EMPTY_WARNING_VIEW = "empty_warning_view";
	private static final String TOO_MANY_WARNING_VIEW = "too_many_warning_view";
	private static final String PLOT_VIEW = "plot_view";
	private static final String COLON = ": ";
	/**
	 * Separator between the aggregation name and the index value in series keys. The tooltip
	 * splits keys on its last occurrence to show the two parts separately.
	 */
	private static final String FOR = " " + I18N.getGUILabel("turbo_prep.pivot.plot.for") + " ";

	/**
	 * Series (row keys) are aggregation names, possibly with an index value; columns are the
	 * grouping keys. The plot keeps this instance, and each setter clears and refills it in place.
	 */
	private final DefaultCategoryDataset data = new DefaultCategoryDataset();

	// Components
	private ChartPanel barChartPanel;
	private CardLayout cardLayout;
	private CategoryPlot barPlot;

	/**
	 * Pivot plot tooltip generator.
	 */
	private static class PivotPlotTooltipGenerator implements CategoryToolTipGenerator {
		@Override
		public String generateToolTip(CategoryDataset dataset, int row, int column) {
			StringBuilder result = new StringBuilder(HTMLStringUtils.open("html"));
			result.append(HTMLStringUtils.bold(I18N.getGUILabel("turbo_prep.pivot.plot.group") + COLON))
					.append(dataset.getColumnKey(column)).append(HTMLStringUtils.brTag())
					.append(HTMLStringUtils.bold(I18N.getGUILabel("turbo_prep.pivot.plot.column_group") + COLON));
			// A key of the form "A" + FOR + "B" shows B as the column group and A as the bold
			// value label. A key without FOR is shown whole as the column group, under the generic
			// value label.
			String rowKey = dataset.getRowKey(row).toString();
			int forIndex = rowKey.lastIndexOf(FOR);
			if (forIndex >= 0) {
				String indexGroup = rowKey.substring(forIndex + FOR.length());
				String valueName = rowKey.substring(0, forIndex);
				result.append(indexGroup).append(HTMLStringUtils.brTag()).append(HTMLStringUtils.bold(valueName + COLON));
			} else {
				result.append(rowKey).append(HTMLStringUtils.brTag()).append(HTMLStringUtils.bold(I18N.getGUILabel("turbo_prep.pivot.plot.value") + COLON));
			}
			result.append(NumberTools.formatIntegerIfPossible(dataset.getValue(row, column).doubleValue())).append(HTMLStringUtils.close("html"));
			return result.toString();
		}
	}

	enum BarType {
		/** The regular bar plot */
		REGULAR,
		/** The 100% stacked bar plot */
		STACKED
	}

	/**
	 * Constructor.
	 */
	PivotPlot() {
		initGUI();
	}

	private void initGUI() {
		// The first card added is shown initially, so the panel opens on the empty-data warning
		// until a setter or clear() switches cards.
		setBackground(Color.WHITE);
		cardLayout = new CardLayout();
		setLayout(cardLayout);

		JPanel emptyWarningPanel = new JPanel(new GridBagLayout());
		emptyWarningPanel.setBackground(Color.WHITE);
		JLabel emptyWarningLabel = new JLabel(I18N.getGUILabel("turbo_prep.pivot.plot.warning.empty"));
		emptyWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		emptyWarningPanel.add(emptyWarningLabel);
		add(emptyWarningPanel, EMPTY_WARNING_VIEW);

		JPanel tooManyWarningPanel = new JPanel(new GridBagLayout());
		tooManyWarningPanel.setBackground(Color.WHITE);
		JLabel tooManyWarningLabel = new JLabel(I18N.getGUILabel("turbo_prep.pivot.plot.warning.too_many"));
		tooManyWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		tooManyWarningPanel.add(tooManyWarningLabel);
		add(tooManyWarningPanel, TOO_MANY_WARNING_VIEW);

		// Create barplot
		JFreeChart barChart = ChartFactory.createBarChart(null, null, null, null, PlotOrientation.VERTICAL, true, false, false);
		ChartTools.setDefaultChartFonts(barChart);
		barChart.setBackgroundPaint(null);
		barChart.setBackgroundImageAlpha(0f);
		// A white top border of 10 pixels leaves a gap between the plot and the legend below it.
		barChart.getLegend().setFrame(new BlockBorder(10, 0, 0, 0, Color.WHITE));
		barChart.getLegend().setPosition(RectangleEdge.BOTTOM);
		barChart.getLegend().setItemLabelPadding(new RectangleInsets(0, 2, 0, 12));
		// barPlot must be assigned before setBarType runs below, because both renderers read
		// barPlot for their colors and legend items.
		barPlot = (CategoryPlot) barChart.getPlot();

		// Set plot settings
		barPlot.setRangeGridlinesVisible(true);
		barPlot.setDomainGridlinesVisible(false);
		barPlot.setOutlineVisible(true);
		barPlot.setRangeZeroBaselineVisible(false);
		barPlot.setRangeGridlinePaint(ChartTools.NEUTRAL2_COLOR);
		barPlot.setBackgroundPaint(Color.WHITE);

		// Set regular bar plot by default
		setBarType(BarType.REGULAR);

		// Bound once; later updates only mutate data, so the plot never needs the dataset set
		// again.
		barPlot.setDataset(data);

		barChartPanel = ChartTools.createChartPanel(barChart, Color.WHITE, true, true);
		add(barChartPanel, PLOT_VIEW);
	}

	/**
	 * Sets the given bar type
	 *
	 * @param barType
	 * 		the bar type
	 */
	void setBarType(BarType barType) {
		// Each call builds a new renderer, so the shared settings are reapplied every time the bar
		// type changes.
		BarRenderer barRenderer = null;
		switch (barType) {
			case REGULAR:
				barRenderer = getBarRenderer();
				break;
			case STACKED:
				barRenderer = getStackedBarRenderer();
				break;
		}
		barPlot.setRenderer(barRenderer);
	}

	private BarRenderer getBarRenderer() {
		BarRenderer barRenderer = new BarRenderer() {
			private static final long serialVersionUID = -2955738947432132591L;

			@Override
			public Paint getItemPaint(final int row, final int column) {
				// The color depends only on the series index and the series count, so all bars of
				// one series share a color. This matches the swatch the legend helper computes.
				return ChartTools.getCategoryColor(row, barPlot.getDataset().getRowCount());
			}

			@Override
			public LegendItem getLegendItem(final int datasetIndex, final int series) {
				// Delegates to the static helper so the legend uses the same colors as
				// getItemPaint instead of the renderer's series paints.
				return PivotPlot.getLegendItem(this, barPlot, datasetIndex, series);
			}
		};
		applyRendererSettings(barRenderer);
		return barRenderer;
	}

	private BarRenderer getStackedBarRenderer() {
		StackedBarRenderer barRenderer = new StackedBarRenderer() {
			private static final long serialVersionUID = -2955738947432132591L;

			@Override
			public Paint getItemPaint(final int row, final int column) {
				return ChartTools.getCategoryColor(row, barPlot.getDataset().getRowCount());
			}

			@Override
			public LegendItem getLegendItem(final int datasetIndex, final int series) {
				return PivotPlot.getLegendItem(this, barPlot, datasetIndex, series);
			}
		};
		applyRendererSettings(barRenderer);
		// Each category stack is scaled to 100 percent, so bars show each series' share rather
		// than absolute values.
		barRenderer.setRenderAsPercentages(true);
		return barRenderer;
	}

	private void applyRendererSettings(BarRenderer barRenderer) {
		barRenderer.setBarPainter(new StandardBarPainter());

		barRenderer.setItemMargin(0.02);
		barRenderer.setDrawBarOutline(true);
		barRenderer.setDefaultOutlinePaint(ChartTools.NEUTRAL3_COLOR);
		barRenderer.setShadowVisible(false);
		// "{2}" is the item value, formatted with the default locale's number format.
		barRenderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getNumberInstance()));
		barRenderer.setDefaultItemLabelsVisible(true);
		// Labels go just inside the top of each bar. Only the positive position is set here.
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
		barRenderer.setDefaultPositiveItemLabelPosition(position);
		barRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
		barRenderer.setDefaultItemLabelPaint(Color.WHITE);
		barRenderer.setDefaultToolTipGenerator(new PivotPlotTooltipGenerator());
	}

	/**
	 * Sets the table data. Shows a warning instead of the plot if data is not sufficient.
	 *
	 * @param pivotTableModel
	 *            the pivot table model
	 * @param groupingColumns
	 * 				the grouping columns
	 * @param indexColumn
	 * 				the index column
	 * @param aggregateColumns
	 * 				the selected aggregate columns
	 */
	void setPivotTableModel(PivotTableModel pivotTableModel, List<SelectedColumn> groupingColumns, SelectedColumn indexColumn,
						   List<AggregationAttribute> aggregateColumns) {
		// An early return leaves the previous dataset untouched and only switches to the empty
		// warning.
		if (groupingColumns == null || groupingColumns.isEmpty() || indexColumn == null
				|| aggregateColumns == null || aggregateColumns.isEmpty()) {
			cardLayout.show(this, EMPTY_WARNING_VIEW);
			return;
		}
		// Total length of grouping keys, used to pick the label angle.
		int totalCategoryLength = 0;
		// Remove all data
		data.clear();
		// Model data should be correctly formatted
		for (int r = 0; r < pivotTableModel.getRowCount(); r++) {
			// Get row name
			StringBuilder groupingKey = new StringBuilder();
			boolean firstRowKey = true;
			for (int c = 0; c < pivotTableModel.getColumnCount(); c++) {
				// The model's first groupingColumns.size() columns are grouping values. For two
				// groups the key reads like "region = north / type = b".
				if (c < groupingColumns.size()) {
					if (!firstRowKey) {
						groupingKey.append(" / ");
					}
					groupingKey.append(groupingColumns.get(c).getAttributeName()).append(" = ").append(pivotTableModel.getValueAt(r, c).toString());
					firstRowKey = false;
				} else {
					// Each later column is a value column for the key built so far. Grouping
					// columns therefore have to come first in the model.
					String groupingKeyString = groupingKey.toString();
					totalCategoryLength += groupingKeyString.length();
					// Get row and column keys
					AggregationAttribute aggregationAttribute = pivotTableModel.getAggregationAttribute(c);
					StringBuilder indexKey = new StringBuilder(aggregationAttribute.toString());
					indexKey.append(FOR);
					indexKey.append(indexColumn.getAttributeName());
					indexKey.append(" = ");
					indexKey.append(getIndexValueName(pivotTableModel.getColumnName(c)));
					Object value = pivotTableModel.getValueAt(r, c);
					// Cells that are not numbers, including null, are skipped, so that category
					// simply has no bar for the series.
					if (value instanceof Number) {
						// Adding a value for an existing series and category pair replaces the
						// earlier value instead of adding to it.
						data.addValue(((Number) value), indexKey.toString(), groupingKeyString);
					}
				}
			}
		}

		CategoryAxis domainAxis = barPlot.getDomainAxis();
		if (totalCategoryLength > MAX_LENGTH_BEFORE_ROTATION) {
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		} else {
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
		}

		// Checked after the rebuild, so the dataset keeps the new data even while the warning card
		// is shown.
		if (data.getRowCount() * data.getColumnCount() > MAX_CATEGORIES) {
			cardLayout.show(this, TOO_MANY_WARNING_VIEW);
		} else {
			barChartPanel.repaint();
			cardLayout.show(this, PLOT_VIEW);
		}
	}

	/**
	 * Transforms the given aggregation data to a plot
	 *
	 * @param aggregationData
	 * 			the aggregation data
	 * @param groupingColumns
	 * 			the grouping columns
	 * @param aggregateColumns
	 * 			the aggregate columns
	 */
	void setAggregationData(ExampleSet aggregationData, List<SelectedColumn> groupingColumns,
							List<AggregationAttribute> aggregateColumns) {
		// Unlike the pivot case, no index column is needed here; series are named by the
		// aggregation alone.
		if (groupingColumns == null || groupingColumns.isEmpty() || aggregateColumns == null || aggregateColumns.isEmpty()) {
			cardLayout.show(this, EMPTY_WARNING_VIEW);
			return;
		}
		int totalCategoryLength = 0;
		// Remove all data
		data.clear();
		// Aggregation data should contain only accurate columns
		for (Example example : aggregationData) {
			// Get row name
			StringBuilder groupingKey = new StringBuilder();
			boolean firstRowKey = true;
			// c tracks the attribute's position, so the first groupingColumns.size() attributes
			// are read as grouping values in order.
			int c = 0;
			Iterator<Attribute> a = aggregationData.getAttributes().allAttributes();
			while (a.hasNext()) {
				Attribute attribute = a.next();
				if (c < groupingColumns.size()) {
					if (!firstRowKey) {
						groupingKey.append(" / ");
					}
					groupingKey.append(groupingColumns.get(c).getAttributeName()).append(" = ").append(example.getValueAsString(attribute));
					firstRowKey = false;
				} else {
					String groupingKeyString = groupingKey.toString();
					totalCategoryLength += groupingKeyString.length();
					// Non-numerical attributes are skipped, but c still increments so later
					// attributes keep their position.
					if (attribute.isNumerical()) {
						// An attribute at position c maps to aggregate entry c minus the grouping
						// count; with 2 grouping columns the third attribute maps to entry 0.
						AggregationAttribute aggregationAttribute = aggregateColumns.get(c - groupingColumns.size());
						// Get row and column keys
						double value = example.getValue(attribute);
						// Missing values come back as NaN and are left out, so no bar is drawn for
						// them.
						if (!Double.isNaN(value)) {
							// The series key has no FOR part, so the tooltip shows it whole under
							// the generic value label.
							data.addValue(value, aggregationAttribute.toString(), groupingKeyString);
						}
					}
				}
				c++;
			}
		}

		CategoryAxis domainAxis = barPlot.getDomainAxis();
		if (totalCategoryLength > MAX_LENGTH_BEFORE_ROTATION) {
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		} else {
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
		}

		if (data.getRowCount() * data.getColumnCount() > MAX_CATEGORIES) {
			cardLayout.show(this, TOO_MANY_WARNING_VIEW);
		} else {
			barChartPanel.repaint();
			cardLayout.show(this, PLOT_VIEW);
		}
	}

	/**
	 * Removes all data
	 */
	void clear() {
		// Empties the shared dataset so an old chart cannot reappear until a setter refills it.
		data.clear();
		// Consider it not sufficient
		cardLayout.show(this, EMPTY_WARNING_VIEW);
	}

	private String getIndexValueName(String indexColumnName) {
		// Keeps only the text after the last underscore: "a_b_east" gives "east", and a name
		// without an underscore is returned whole.
		int underscoreIndex = indexColumnName.lastIndexOf('_');
		if (underscoreIndex != -1) {
			return indexColumnName.substring(underscoreIndex + 1);
		} else {
			return indexColumnName;
		}
	}

	/**
	 * Creates a legend item for the default legend.
	 *
	 * @param barRenderer
	 *            the bar renderer
	 * @param barPlot
	 *            the category plot
	 * @param datasetIndex
	 *            the dataset index
	 * @param series
	 *            the series index
	 * @return A legend item for the default legend.
	 */
	private static LegendItem getLegendItem(BarRenderer barRenderer, CategoryPlot barPlot, int datasetIndex,
											int series) {
		CategoryDataset dataset = barPlot.getDataset();
		String label = barRenderer.getLegendItemLabelGenerator().generateLabel(dataset, series);
		Shape shape = barRenderer.lookupLegendShape(series);
		// Uses the same color call as the renderers' getItemPaint, so each swatch matches its
		// series' bars.
		Paint paint = ChartTools.getCategoryColor(series, dataset.getRowCount());
		Paint outlinePaint = barRenderer.lookupSeriesOutlinePaint(series);
		Stroke outlineStroke = barRenderer.lookupSeriesOutlineStroke(series);

		// The filled shape is drawn and the line is hidden, so the legend shows box swatches. The
		// outline is drawn only when the renderer draws bar outlines.
		LegendItem result = new LegendItem(label, label, null, null, true, shape,
				true, paint, barRenderer.isDrawBarOutline(), outlinePaint,
				outlineStroke, false, new Line2D.Float(), new BasicStroke(1.0f),
				Color.black);
		result.setLabelFont(barRenderer.lookupLegendTextFont(series));

		Paint labelPaint = barRenderer.lookupLegendTextPaint(series);
		// A null label paint leaves the LegendItem's own default in place.
		if (labelPaint != null) {
			result.setLabelPaint(labelPaint);
		}
		result.setDataset(dataset);
		result.setDatasetIndex(datasetIndex);
		// Series key and indexes link the item back to its series, as JFreeChart legend items
		// expect.
		result.setSeriesKey(dataset.getRowKey(series));
		result.setSeriesIndex(series);
		return result;
	}
}
