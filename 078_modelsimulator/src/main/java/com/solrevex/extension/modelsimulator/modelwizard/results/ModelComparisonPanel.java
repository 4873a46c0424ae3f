/*
 * Shows a live comparison of model runs: a header with running counts, a performance bar chart
 * with error bars, a runtime chart, and a sortable table whose model is this panel itself. Rows
 * are registered by addModelType and later filled by addProcessResults or addProcessError. State
 * lives in maps keyed by ModelType, where null or negative infinity means pending and the ERROR_*
 * constants mean failed. The criterion picked in the combo box drives the performance and
 * deviation columns, the performance chart, the best-model markers and the export. Each refresh
 * recomputes the winners first, then notifies the table and rebuilds the charts.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ExtendedJTableSorterModel;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

/**
 * This panel shows the performances and the runtimes of the different model types.
 */
public class ModelComparisonPanel extends JPanel implements TableModel {

	private static final long serialVersionUID = -1087040479913143204L;

	private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();
	private static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance();
	private static final NumberFormat REAL_FORMAT = NumberFormat.getNumberInstance();

	/**
	 * Empty vector used only as a marker for a failed process; the table, renderer, tooltips and
	 * export recognise it by identity (==).
	 */
	private static final PerformanceVector ERROR_PERFORMANCE = new PerformanceVector();

	/**
	 * Failure marker for the gain column, recognised by identity in the renderer, tooltips and
	 * export, and with equals in updateBestModelTypes.
	 */
	private static final GainValue ERROR_GAIN = new GainValue(null, Double.NaN, Double.NaN, 1);

	/**
	 * Column 2 gets its own class so the table sorter can register a dedicated comparator for it,
	 * and so the renderer knows whether to format the deviation as a percentage.
	 */
	private static class StandardDeviationValue {

		private final double stdDev;

		private final boolean isPercent;

		private StandardDeviationValue(double value, boolean isPercent) {
			this.stdDev = value;
			this.isPercent = isPercent;
		}

		public double getValue() {
			return stdDev;
		}

		boolean isPercent() {
			return isPercent;
		}
	}

	/**
	 * Returned for failed processes or when the selected criterion is missing; its value of -1
	 * sorts below any non-negative deviation.
	 */
	private static final StandardDeviationValue ERROR_STD_DEV = new StandardDeviationValue(-1, false);

	/**
	 * Failure marker for the three runtime maps, compared with Tools.isEqual; kept distinct from
	 * negative infinity (pending) and NaN (shown as "?").
	 */
	private static final double ERROR_RUNTIME = -99999;

	/**
	 * These axis names are reused as table column headers and as attribute names in the exported
	 * example set.
	 */
	private static final String TOTAL_AXIS_NAME = "Total Time";

	private static final String TRAINING_AXIS_NAME = "Training Time (1,000 Rows)";

	public static final String SCORING_AXIS_NAME = "Scoring Time (1,000 Rows)";

	static {
		// The percent format always shows exactly one decimal, for example 0.8734 becomes "87.3%".
		PERCENT_FORMAT.setMinimumFractionDigits(1);
		PERCENT_FORMAT.setMaximumFractionDigits(1);

		INTEGER_FORMAT.setGroupingUsed(true);

		// The real format shows up to three decimals with grouping, for example 1234.56789 becomes
		// "1,234.568" in an English locale.
		REAL_FORMAT.setGroupingUsed(true);
		REAL_FORMAT.setMinimumFractionDigits(0);
		REAL_FORMAT.setMaximumFractionDigits(3);
	}

	/**
	 * Turns raw criterion names into display labels: any name starting with "relative" becomes
	 * "relative_error", underscores become spaces and each word is capitalised, so
	 * "classification_error" reads "Classification Error". getColumnName and
	 * firePerformanceChartChanged apply the same mapping and must stay in step with it.
	 */
	private class PerformanceCriterionComboboxRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 970230139181814286L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel superComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			String text = superComponent.getText();
			if (text.startsWith("relative")) {
				text = "relative_error";
			}
			superComponent.setText(org.apache.commons.text.WordUtils.capitalize(text.replace('_', ' ')));
			return superComponent;
		}
	}

	/**
	 * Table over this panel's model that sorts each column by its declared class and turns clicks
	 * into navigation on the wizard results panel.
	 */
	private class PerformanceTable extends ExtendedJTable {

		private static final long serialVersionUID = -1063441142923539925L;

		PerformanceTable(ModelComparisonPanel modelComparisonPanel, TableModel model) {
			super(model, true, false, true, true, true);
			PerformanceTableRenderer performanceTableRenderer = new PerformanceTableRenderer(modelComparisonPanel);
			setColoredTableCellRenderer(performanceTableRenderer);
			setRowHighlighting(true);

			// Comparators are looked up by the class that getColumnClass reports, so changing a
			// column class also changes how that column sorts.
			ExtendedJTableSorterModel sorterModel = getTableSorter();
			sorterModel.setColumnComparator(String.class, Comparator.naturalOrder());
			// Sorts by the macro average of the criterion selected right now. A null vector or a
			// missing criterion becomes NaN, and Double.compare places NaN above every number, so
			// pending rows end up after finished ones in ascending order.
			sorterModel.setColumnComparator(PerformanceVector.class, (a, b) -> {
				PerformanceCriterion performanceCriterionA = a == null ? null
						: a.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				double valueA = performanceCriterionA == null ? Double.NaN : performanceCriterionA.getMakroAverage();
				PerformanceCriterion performanceCriterionB = b == null ? null
						: b.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				double valueB = performanceCriterionB == null ? Double.NaN : performanceCriterionB.getMakroAverage();
				return Double.compare(valueA, valueB);
			});
			// Compares the raw deviations, so the ERROR_STD_DEV marker (-1) sorts before any real
			// deviation.
			sorterModel.setColumnComparator(StandardDeviationValue.class,
					(a, b) -> Double.compare(a.getValue(), b.getValue()));
			// Pending runtimes are negative infinity and failed ones are -99999, so in ascending
			// order both come before real times.
			sorterModel.setColumnComparator(Double.class, Comparator.naturalOrder());
			setShowPopupMenu(false);
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			// A click on the performance, deviation or gains column (1 to 3) opens the model's
			// performance view, and a click on any other column opens the model. Popup-trigger
			// clicks are ignored.
			addMouseListener(new MouseAdapter() {

				@Override
				public void mouseReleased(MouseEvent e) {
					// The view row is converted to a model index so clicks still hit the right
					// model after sorting; the row >= 0 check skips clicks that map to no row.
					int row = getModelIndex(rowAtPoint(e.getPoint()));
					if (row >= 0) {
						ModelType modelType = modelTypes.get(row);
						if (modelType != null && !e.isPopupTrigger()) {
							int column = columnAtPoint(e.getPoint());
							if (column >= 1 && column <= 3) {
								modelComparisonPanel.wizardResultsPanel.selectModelPerformance(modelType);
							} else {
								modelComparisonPanel.wizardResultsPanel.selectModel(modelType);
							}
							// The event is consumed only after a model was selected, so clicks
							// outside the rows pass through.
							e.consume();
						}
					}
				}

			});
		}

		/**
		 * Tooltips follow the cell state. Column 0 lists the model name plus markers for each
		 * title it currently holds (best performance, best gain, fastest scoring, fastest total),
		 * coloured like the charts. The value columns show an error text for failure markers and a
		 * formatted value for results; while pending they show a stopped or wait text depending on
		 * stopped.
		 */
		@Override
		protected String getToolTipText(int colIndex, int rowIndex) {
			if (colIndex == 0) {
				int row = getModelIndex(rowIndex);
				ModelType modelType = modelTypes.get(row);
				if (modelType == null) {
					return "Unknown";
				}
				StringBuilder tt = new StringBuilder("<html>");
				tt.append("<b>").append(modelType).append("</b>");
				// The markers compare against the fields last set by updateBestModelTypes, so they
				// are only current if that ran before this tooltip was requested.
				if (modelType.equals(getBestPerformanceModelType())) {
					tt.append("<br /><span style=\"color: ").append(ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR))
							.append("\">Best Performance</style>");
				}
				if (modelType.equals(getBestGainModelType())) {
					tt.append("<br /><span style=\"color: ").append(ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR))
							.append("\">Best Gain</style>");
				}
				if (modelType.equals(getFastestScoringModelType())) {
					tt.append("<br /><span style=\"color: ")
							.append(ChartTools.toHex(ChartTools.TABLE_ALTERNATIVE3_COLOR))
							.append("\">Fastest Scoring Time</style>");
				}
				if (modelType.equals(getFastestTotalModelType())) {
					tt.append("<br /><span style=\"color: ").append(ChartTools.toHex(ChartTools.NORMAL_DIMMED_COLOR))
							.append("\">Fastest Total Time</style>");
				}
				tt.append("</html>");
				return tt.toString();
			}
			if (colIndex == 1) {
				int row = getModelIndex(rowIndex);
				PerformanceVector performanceVector = performances.get(modelTypes.get(row));
				if (performanceVector != null) {
					if (performanceVector == ERROR_PERFORMANCE) {
						return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
					}
					PerformanceCriterion performanceCriterion = performanceVector
							.getCriterion((String) performanceCriteriaNames.getSelectedItem());
					return getPerformanceString(performanceCriterion);
				}
				if (stopped) {
					return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
				}
				return I18N.getGUILabel("result.model_comparison.wait.label");
			} else if (colIndex == 2) {
				int row = getModelIndex(rowIndex);
				PerformanceVector performanceVector = performances.get(modelTypes.get(row));
				if (performanceVector != null) {
					if (performanceVector == ERROR_PERFORMANCE) {
						return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
					}
					PerformanceCriterion performanceCriterion = performanceVector
							.getCriterion((String) performanceCriteriaNames.getSelectedItem());
					return getStandardDeviationString(performanceCriterion);
				}
				if (stopped) {
					return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
				}
				return I18N.getGUILabel("result.model_comparison.wait.label");
			} else if (colIndex == 3) {
				int row = getModelIndex(rowIndex);
				GainValue gainValue = ModelComparisonPanel.this.gainValues.get(modelTypes.get(row));
				if (gainValue != null) {
					if (gainValue == ERROR_GAIN) {
						return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
					}
					// Example: a gain of 0.42 over best class X gives "0.42 (over best: X)".
					return formatPerformanceNumber(gainValue.getGain(), false, false) + " (over best: "
							+ gainValue.getBestClass() + ")";
				}
				if (stopped) {
					return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
				}
				return I18N.getGUILabel("result.model_comparison.wait.label");
			} else if (colIndex == 4) {
				int row = getModelIndex(rowIndex);
				// Unboxing cannot hit null here, because addModelType seeds every runtime map with
				// negative infinity for each row.
				double runTimeDouble = totalRuntimes.get(modelTypes.get(row));
				if (Double.isNaN(runTimeDouble)) {
					return "?";
				}
				if (Tools.isEqual(ERROR_RUNTIME, runTimeDouble)) {
					return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
				}
				if (Double.isInfinite(runTimeDouble)) {
					if (stopped) {
						return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
					}
					return I18N.getGUILabel("result.model_comparison.wait.label");
				}
				long runTime = Math.round(runTimeDouble);
				return getTimeString(runTime, stopped);
			} else if (colIndex == 5) {
				int row = getModelIndex(rowIndex);
				double trainingTimeDouble = trainingRuntimes.get(modelTypes.get(row));
				if (Double.isNaN(trainingTimeDouble)) {
					return "?";
				}
				if (Tools.isEqual(ERROR_RUNTIME, trainingTimeDouble)) {
					return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
				}
				if (Double.isInfinite(trainingTimeDouble)) {
					if (stopped) {
						return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
					}
					return I18N.getGUILabel("result.model_comparison.wait.label");
				}
				long trainingTime = Math.round(trainingTimeDouble);
				return getTimeString(trainingTime, stopped);
			} else if (colIndex == 6) {
				int row = getModelIndex(rowIndex);
				double scoringTimeDouble = scoringRuntimes.get(modelTypes.get(row));
				if (Double.isNaN(scoringTimeDouble)) {
					return "?";
				}
				if (Tools.isEqual(ERROR_RUNTIME, scoringTimeDouble)) {
					return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
				}
				if (Double.isInfinite(scoringTimeDouble)) {
					if (stopped) {
						return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
					}
					return I18N.getGUILabel("result.model_comparison.wait.label");
				}
				long scoringTime = Math.round(scoringTimeDouble);
				return getTimeString(scoringTime, stopped);
			}
			return super.getToolTipText(colIndex, rowIndex);
		}

	}

	/**
	 * Renders column 0 as a composite of a bold underlined label, stretching glue and a
	 * ModelComparisonTableIcon pushed to the right edge; all other columns use the inherited label
	 * with text derived from the cell value. One instance serves every cell, so the label text and
	 * icon model type are overwritten on each call.
	 */
	private class PerformanceTableRenderer extends ColoredTableCellRenderer {

		private JLabel modelTypeLabel = new JLabel();

		private ModelComparisonTableIcon modelTypeIcon;

		private JPanel modelTypeComponent;

		PerformanceTableRenderer(ModelComparisonPanel modelComparisonPanel) {
			modelTypeLabel.setForeground(ChartTools.TABLE_ALTERNATIVE1_COLOR);
			Font font = modelTypeLabel.getFont();
			// The font's attribute map is modified and then used to derive a new font; the label's
			// existing font object itself is not changed.
			Map attributes = font.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
			modelTypeLabel.setFont(font.deriveFont(attributes));

			// The icon is told the current row's model type on every render of column 0.
			this.modelTypeIcon = new ModelComparisonTableIcon(modelComparisonPanel);
			modelTypeComponent = new JPanel(new GridBagLayout());
			modelTypeComponent.setBackground(Color.WHITE);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 4, 0, 4);
			c.weighty = 1.0;
			c.weightx = 0;
			// The label keeps its width (weightx 0), the glue takes all spare width (weightx 1),
			// and the icon is added last at its natural size.
			modelTypeComponent.add(modelTypeLabel, c);
			c.weighty = 1.0;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.RELATIVE;
			modelTypeComponent.add(Box.createHorizontalGlue(), c);
			c.weighty = 1.0;
			c.weightx = 0;
			c.gridwidth = GridBagConstraints.RELATIVE;
			JLabel iconLabel = new JLabel(this.modelTypeIcon);
			iconLabel.setVerticalTextPosition(SwingConstants.CENTER);
			iconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			modelTypeComponent.add(iconLabel, c);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			String text = null;
			switch (column) {
			case 0:
				text = value.toString();
				modelTypeLabel.setText(text);
				ExtendedJTable extendedJTable = (ExtendedJTable) table;
				// Row indexes here are view indexes, so they are mapped back to the model before
				// reading modelTypes; otherwise a sorted table would show the wrong icon.
				int rowIndex = extendedJTable.getModelIndex(row);
				ModelType modelType = modelTypes.get(rowIndex);
				this.modelTypeIcon.setCurrentModelType(modelType);
				modelTypeComponent.setBackground(cellRendererComponent.getBackground());
				return modelTypeComponent;
			// A null value means pending. If the selected criterion is missing from the vector,
			// text stays null and the cell is blank.
			case 1:
				if (value != null) {
					PerformanceVector performanceVector = (PerformanceVector) value;
					if (performanceVector == ERROR_PERFORMANCE) {
						text = I18N.getGUILabel("result.model_comparison.error.label");
						break;
					}
					PerformanceCriterion performanceCriterion = performanceVector
							.getCriterion((String) performanceCriteriaNames.getSelectedItem());
					if (performanceCriterion != null) {
						text = getPerformanceString(performanceCriterion);
					}
				} else {
					if (stopped) {
						text = I18N.getGUILabel("result.model_comparison.stopped.label");
					} else {
						text = I18N.getGUILabel("result.model_comparison.calculating.label");
					}
				}
				break;
			// Deviation cells get a "± " prefix and use the percent or real format stored in the
			// value.
			case 2:
				if (value != null) {
					StandardDeviationValue stdDevValue = (StandardDeviationValue) value;
					if (stdDevValue == ERROR_STD_DEV) {
						text = I18N.getGUILabel("result.model_comparison.error.label");
						break;
					}
					text = formatPerformanceNumber(stdDevValue.getValue(), stdDevValue.isPercent(), true);
				} else {
					if (stopped) {
						text = I18N.getGUILabel("result.model_comparison.stopped.label");
					} else {
						text = I18N.getGUILabel("result.model_comparison.calculating.label");
					}
				}
				break;
			case 3:
				if (value != null) {
					GainValue gainValue = (GainValue) value;
					if (gainValue == ERROR_GAIN) {
						text = I18N.getGUILabel("result.model_comparison.error.label");
						break;
					}
					text = formatPerformanceNumber(gainValue.getGain(), false, false);
				} else {
					if (stopped) {
						text = I18N.getGUILabel("result.model_comparison.stopped.label");
					} else {
						text = I18N.getGUILabel("result.model_comparison.calculating.label");
					}
				}
				break;
			// The three time columns delegate to getTimeString, which handles the NaN, error and
			// infinity markers itself.
			case 4:
				if (value != null) {
					double runTimeDouble = (Double) value;
					text = getTimeString(runTimeDouble, stopped);
				}
				break;
			case 5:
				if (value != null) {
					double trainingTimeDouble = (Double) value;
					text = getTimeString(trainingTimeDouble, stopped);
				}
				break;
			case 6:
				if (value != null) {
					double scoringTimeDouble = (Double) value;
					text = getTimeString(scoringTimeDouble, stopped);
				}
				break;
			default:
				text = "?";
			}
			cellRendererComponent.setText(text);
			return cellRendererComponent;
		}

	}

	/**
	 * Row order of the table and category order of the charts follow the order of addModelType
	 * calls; every map below uses these same keys.
	 */
	private List<ModelType> modelTypes = new LinkedList<>();

	/**
	 * Null means the process has not reported yet; ERROR_PERFORMANCE means it failed.
	 */
	private Map<ModelType, PerformanceVector> performances = new HashMap<>();

	/**
	 * Runtimes are milliseconds (getTimeString treats them so); negative infinity marks pending
	 * and ERROR_RUNTIME marks failed.
	 */
	private Map<ModelType, Double> totalRuntimes = new HashMap<>();

	private Map<ModelType, Double> trainingRuntimes = new HashMap<>();

	private Map<ModelType, Double> scoringRuntimes = new HashMap<>();

	/**
	 * Null means pending; ERROR_GAIN means the process failed.
	 */
	private Map<ModelType, GainValue> gainValues = new HashMap<>();

	/**
	 * The four winner fields are rewritten by updateBestModelTypes and stay null when no model
	 * qualifies.
	 */
	private ModelType bestPerformanceModelType = null;

	private ModelType bestGainModelType = null;

	private ModelType fastestScoringModelType = null;

	private ModelType fastestTotalModelType = null;

	/**
	 * Switches pending cells from the calculating text to the stopped text; only clear resets it.
	 */
	private boolean stopped = false;

	/**
	 * The criteria list is filled from the first result only, so later vectors are assumed to
	 * carry criteria with the same names.
	 */
	private boolean firstResult = true;

	/**
	 * The selected item is a raw criterion name; it is used to look up criteria in every
	 * PerformanceVector.
	 */
	private JComboBox<String> performanceCriteriaNames = new JComboBox<>();

	private ExtendedJTable performanceTable;

	/**
	 * The table registers itself here through addTableModelListener; fireTableStructureChanged
	 * notifies these listeners.
	 */
	private List<TableModelListener> tableModelListeners = new LinkedList<>();

	/**
	 * Kept so firePerformanceChartChanged can switch label formats and set the axis range on each
	 * rebuild.
	 */
	private StatisticalBarRenderer performanceRenderer;

	private NumberAxis performanceRangeAxis;

	private ChartHeaderPanel performanceChartHeaderPanel;

	/**
	 * Rebuilt from scratch on each performance chart refresh, whereas the two time datasets are
	 * updated one value at a time.
	 */
	private DefaultStatisticalCategoryDataset performanceChartDataset = new DefaultStatisticalCategoryDataset();

	private DefaultCategoryDataset totalTimeChartDataset = new DefaultCategoryDataset();

	private DefaultCategoryDataset scoringTimeChartDataset = new DefaultCategoryDataset();

	/**
	 * These counters add up the numbers reported with each result and feed the header labels.
	 */
	private int numberOfCreatedModels = 0;

	private int numberOfFeatureSets = 0;

	private int numberOfGenFeatures = 0;

	private JLabel numberOfModelsLabel;

	private JLabel numberOfFeatureSetsText;

	private JLabel numberOfFeatureSetsLabel;

	private JLabel numberOfGenFeaturesText;

	private JLabel numberOfGenFeaturesLabel;

	/**
	 * Receives the navigation requests made by clicks on table rows.
	 */
	private WizardResultsPanel wizardResultsPanel;

	ModelComparisonPanel(WizardResultsPanel wizardResultsPanel) {
		this.wizardResultsPanel = wizardResultsPanel;
		initGUI();
	}

	/**
	 * Lays out three rows in a GridBagLayout: a full-width header with counts, the two charts side
	 * by side (RELATIVE, then REMAINDER), and the criterion selector next to the table; the charts
	 * take 45% and the table 55% of the extra height.
	 */
	private void initGUI() {
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 10, 0, 10);

		JPanel numberOfModelsPanel = new JPanel();
		numberOfModelsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		numberOfModelsPanel.setBackground(Color.WHITE);
		JLabel numberOfModelsText = new JLabel("Number of Models: ");
		numberOfModelsText.setFont(numberOfModelsText.getFont().deriveFont(Font.BOLD, 18f));
		numberOfModelsText.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberOfModelsPanel.add(numberOfModelsText);
		numberOfModelsLabel = new JLabel();
		numberOfModelsLabel.setFont(numberOfModelsLabel.getFont().deriveFont(Font.BOLD, 18f));
		numberOfModelsLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		numberOfModelsPanel.add(numberOfModelsLabel);

		numberOfFeatureSetsText = new JLabel("Number of Feature Sets: ");
		numberOfFeatureSetsText.setFont(numberOfFeatureSetsText.getFont().deriveFont(Font.BOLD, 18f));
		numberOfFeatureSetsText.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberOfFeatureSetsText.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		numberOfModelsPanel.add(numberOfFeatureSetsText);
		numberOfFeatureSetsLabel = new JLabel();
		numberOfFeatureSetsLabel.setFont(numberOfFeatureSetsLabel.getFont().deriveFont(Font.BOLD, 18f));
		numberOfFeatureSetsLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		numberOfModelsPanel.add(numberOfFeatureSetsLabel);

		numberOfGenFeaturesText = new JLabel("Number of Generated: ");
		numberOfGenFeaturesText.setFont(numberOfGenFeaturesText.getFont().deriveFont(Font.BOLD, 18f));
		numberOfGenFeaturesText.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberOfGenFeaturesText.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		numberOfModelsPanel.add(numberOfGenFeaturesText);
		numberOfGenFeaturesLabel = new JLabel();
		numberOfGenFeaturesLabel.setFont(numberOfGenFeaturesLabel.getFont().deriveFont(Font.BOLD, 18f));
		numberOfGenFeaturesLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		numberOfModelsPanel.add(numberOfGenFeaturesLabel);

		// The feature-set and generated counts stay hidden until fireNumberOfModelsChanged sees a
		// value above zero.
		numberOfFeatureSetsText.setVisible(false);
		numberOfFeatureSetsLabel.setVisible(false);
		numberOfGenFeaturesText.setVisible(false);
		numberOfGenFeaturesLabel.setVisible(false);

		c.weighty = 0.;
		c.weightx = 1.;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(numberOfModelsPanel, c);

		// Performance chart with one bar per model type; the statistical renderer installed below
		// also draws a deviation indicator on each bar.
		JFreeChart performanceChart = ChartFactory.createBarChart(null, // chart title
				null, // domain axis label
				null, // range axis label
				performanceChartDataset, // data
				PlotOrientation.VERTICAL, // orientation
				false, // include legend
				false, // tooltips?
				false // URLs?
		);
		ChartTools.setDefaultChartFonts(performanceChart);
		performanceChart.setBackgroundPaint(null);
		performanceChart.setBackgroundImageAlpha(0f);
		CategoryAxis performanceAxis = performanceChart.getCategoryPlot().getDomainAxis();
		performanceAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		CategoryPlot performancePlot = (CategoryPlot) performanceChart.getPlot();
		performancePlot.setRangeGridlinesVisible(false);
		performancePlot.setDomainGridlinesVisible(false);
		performancePlot.setOutlineVisible(false);
		performancePlot.setRangeZeroBaselineVisible(false);
		performancePlot.setDomainGridlinesVisible(false);
		performancePlot.setBackgroundPaint(Color.WHITE);
		performancePlot.setBackgroundImageAlpha(0f);
		performanceRangeAxis = (NumberAxis) performancePlot.getRangeAxis();
		// Auto-ranging is off, so the visible range comes only from setRange in
		// firePerformanceChartChanged.
		performanceRangeAxis.setAutoRangeIncludesZero(true);
		performanceRangeAxis.setAutoRange(false);
		performanceRangeAxis.setAutoRangeStickyZero(true);
		performanceRenderer = new StatisticalBarRenderer();
		performanceRenderer.setBarPainter(new StandardBarPainter());
		performanceRenderer.setSeriesPaint(0, ChartTools.HIGHLIGHT_COLOR);
		performanceRenderer.setErrorIndicatorPaint(ChartTools.NEUTRAL3_COLOR);
		performanceRenderer.setDrawBarOutline(true);
		performanceRenderer.setShadowVisible(false);
		// Value labels sit inside the base of each bar in white bold text; the generator is
		// replaced on refresh to switch between percent and plain numbers.
		performanceRenderer.setDefaultItemLabelGenerator(
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getNumberInstance()));
		performanceRenderer.setDefaultItemLabelsVisible(true);
		ItemLabelPosition performancePosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER,
				TextAnchor.CENTER, 0);
		performanceRenderer.setDefaultPositiveItemLabelPosition(performancePosition);
		performanceRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
		performanceRenderer.setDefaultItemLabelPaint(Color.WHITE);
		performancePlot.setRenderer(performanceRenderer);

		ChartPanel performanceChartPanel = ChartTools.createChartPanel(performanceChart, Color.WHITE, true, false);
		performanceChartPanel.setPreferredSize(new Dimension(500, 450));
		performanceChartHeaderPanel = new ChartHeaderPanel("Performance", performanceChartPanel);
		c.insets = new Insets(10, 10, 10, 10);
		c.weighty = 0.45;
		c.gridwidth = GridBagConstraints.RELATIVE;
		add(performanceChartHeaderPanel, c);

		// Runtime chart: dataset 0 draws total times as bars on the left axis, and dataset 1 draws
		// scoring times as unconnected circles on a second axis.
		JFreeChart runtimeChart = ChartFactory.createBarChart(null, // chart title
				null, // domain axis label
				TOTAL_AXIS_NAME, // range axis label
				totalTimeChartDataset, // data
				PlotOrientation.VERTICAL, // orientation
				false, // include legend
				false, // tooltips?
				false // URLs?
		);
		ChartTools.setDefaultChartFonts(runtimeChart);
		runtimeChart.setBackgroundPaint(null);
		runtimeChart.setBackgroundImageAlpha(0f);
		CategoryAxis domainAxis = runtimeChart.getCategoryPlot().getDomainAxis();
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		CategoryPlot runtimePlot = (CategoryPlot) runtimeChart.getPlot();
		runtimePlot.setRangeGridlinesVisible(false);
		runtimePlot.setDomainGridlinesVisible(false);
		runtimePlot.setOutlineVisible(false);
		runtimePlot.setRangeZeroBaselineVisible(false);
		runtimePlot.setDomainGridlinesVisible(false);
		runtimePlot.setBackgroundPaint(Color.WHITE);
		runtimePlot.setBackgroundImageAlpha(0f);
		// Mapping dataset 1 to range axis 1 scales scoring times separately, so small scoring
		// times stay visible next to long total times.
		runtimePlot.setDataset(1, scoringTimeChartDataset);
		runtimePlot.mapDatasetToRangeAxis(1, 1);
		ValueAxis scoringAxis = new NumberAxis(SCORING_AXIS_NAME);
		scoringAxis.setLabelPaint(ChartTools.TABLE_ALTERNATIVE3_COLOR);
		scoringAxis.setLabelFont(ChartTools.CHART_FONT_BOLD);
		runtimePlot.setRangeAxis(1, scoringAxis);
		LineAndShapeRenderer scoringRenderer = new LineAndShapeRenderer();
		scoringRenderer.setDefaultLinesVisible(false);
		scoringRenderer.setSeriesShape(0, new java.awt.geom.Ellipse2D.Double(-5, -5, 10, 10));
		scoringRenderer.setSeriesPaint(0, ChartTools.TABLE_ALTERNATIVE3_COLOR);
		runtimePlot.setRenderer(1, scoringRenderer);
		// FORWARD draws dataset 0 first, so the scoring circles are painted over the bars.
		runtimePlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		ValueAxis totalAxis = runtimePlot.getRangeAxis(0);
		totalAxis.setLabelPaint(ChartTools.NORMAL_DIMMED_COLOR);
		totalAxis.setLabelFont(ChartTools.CHART_FONT_BOLD);

		// createBarChart installs a BarRenderer for dataset 0, which makes this cast hold.
		BarRenderer runtimeRenderer = (BarRenderer) runtimePlot.getRenderer();
		runtimeRenderer.setBarPainter(new StandardBarPainter());
		runtimeRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
		runtimeRenderer.setDrawBarOutline(true);
		runtimeRenderer.setShadowVisible(false);
		// Runtime bar labels are whole numbers.
		runtimeRenderer.setDefaultItemLabelGenerator(
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getIntegerInstance()));
		runtimeRenderer.setDefaultItemLabelsVisible(true);
		ItemLabelPosition runtimePosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER,
				TextAnchor.CENTER, 0);
		runtimeRenderer.setDefaultPositiveItemLabelPosition(runtimePosition);
		runtimeRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
		runtimeRenderer.setDefaultItemLabelPaint(Color.WHITE);
		runtimePlot.setRenderer(runtimeRenderer);

		ChartPanel runtimeChartPanel = ChartTools.createChartPanel(runtimeChart, Color.WHITE, true, false);
		runtimeChartPanel.setPreferredSize(new Dimension(500, 450));
		ChartHeaderPanel runtimeChartHeaderPanel = new ChartHeaderPanel("Runtimes (ms)", runtimeChartPanel);
		c.weighty = 0.45;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(runtimeChartHeaderPanel, c);

		// This panel is both the owner passed for click handling and the table model, so the table
		// registers as a listener here.
		performanceTable = new PerformanceTable(this, this);
		performanceTable.setBackground(Color.WHITE);
		performanceTable.setRowHeight(32);
		performanceTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		ExtendedJScrollPane performancePane = new ExtendedJScrollPane(performanceTable);
		performancePane.setBackground(Color.WHITE);
		performancePane.setBorder(null);
		// Child components such as the viewport and scroll bars are painted white as well so the
		// table blends into the panel.
		for (Component comp : performanceTable.getComponents()) {
			comp.setBackground(Color.WHITE);
		}
		for (Component comp : performancePane.getComponents()) {
			comp.setBackground(Color.WHITE);
		}

		JPanel selectorTablePanel = new JPanel(new BorderLayout());
		selectorTablePanel.setBackground(Color.WHITE);

		performanceCriteriaNames.setRenderer(new PerformanceCriterionComboboxRenderer());
		// Winners depend on the selected criterion, so they are recomputed before the table
		// refresh (the column 1 header also changes) and before the chart rebuild.
		performanceCriteriaNames.addActionListener(e -> {
			updateBestModelTypes();
			fireTableStructureChanged();
			firePerformanceChartChanged();
		});

		JPanel bottomWestPanel = new JPanel(new GridBagLayout());
		bottomWestPanel.setBackground(Color.WHITE);
		GridBagConstraints bottomC = new GridBagConstraints();
		bottomC.fill = GridBagConstraints.BOTH;
		bottomC.weightx = 0.;
		bottomC.weighty = 0.;
		bottomC.anchor = GridBagConstraints.NORTHWEST;
		bottomC.insets = new Insets(0, 0, 0, 10);
		bottomC.weighty = 0.;
		bottomC.gridwidth = GridBagConstraints.REMAINDER;
		bottomWestPanel.add(performanceCriteriaNames, bottomC);
		bottomC.weighty = 1.;
		bottomC.gridwidth = GridBagConstraints.REMAINDER;
		bottomWestPanel.add(Box.createVerticalGlue(), bottomC);

		selectorTablePanel.add(bottomWestPanel, BorderLayout.WEST);
		selectorTablePanel.add(performancePane, BorderLayout.CENTER);

		c.weighty = 0.55;
		c.weightx = 1.;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(selectorTablePanel, c);

		// Sets the header labels to their initial zero state.
		fireNumberOfModelsChanged();
	}

	/**
	 * Builds one category per model type from the selected criterion's macro average and
	 * deviation; pending or failed models add NaN so their category still appears. The range spans
	 * value minus deviation up to value plus deviation, is stretched to include zero, and padded
	 * 5%. Example: 0.8±0.05 and 0.9±0.02 give 0.75..0.92, then 0..0.92, padding 0.046, range
	 * -0.046..0.966.
	 */
	private void firePerformanceChartChanged() {
		performanceChartDataset.clear();
		String displayName = (String) performanceCriteriaNames.getSelectedItem();
		if (displayName != null) {
			if (displayName.startsWith("relative")) {
				displayName = "relative_error";
			}
			displayName = org.apache.commons.text.WordUtils.capitalize(displayName.replace('_', ' '));
			performanceChartHeaderPanel.setHeaderText(displayName);
		}
		boolean formatPercent = false;
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (ModelType modelType : modelTypes) {
			double value = Double.NaN, stdDev = Double.NaN;
			PerformanceVector performanceVector = performances.get(modelType);
			if (performanceVector != null && performanceVector != ERROR_PERFORMANCE) {
				PerformanceCriterion performanceCriterion = performanceVector
						.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				value = performanceCriterion.getMakroAverage();
				stdDev = performanceCriterion.getMakroStandardDeviation();
				// The format flag comes from the last model with results and decides whether
				// labels and the axis show percentages.
				formatPercent = performanceCriterion.formatPercent();
			}
			if (!Double.isNaN(value) && !Double.isNaN(stdDev)) {
				min = Math.min(min, value - stdDev);
				max = Math.max(max, value + stdDev);
			}

			// A single series with an empty row key; the model type is the category.
			performanceChartDataset.add(value, stdDev, "", modelType);
		}
		if (formatPercent) {
			performanceRenderer.setDefaultItemLabelGenerator(
					new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
			performanceRangeAxis.setNumberFormatOverride(PERCENT_FORMAT);
		} else {
			performanceRenderer.setDefaultItemLabelGenerator(
					new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getNumberInstance()));
			performanceRangeAxis.setNumberFormatOverride(REAL_FORMAT);
		}
		// If no model contributed a finite band, the previous axis range is left unchanged.
		if (!Double.isInfinite(min) && !Double.isInfinite(max)) {
			if (min > 0) {
				min = 0;
			} else if (max < 0) {
				max = 0;
			}
			double additionalRange = .05d;
			// A span of 0.01 or less gets a fixed padding of 0.05, so a flat band still has
			// visible room around it.
			if (Math.abs(max - min) > 0.01d) {
				additionalRange = 0.05d * Math.abs(max - min);
			}
			performanceRangeAxis.setRange(min - additionalRange, max + additionalRange);
		}

	}

	/**
	 * The model count is always shown; the feature-set and generated counts appear only when above
	 * zero and are hidden again after clear.
	 */
	private void fireNumberOfModelsChanged() {
		numberOfModelsLabel.setText(INTEGER_FORMAT.format(numberOfCreatedModels));
		if (numberOfFeatureSets > 0) {
			numberOfFeatureSetsText.setVisible(true);
			numberOfFeatureSetsLabel.setVisible(true);
			numberOfFeatureSetsLabel.setText(INTEGER_FORMAT.format(numberOfFeatureSets));
		} else {
			numberOfFeatureSetsText.setVisible(false);
			numberOfFeatureSetsLabel.setVisible(false);
		}
		if (numberOfGenFeatures > 0) {
			numberOfGenFeaturesText.setVisible(true);
			numberOfGenFeaturesLabel.setVisible(true);
			numberOfGenFeaturesLabel.setText(INTEGER_FORMAT.format(numberOfGenFeatures));
		} else {
			numberOfGenFeaturesText.setVisible(false);
			numberOfGenFeaturesLabel.setVisible(false);
		}
	}

	/**
	 * Sends a header-row event, so the JTable rebuilds its columns. That is needed because column
	 * 1's header depends on the criterion, and it is used for ordinary data refreshes too.
	 * Rebuilding resets column widths, so the preferred widths are applied again after notifying
	 * the listeners.
	 */
	private void fireTableStructureChanged() {
		TableModelEvent e = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
		for (TableModelListener l : tableModelListeners) {
			l.tableChanged(e);
		}
		performanceTable.getColumnModel().getColumn(0).setPreferredWidth(250);
		performanceTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		performanceTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		performanceTable.getColumnModel().getColumn(3).setPreferredWidth(150);
		performanceTable.getColumnModel().getColumn(4).setPreferredWidth(150);
		performanceTable.getColumnModel().getColumn(5).setPreferredWidth(150);
		performanceTable.getColumnModel().getColumn(6).setPreferredWidth(150);
	}

	/**
	 * Returns the panel to its empty state. The next result refills and shows the criterion
	 * selector because firstResult is true again. Winners are recomputed before the labels and
	 * table refresh, so no stale markers remain.
	 */
	public void clear() {
		modelTypes.clear();
		performances.clear();
		gainValues.clear();
		totalRuntimes.clear();
		trainingRuntimes.clear();
		scoringRuntimes.clear();
		stopped = false;
		firstResult = true;
		performanceCriteriaNames.removeAllItems();
		performanceCriteriaNames.setVisible(false);
		performanceChartDataset.clear();
		totalTimeChartDataset.clear();
		scoringTimeChartDataset.clear();
		numberOfCreatedModels = 0;
		numberOfFeatureSets = 0;
		numberOfGenFeatures = 0;
		updateBestModelTypes();
		fireNumberOfModelsChanged();
		fireTableStructureChanged();
	}

	/**
	 * After this, pending cells and tooltips read stopped instead of calculating.
	 */
	void executionStopped() {
		stopped = true;
		updateBestModelTypes();
		fireTableStructureChanged();
	}

	/**
	 * Registers a row with pending values: null performance and gain, and negative infinity
	 * runtimes. The time datasets receive NaN so the category takes its place in order before any
	 * result arrives. Unlike the result and error methods, these UI updates run directly on the
	 * calling thread.
	 */
	void addModelType(ModelType modelType) {
		modelTypes.add(modelType);
		performances.put(modelType, null);
		gainValues.put(modelType, null);
		totalRuntimes.put(modelType, Double.NEGATIVE_INFINITY);
		trainingRuntimes.put(modelType, Double.NEGATIVE_INFINITY);
		scoringRuntimes.put(modelType, Double.NEGATIVE_INFINITY);
		fireTableStructureChanged();
		firePerformanceChartChanged();
		// The later addValue in addProcessResults uses the same keys and replaces this
		// placeholder.
		totalTimeChartDataset.addValue(Double.NaN, "", modelType);
		scoringTimeChartDataset.addValue(Double.NaN, "", modelType);
	}

	/**
	 * Sets all five failure markers for the process's model type; the chart datasets keep their
	 * NaN placeholders. The table refresh is deferred to the event dispatch thread.
	 */
	void addProcessError(AnalyticsProcess process) {
		ModelType modelType = process.getModelType();
		performances.put(modelType, ERROR_PERFORMANCE);
		gainValues.put(modelType, ERROR_GAIN);
		totalRuntimes.put(modelType, ERROR_RUNTIME);
		trainingRuntimes.put(modelType, ERROR_RUNTIME);
		scoringRuntimes.put(modelType, ERROR_RUNTIME);
		SwingUtilities.invokeLater(this::fireTableStructureChanged);
	}

	/**
	 * The maps are written on the calling thread under this panel's lock, while every Swing and
	 * dataset change is deferred to the event dispatch thread. On the first result the selector is
	 * filled with the vector's criteria and its main criterion is selected. The counters add the
	 * reported numbers, so results reporting 3 and 5 models show 8.
	 */
	synchronized void addProcessResults(AnalyticsProcess process, PerformanceVector performanceVector,
			GainValue gainValue, double totalRuntime, double trainingTime, double scoringTime, int numberOfModels,
			int numberOfFS, int numberOfGenFeat) {
		ModelType modelType = process.getModelType();
		performances.put(modelType, performanceVector);
		gainValues.put(modelType, gainValue);
		totalRuntimes.put(modelType, totalRuntime);
		trainingRuntimes.put(modelType, trainingTime);
		scoringRuntimes.put(modelType, scoringTime);
		SwingUtilities.invokeLater(() -> {
			performanceCriteriaNames.setVisible(true);
			if (firstResult) {
				String[] criteriaNames = performanceVector.getCriteriaNames();
				for (String criterion : criteriaNames) {
					performanceCriteriaNames.addItem(criterion);
				}
				performanceCriteriaNames.setSelectedItem(performanceVector.getMainCriterion().getName());
				firstResult = false;
			}
			// Reuses the keys from addModelType, so the NaN placeholders are replaced rather than
			// new categories added.
			totalTimeChartDataset.addValue(totalRuntime, "", modelType);
			scoringTimeChartDataset.addValue(scoringTime, "", modelType);
			numberOfCreatedModels += numberOfModels;
			numberOfFeatureSets += numberOfFS;
			numberOfGenFeatures += numberOfGenFeat;
			// Winners are recomputed before the header, table and chart refresh so that rendering
			// sees the current titles.
			updateBestModelTypes();
			fireNumberOfModelsChanged();
			fireTableStructureChanged();
			firePerformanceChartChanged();
		});
	}

	/**
	 * False for unknown model types, for pending ones (null) and for failures; true once results
	 * have arrived.
	 */
	boolean isModelExistingAndSuccessful(ModelType modelType) {
		PerformanceVector modelPerformance = performances.get(modelType);
		if (modelPerformance != null) {
			return !ERROR_PERFORMANCE.equals(modelPerformance);
		}
		return false;
	}

	/**
	 * One pass in list order. Only models whose selected criterion exists and whose fitness is not
	 * NaN can win any title, so the runtime titles also require a performance result. Gains and
	 * runtimes must be finite and not failure markers. Strict comparisons keep the earlier model
	 * on ties, so two fitnesses of 0.9 leave the first model as best.
	 */
	private void updateBestModelTypes() {
		bestPerformanceModelType = null;
		bestGainModelType = null;
		fastestScoringModelType = null;
		fastestTotalModelType = null;
		double bestFitness = Double.NEGATIVE_INFINITY;
		double bestGain = Double.NEGATIVE_INFINITY;
		double fastestScoring = Double.POSITIVE_INFINITY;
		double fastestTotal = Double.POSITIVE_INFINITY;
		for (ModelType modelType : modelTypes) {
			PerformanceVector performanceVector = performances.get(modelType);
			if (performanceVector != null && performanceVector != ERROR_PERFORMANCE) {
				PerformanceCriterion performanceCriterion = performanceVector
						.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				if (performanceCriterion != null) {
					double fitness = performanceCriterion.getFitness();
					if (!Double.isNaN(fitness)) {
						if (fitness > bestFitness) {
							bestFitness = fitness;
							bestPerformanceModelType = modelType;
						}
						GainValue gain = gainValues.get(modelType);
						if (gain != null && !ERROR_GAIN.equals(gain)) {
							double gainValue = gain.getGain();
							if (!Double.isNaN(gainValue) && !Double.isInfinite(gainValue)
									&& gainValue > bestGain) {
								bestGain = gainValue;
								bestGainModelType = modelType;
							}
						}

						double scoringRuntime = scoringRuntimes.get(modelType);
						if (!Double.isNaN(scoringRuntime) && !Tools.isEqual(ERROR_RUNTIME, scoringRuntime)
								&& !Double.isInfinite(scoringRuntime) && scoringRuntime < fastestScoring) {
							fastestScoring = scoringRuntime;
							fastestScoringModelType = modelType;
						}

						double totalRuntime = totalRuntimes.get(modelType);
						if (!Double.isNaN(totalRuntime) && !Tools.isEqual(ERROR_RUNTIME, totalRuntime)
								&& !Double.isInfinite(totalRuntime) && totalRuntime < fastestTotal) {
							fastestTotal = totalRuntime;
							fastestTotalModelType = modelType;
						}
					}
				}
			}
		}
	}

	ModelType getBestPerformanceModelType() {
		return bestPerformanceModelType;
	}

	ModelType getBestGainModelType() {
		return bestGainModelType;
	}

	ModelType getFastestScoringModelType() {
		return fastestScoringModelType;
	}

	ModelType getFastestTotalModelType() {
		return fastestTotalModelType;
	}

	/**
	 * One row per registered model type, including pending and failed ones.
	 */
	@Override
	public int getRowCount() {
		return modelTypes.size();
	}

	@Override
	public int getColumnCount() {
		// Seven columns: model, criterion, deviation, gains, total, training and scoring time.
		// Renderer cases, tooltips, the 1-to-3 click range and the widths all use these fixed
		// indexes.
		return 7;
	}

	/**
	 * Column 1's header is the selected criterion, mapped the same way as in the combo box
	 * renderer; before the first result nothing is selected and the header reads "Unknown".
	 */
	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Model";

		case 1:
			String originalName = (String) performanceCriteriaNames.getSelectedItem();
			if (originalName != null) {
				if (originalName.startsWith("relative")) {
					originalName = "relative_error";
				}
				String transformedName = originalName.replace('_', ' ');

				transformedName = org.apache.commons.text.WordUtils.capitalize(transformedName);

				return transformedName;
			} else {
				return "Unknown";
			}

		case 2:
			return "Standard Deviation";

		case 3:
			return "Gains";

		case 4:
			return TOTAL_AXIS_NAME;

		case 5:
			return TRAINING_AXIS_NAME;

		case 6:
			return SCORING_AXIS_NAME;

		}
		return "Unknown";
	}

	/**
	 * These classes choose the sorter comparators registered in PerformanceTable.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;

		case 1:
			return PerformanceVector.class;

		case 2:
			return StandardDeviationValue.class;

		case 3:
			return GainValue.class;

		case 4:
			return Double.class;

		case 5:
			return Double.class;

		case 6:
			return Double.class;

		}
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * rowIndex is a model index; the table converts view rows itself. Column 2 builds a fresh
	 * StandardDeviationValue from the selected criterion on each call, returning null while
	 * pending and ERROR_STD_DEV for failures or a missing criterion. Runtime columns return the
	 * raw boxed values, markers included.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ModelType modelType = modelTypes.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return modelType;

		case 1:
			return performances.get(modelType);

		case 2:
			PerformanceVector performanceVector = performances.get(modelType);
			if (performanceVector == null) {
				return null;
			} else if (performanceVector == ERROR_PERFORMANCE) {
				return ERROR_STD_DEV;
			}
			PerformanceCriterion performanceCriterion = performanceVector
					.getCriterion((String) performanceCriteriaNames.getSelectedItem());
			if (performanceCriterion != null) {
				return new StandardDeviationValue(performanceCriterion.getMakroStandardDeviation(),
						performanceCriterion.formatPercent());
			} else {
				return ERROR_STD_DEV;
			}

		case 3:
			return gainValues.get(modelType);

		case 4:
			return totalRuntimes.get(modelType);

		case 5:
			return trainingRuntimes.get(modelType);

		case 6:
			return scoringRuntimes.get(modelType);

		}
		return "Unknown";
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// do nothing
	}

	/**
	 * Listeners are kept in a plain list and notified only by fireTableStructureChanged.
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {
		tableModelListeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		tableModelListeners.remove(l);
	}

	/**
	 * The checks run in a fixed order: NaN gives "?", the error marker gives the error text, and
	 * infinity gives the stopped or calculating text. Finite values are rounded to milliseconds
	 * and scaled: 0.4 gives "~0 ms", 850 gives "850 ms", 12,600 gives "13 s", 125,000 gives "2 min
	 * 5 s", and 3,725,000 gives "1 hours 2 min 5 s".
	 */
	public static String getTimeString(double runTimeDouble, boolean stopped) {
		String text;
		if (Double.isNaN(runTimeDouble)) {
			text = "?";
		} else if (Tools.isEqual(ERROR_RUNTIME, runTimeDouble)) {
			text = I18N.getGUILabel("result.model_comparison.error.label");
		} else if (Double.isInfinite(runTimeDouble)) {
			if (stopped) {
				text = I18N.getGUILabel("result.model_comparison.stopped.label");
			} else {
				text = I18N.getGUILabel("result.model_comparison.calculating.label");
			}
		} else {
			long runTime = Math.round(runTimeDouble);
			if (Tools.isEqual(runTime, 0)) {
				text = "~0 ms";
			} else if (runTime < 1000) {
				text = runTime + " ms";
			} else if (runTime < 60000) {
				// Seconds are rounded rather than floored here, so 59,600 ms becomes "60 s".
				text = NumberTools.formatIntegerIfPossible(Math.round(runTime / 1000.)) + " s";
			} else if (runTime < 3600000) {
				// Minutes and seconds are floored, so any leftover milliseconds are dropped:
				// 125,999 gives 2 min and 5 s.
				int minutes = (int) Math.floor(runTime / 60000.);
				long residual = runTime - minutes * 60000;
				int seconds = (int) Math.floor(residual / 1000.);
				text = NumberTools.formatIntegerIfPossible(minutes) + " min "
						+ NumberTools.formatIntegerIfPossible(seconds) + " s";
			} else {
				int hours = (int) Math.floor(runTime / 3600000.);
				long residual = runTime - hours * 60 * 60000;
				int minutes = (int) Math.floor(residual / 60000.);
				residual -= minutes * 60000;
				int seconds = (int) Math.floor(residual / 1000.);
				text = NumberTools.formatIntegerIfPossible(hours) + " hours "
						+ NumberTools.formatIntegerIfPossible(minutes) + " min "
						+ NumberTools.formatIntegerIfPossible(seconds) + " s";
			}
		}
		return text;
	}

	/**
	 * Macro average of the criterion, as a percentage or a plain number depending on the
	 * criterion's own flag.
	 */
	private static String getPerformanceString(PerformanceCriterion performanceCriterion) {
		return formatPerformanceNumber(performanceCriterion.getMakroAverage(), performanceCriterion.formatPercent(),
				false);
	}

	/**
	 * Macro deviation of the criterion, with the same format choice as the average and a "± "
	 * prefix.
	 */
	private static String getStandardDeviationString(PerformanceCriterion performanceCriterion) {
		return formatPerformanceNumber(performanceCriterion.getMakroStandardDeviation(),
				performanceCriterion.formatPercent(), true);
	}

	/**
	 * NaN always gives "?". Otherwise 0.873 in percent mode gives "87.3%", a deviation of 0.012
	 * gives "± 1.2%", and 0.12345 in real mode gives "0.123".
	 */
	public static String formatPerformanceNumber(double number, boolean formatPercent, boolean addPlusMinus) {
		if (formatPercent) {
			if (Double.isNaN(number)) {
				return "?";
			} else {
				return (addPlusMinus ? "\u00b1 " : "") + PERCENT_FORMAT.format(number);
			}
		} else {
			if (Double.isNaN(number)) {
				return "?";
			} else {
				return (addPlusMinus ? "\u00b1 " : "") + REAL_FORMAT.format(number);
			}
		}
	}

	/**
	 * Exports the rows in model order, not sorted view order, as an example set with one nominal
	 * model column and six numeric columns named after the current headers. Values come from the
	 * selected criterion. Pending, failed and infinite entries all become NaN, so only finished
	 * numbers appear.
	 */
	ExampleSet getCurrentResultsAsExampleSet() {
		List<Attribute> allAttributes = new LinkedList<>();
		Attribute modelTypeAtt = AttributeFactory.createAttribute(getColumnName(0), Ontology.NOMINAL);
		allAttributes.add(modelTypeAtt);
		Attribute performanceAtt = AttributeFactory.createAttribute(getColumnName(1), Ontology.NUMERICAL);
		allAttributes.add(performanceAtt);
		Attribute stdDevAtt = AttributeFactory.createAttribute(getColumnName(2), Ontology.NUMERICAL);
		allAttributes.add(stdDevAtt);
		Attribute gainAtt = AttributeFactory.createAttribute(getColumnName(3), Ontology.NUMERICAL);
		allAttributes.add(gainAtt);
		Attribute runtimeAtt = AttributeFactory.createAttribute(getColumnName(4), Ontology.NUMERICAL);
		allAttributes.add(runtimeAtt);
		Attribute trainingAtt = AttributeFactory.createAttribute(getColumnName(5), Ontology.NUMERICAL);
		allAttributes.add(trainingAtt);
		Attribute scoringAtt = AttributeFactory.createAttribute(getColumnName(6), Ontology.NUMERICAL);
		allAttributes.add(scoringAtt);
		ExampleSetBuilder builder = ExampleSets.from(allAttributes);
		for (int r = 0; r < getRowCount(); r++) {
			double[] dataRow = new double[allAttributes.size()];
			ModelType modelType = modelTypes.get(r);
			// A nominal attribute stores the index that its mapping assigns to the model name, not
			// the text itself.
			dataRow[0] = modelTypeAtt.getMapping().mapString(modelType.toString());
			PerformanceVector performanceVector = performances.get(modelType);
			if (performanceVector == ERROR_PERFORMANCE) {
				dataRow[1] = Double.NaN;
				dataRow[2] = Double.NaN;
			} else if (performanceVector != null) {
				PerformanceCriterion performanceCriterion = performanceVector
						.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				if (performanceCriterion != null) {
					dataRow[1] = performanceCriterion.getMakroAverage();
					dataRow[2] = performanceCriterion.getMakroStandardDeviation();
				} else {
					dataRow[1] = Double.NaN;
					dataRow[2] = Double.NaN;
				}
			} else {
				dataRow[1] = Double.NaN;
				dataRow[2] = Double.NaN;
			}
			GainValue gainValue = gainValues.get(modelType);
			if (gainValue == ERROR_GAIN) {
				dataRow[3] = Double.NaN;
			} else if (gainValue != null) {
				dataRow[3] = gainValue.getGain();
			} else {
				dataRow[3] = Double.NaN;
			}

			// getOrDefault supplies negative infinity, so a missing entry also ends up as NaN.
			double runtimeValue = totalRuntimes.getOrDefault(modelType, Double.NEGATIVE_INFINITY);
			if (Tools.isEqual(runtimeValue, ERROR_RUNTIME)) {
				dataRow[4] = Double.NaN;
			} else {
				dataRow[4] = Double.isInfinite(runtimeValue) ? Double.NaN : runtimeValue;
			}

			double trainingValue = trainingRuntimes.getOrDefault(modelType, Double.NEGATIVE_INFINITY);
			if (Tools.isEqual(trainingValue, ERROR_RUNTIME)) {
				dataRow[5] = Double.NaN;
			} else {
				dataRow[5] = Double.isInfinite(trainingValue) ? Double.NaN : trainingValue;
			}

			double scoringValue = scoringRuntimes.getOrDefault(modelType, Double.NEGATIVE_INFINITY);
			if (Tools.isEqual(scoringValue, ERROR_RUNTIME)) {
				dataRow[6] = Double.NaN;
			} else {
				dataRow[6] = Double.isInfinite(scoringValue) ? Double.NaN : scoringValue;
			}
			builder.addRow(dataRow);
		}
		return builder.build();
	}

}
