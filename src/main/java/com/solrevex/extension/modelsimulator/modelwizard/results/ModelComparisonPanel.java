/*
 * Shows the results of several learning schemes side by side and also serves as the TableModel of
 * its own seven-column results table. Each ModelType gets a row through addModelType with pending
 * markers (null performance and gain, negative infinity runtimes). addProcessResults or
 * addProcessError later replace these with real values or error sentinels. After each result, the
 * Swing thread recomputes the best model types and refreshes the count labels, the table and the
 * charts (performance bars with error bars; total-time bars plus scoring-time dots). The criterion
 * selected in the combo box keys every performance lookup, and clicking a row passes its model
 * type to the owning WizardResultsPanel.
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
import java.awt.geom.Ellipse2D;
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
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.text.WordUtils;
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
 * This class handles and visualizes the result of the different learning schemes applied from the
 * Model Wizard. It creates a table displaying a comparison of the learning schemes and the
 * calculated {@link PerformanceCriterion}. Furthermore, it changes behavior if a learning scheme is
 * clicked in the table and opens a results panel for this learning scheme instead.
 *
 */
public class ModelComparisonPanel extends JPanel implements TableModel {

	/**
	 * Wraps a standard deviation with its percent flag so column 2 has a class of its own: the
	 * sorter compares these by value, and the renderer formats them as percent or real numbers.
	 * The shared ERROR_STD_DEV instance is recognized by identity.
	 */
	private static class StandardDeviationValue {

		private final double stdDev;

		private final boolean isPercent;

		/**
		 * Built anew by getValueAt on every call for column 2, so only ERROR_STD_DEV can be
		 * matched with ==.
		 */
		private StandardDeviationValue(double value, boolean isPercent) {
			this.stdDev = value;
			this.isPercent = isPercent;
		}

		/**
		 * Returns the standard deviation value
		 * 
		 * @return the value.
		 */
		public double getValue() {
			return this.stdDev;
		}

		/**
		 * indicates whether the value should be seen as percentage
		 * 
		 * @return <code>true</code> if percentage format should be used, otherwise
		 *         <code>false</code>
		 */
		boolean isPercent() {
			return this.isPercent;
		}

	}

	/**
	 * Shows raw criterion names in the combo box as readable labels while the stored items stay
	 * raw, because the selected item is the key for getCriterion everywhere. A localized message
	 * is looked up first; without one, underscores become spaces and words are capitalized, so
	 * root_mean_squared_error appears as Root Mean Squared Error.
	 */
	private class PerformanceCriterionComboboxRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 970230139181814286L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// let the original renderer does its stuff
			JLabel superComponent = (JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
			// now we get the original component and have to update it
			String text = superComponent.getText();
			// Every name starting with relative shares the single relative_error message key, so
			// all relative-error variants get one label.
			if (text.startsWith("relative")) {
				text = "relative_error";
			}
			String i18NName = I18N
					.getGUIMessageOrNull("gui.label.model_explorer.comparison." + text + ".label");
			if (i18NName != null) {
				superComponent.setText(i18NName);
			} else {
				superComponent.setText(WordUtils.capitalize(text.replace('_', ' ')));
			}
			return superComponent;
		}

	}

	/**
	 * Table over this panel's own model that registers a comparator per column class, so sorting
	 * follows each value's meaning, and turns a click on a row into a call on the owning
	 * WizardResultsPanel.
	 */
	private class PerformanceTable extends ExtendedJTable {

		private static final long serialVersionUID = -1063441142923539925L;

		PerformanceTable(final ModelComparisonPanel modelComparisonPanel, TableModel model) {
			super(model, true, false, true, true, true);
			PerformanceTableRenderer performanceTableRenderer = new PerformanceTableRenderer(
					modelComparisonPanel);
			setColoredTableCellRenderer(performanceTableRenderer);
			setRowHighlighting(true);
			ExtendedJTableSorterModel sorterModel = this.getTableSorter();
			// Model names sort alphabetically in natural String order.
			sorterModel.setColumnComparator(String.class, Comparator.naturalOrder());
			// Performance cells compare by the macro average of the currently selected criterion,
			// so the order depends on the combo box selection at sort time. A vector without that
			// criterion gives NaN, which Double.compare orders above every number, so such rows
			// sort as largest.
			sorterModel.setColumnComparator(PerformanceVector.class, (firstVector, secondVector) -> {
				PerformanceCriterion performanceCriterion1 = firstVector
						.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				double value1 = performanceCriterion1 != null ? performanceCriterion1.getMakroAverage()
						: Double.NaN;
				PerformanceCriterion performanceCriterion2 = secondVector
						.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				double value2 = performanceCriterion2 != null ? performanceCriterion2.getMakroAverage()
						: Double.NaN;
				return Double.compare(value1, value2);
			});
			// ERROR_STD_DEV holds -1, so failed rows sort before any non-negative deviation.
			sorterModel.setColumnComparator(StandardDeviationValue.class,
					(firstValue, secondValue) -> Double.compare(firstValue.getValue(),
							secondValue.getValue()));
			// Runtime columns sort on the raw doubles: pending rows hold negative infinity and
			// failed rows hold -99999, so both land before any real runtime in ascending order.
			sorterModel.setColumnComparator(Double.class, Comparator.naturalOrder());
			setShowPopupMenu(false);
			this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.addMouseListener(new MouseAdapter() {

				// Acts on the released event. The view row is mapped to a model row first, because
				// after sorting the two differ and modelTypes is in model order; negative indexes
				// and popup triggers are ignored.
				@Override
				public void mouseReleased(MouseEvent e) {
					int row = getModelIndex(rowAtPoint(e.getPoint()));
					if (row >= 0) {
						ModelType modelType = modelTypes.get(row);
						if (modelType != null && !e.isPopupTrigger()) {
							int column = columnAtPoint(e.getPoint());
							if (column >= 1 && column <= 3) {
								// clicked on performance, gains, or standard deviation: show results
								// for selected model
								modelComparisonPanel.wizardResultsPanel
										.selectModelPerformance(modelType);
							} else {
								// clicked on other places: show process for selected model
								modelComparisonPanel.wizardResultsPanel.selectModel(modelType);
							}
							e.consume();
						}
					}
				}

			});
		}

		/**
		 * Builds a tooltip per column from the same maps the renderer reads, but with the longer
		 * tooltip labels. Every branch first maps the view row to a model row. Columns 1 to 6
		 * follow one pattern: the error sentinel wins, then a real value is formatted, and a
		 * pending value yields the stopped or wait label depending on stopped. Other columns fall
		 * back to the table's default tooltip.
		 */
		@Override
		protected String getToolTipText(int colIndex, int rowIndex) {
			if (colIndex == 0) {
				int row = getModelIndex(rowIndex);
				ModelType modelType = modelTypes.get(row);
				if (modelType == null) {
					return I18N.getGUILabel("model_explorer.comparison.unknown.tip");
				}
				// The bold model name is followed by one colored line for each best category this
				// model holds, so one model can show up to four lines. The best fields are those
				// last computed by updateBestModelTypes.
				StringBuilder tt = new StringBuilder("<html>");
				tt.append("<b>").append(modelType).append("</b>");
				if (modelType.equals(getBestPerformanceModelType())) {
					tt.append("<br /><span style=\"color: ")
							.append(ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR))
							.append("\">")
							.append(I18N.getGUILabel("model_explorer.comparison.best_performance.tip"))
							.append("</style>");
				}
				if (modelType.equals(getBestGainModelType())) {
					tt.append("<br /><span style=\"color: ")
							.append(ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR))
							.append("\">")
							.append(I18N.getGUILabel("model_explorer.comparison.best_gain.tip"))
							.append("</style>");
				}
				if (modelType.equals(getFastestScoringModelType())) {
					tt.append("<br /><span style=\"color: ")
							.append(ChartTools.toHex(ChartTools.TABLE_ALTERNATIVE3_COLOR))
							.append("\">")
							.append(I18N.getGUILabel("model_explorer.comparison.fastest_scoring.tip"))
							.append("</style>");
				}
				if (modelType.equals(getFastestTotalModelType())) {
					tt.append("<br /><span style=\"color: ")
							.append(ChartTools.toHex(ChartTools.NORMAL_DIMMED_COLOR))
							.append("\">")
							.append(I18N.getGUILabel("model_explorer.comparison.fastest_total.tip"))
							.append("</style>");
				}
				tt.append("</html>");
				return tt.toString();

			} else if (colIndex == 1) {
				int row = getModelIndex(rowIndex);
				// performances holds null while a model is pending, which skips ahead to the
				// stopped or wait message.
				PerformanceVector performanceVector = performances.get(modelTypes.get(row));
				if (performanceVector != null) {
					// Compared by identity: ERROR_PERFORMANCE is the one shared instance stored by
					// addProcessError.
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
				GainValue gainValue = gainValues.get(modelTypes.get(row));
				if (gainValue != null) {
					if (gainValue == ERROR_GAIN) {
						return I18N.getGUILabel("result.model_comparison.error_tooltip.label");
					}
					// The gain is formatted as a plain real number without a plus-minus sign and
					// followed by a label naming the best class taken from the GainValue.
					return formatPerformanceNumber(gainValue.getGain(), false, false) + " "
							+ I18N.getGUILabel("model_explorer.comparison.over_best.label",
									gainValue.getBestClass());
				}
				if (stopped) {
					return I18N.getGUILabel("result.model_comparison.stopped_tooltip.label");
				}
				return I18N.getGUILabel("result.model_comparison.wait.label");

			} else if (colIndex == 4) {
				int row = getModelIndex(rowIndex);
				// Checks run in a fixed order: NaN gives a question mark, the ERROR marker the
				// error text, infinity (still pending) the stopped or wait text, and anything else
				// a rounded time through getTimeString.
				double runTimeDouble = totalRuntimes.get(modelTypes.get(row));
				if (Double.isNaN(runTimeDouble)) {
					return "?";
				}
				if (Tools.isEqual(ERROR, runTimeDouble)) {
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
				if (Tools.isEqual(ERROR, trainingTimeDouble)) {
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
				if (Tools.isEqual(ERROR, scoringTimeDouble)) {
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
	 * Renders all seven columns. Column 0 gets a composite panel holding an underlined bold model
	 * name, glue and a ModelComparisonTableIcon; that single panel is reused and refilled for
	 * every cell. Other columns keep the label from ColoredTableCellRenderer and only replace its
	 * text.
	 */
	private class PerformanceTableRenderer extends ColoredTableCellRenderer {

		private JLabel modelTypeLabel;

		private ModelComparisonTableIcon modelTypeIcon;

		private JPanel modelTypeComponent;

		PerformanceTableRenderer(final ModelComparisonPanel modelComparisonPanel) {
			super();
			this.modelTypeLabel = new JLabel();
			this.modelTypeLabel.setForeground(ChartTools.TABLE_ALTERNATIVE1_COLOR);
			Font font = this.modelTypeLabel.getFont();
			// Font attributes are read as a map so underline and bold weight can be added and a
			// derived font built from them.
			@SuppressWarnings("unchecked")
			Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) font
					.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
			this.modelTypeLabel.setFont(font.deriveFont(attributes));
			this.modelTypeIcon = new ModelComparisonTableIcon(modelComparisonPanel);
			this.modelTypeComponent = new JPanel(new GridBagLayout());
			this.modelTypeComponent.setBackground(Color.WHITE);
			// The name label takes its natural width, the glue with weightx 1 absorbs the spare
			// width, and the icon label ends up at the right edge of the cell.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 4, 0, 4);
			c.weighty = 1;
			c.weightx = 0;
			this.modelTypeComponent.add(this.modelTypeLabel, c);
			c.weighty = 1;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.RELATIVE;
			this.modelTypeComponent.add(Box.createHorizontalGlue(), c);
			c.weighty = 1;
			c.weightx = 0;
			c.gridwidth = GridBagConstraints.RELATIVE;
			JLabel iconLabel = new JLabel(this.modelTypeIcon);
			iconLabel.setVerticalTextPosition(JLabel.CENTER);
			iconLabel.setHorizontalTextPosition(JLabel.CENTER);
			this.modelTypeComponent.add(iconLabel, c);
		}

		/**
		 * Calls the parent first so the label carries the row's selection and highlighting colors;
		 * column 0 copies that background onto the composite panel. A null text leaves the cell
		 * blank, which happens for a missing criterion in column 1 or a null runtime.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			String text = null;
			switch (column) {
				case 0:
					// model type
					text = value.toString();
					this.modelTypeLabel.setText(text);
					ExtendedJTable extendedJTable = (ExtendedJTable) table;
					// The renderer's row is a view index; modelTypes needs the model index once
					// the table is sorted.
					int rowIndex = extendedJTable.getModelIndex(row);
					ModelType modelType = modelTypes.get(rowIndex);
					// The single shared icon is switched to this row's model type before the panel
					// is painted.
					this.modelTypeIcon.setCurrentModelType(modelType);
					this.modelTypeComponent.setBackground(cellRendererComponent.getBackground());
					return modelTypeComponent;
				case 1:
					// performance
					if (value != null) {
						PerformanceVector performanceVector = (PerformanceVector) value;
						// Identity check against the shared error vector; break skips the
						// criterion lookup and keeps the error label.
						if (performanceVector == ERROR_PERFORMANCE) {
							text = I18N.getGUILabel("result.model_comparison.error.label");
							break;
						}
						PerformanceCriterion performanceCriterion = performanceVector
								.getCriterion((String) performanceCriteriaNames.getSelectedItem());
						// If the vector lacks the selected criterion, text stays null and the cell
						// is empty.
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
				case 2:
					// standard deviation
					if (value != null) {
						StandardDeviationValue stdDevValue = (StandardDeviationValue) value;
						if (stdDevValue == ERROR_STD_DEV) {
							text = I18N.getGUILabel("result.model_comparison.error.label");
							break;
						}
						// Standard deviations get a leading plus-minus sign, and percent
						// formatting follows the criterion's flag carried in the wrapper.
						text = formatPerformanceNumber(stdDevValue.getValue(),
								stdDevValue.isPercent(), true);
					} else {
						if (stopped) {
							text = I18N.getGUILabel("result.model_comparison.stopped.label");
						} else {
							text = I18N.getGUILabel("result.model_comparison.calculating.label");
						}
					}
					break;
				case 3:
					// gains
					if (value != null) {
						GainValue gainValue = (GainValue) value;
						if (gainValue == ERROR_GAIN) {
							text = I18N.getGUILabel("result.model_comparison.error.label");
							break;
						}
						// Gains are always shown as real numbers without a sign prefix.
						text = formatPerformanceNumber(gainValue.getGain(), false, false);
					} else {
						if (stopped) {
							text = I18N.getGUILabel("result.model_comparison.stopped.label");
						} else {
							text = I18N.getGUILabel("result.model_comparison.calculating.label");
						}
					}
					break;
				case 4:
					// run time
					if (value != null) {
						// Runtime values arrive as boxed Double from getValueAt; getTimeString
						// itself handles the pending, error and stopped states.
						double runTimeDouble = (double) value;
						text = getTimeString(runTimeDouble, stopped);
					}
					break;
				case 5:
					// training time
					if (value != null) {
						double trainingTimeDouble = (double) value;
						text = getTimeString(trainingTimeDouble, stopped);
					}
					break;
				case 6:
					// scoring time
					if (value != null) {
						double scoringTimeDouble = (double) value;
						text = getTimeString(scoringTimeDouble, stopped);
					}
					break;
				default:
					// Any column beyond the seven shows a question mark.
					text = "?";
			}
			cellRendererComponent.setText(text);
			return cellRendererComponent;
		}

	}

	private static final long serialVersionUID = -1087040479913143204L;

	/**
	 * Number formats use the default locale at class load. PERCENT_FORMAT keeps exactly one
	 * decimal, so 0.8537 prints as 85.4% in an English locale; REAL_FORMAT groups digits and keeps
	 * up to three decimals, so 1234.56789 prints as 1,234.568.
	 */
	private static final NumberFormat PERCENT_FORMAT;

	private static final NumberFormat INTEGER_FORMAT;

	private static final NumberFormat REAL_FORMAT;

	static {
		PERCENT_FORMAT = NumberFormat.getPercentInstance();
		INTEGER_FORMAT = NumberFormat.getIntegerInstance();
		REAL_FORMAT = NumberFormat.getNumberInstance();
		PERCENT_FORMAT.setMinimumFractionDigits(1);
		PERCENT_FORMAT.setMaximumFractionDigits(1);
		INTEGER_FORMAT.setGroupingUsed(true);
		REAL_FORMAT.setGroupingUsed(true);
		REAL_FORMAT.setMinimumFractionDigits(0);
		REAL_FORMAT.setMaximumFractionDigits(3);
	}

	/**
	 * Empty vector that marks a failed model in performances; it is recognized by identity (==)
	 * everywhere except isModelExistingAndSuccessful, which uses equals.
	 */
	private static final PerformanceVector ERROR_PERFORMANCE = new PerformanceVector();

	/**
	 * Marks a failed model in gainValues, with a NaN gain; checks compare against this one
	 * instance.
	 */
	private static final GainValue ERROR_GAIN = new GainValue(null, Double.NaN, Double.NaN, 1L);

	/**
	 * Marks a failed model or a vector without the selected criterion in column 2; its value of -1
	 * places such rows first when sorting.
	 */
	private static final StandardDeviationValue ERROR_STD_DEV = new StandardDeviationValue(-1, false);

	/**
	 * Runtime marker for a failed model, stored in all three runtime maps by addProcessError and
	 * recognized through Tools.isEqual. Pending runtimes use negative infinity instead, so the two
	 * states stay apart.
	 */
	private static final double ERROR = -99999d;

	/**
	 * Resolved once when the class loads. TOTAL and SCORING also label the runtime chart's axes,
	 * and all three head table columns 4 to 6.
	 */
	private static final String TOTAL_AXIS_NAME = I18N
			.getGUILabel("model_explorer.comparison.total_time.label");

	private static final String TRAINING_AXIS_NAME = I18N
			.getGUILabel("model_explorer.comparison.training_time.label");

	public static final String SCORING_AXIS_NAME = I18N
			.getGUILabel("model_explorer.comparison.scoring_time.label");

	/**
	 * Rows in insertion order; a model row index is a position in this list, and every map below
	 * is keyed by its entries.
	 */
	private List<ModelType> modelTypes = new LinkedList<>();

	/**
	 * Null while a model is pending, ERROR_PERFORMANCE after a failure, otherwise the result's
	 * vector.
	 */
	private Map<ModelType, PerformanceVector> performances = new HashMap<>();

	/**
	 * Runtime maps hold negative infinity while pending, ERROR after a failure, otherwise the
	 * reported value, which getTimeString reads as milliseconds.
	 */
	private Map<ModelType, Double> totalRuntimes = new HashMap<>();

	private Map<ModelType, Double> trainingRuntimes = new HashMap<>();

	private Map<ModelType, Double> scoringRuntimes = new HashMap<>();

	/**
	 * Null while pending, ERROR_GAIN after a failure, otherwise the reported gain.
	 */
	private Map<ModelType, GainValue> gainValues = new HashMap<>();

	/**
	 * Best and fastest model types, recomputed from scratch by updateBestModelTypes and read by
	 * the column 0 tooltip; null when no model qualifies.
	 */
	private ModelType bestPerformanceModelType = null;

	private ModelType bestGainModelType = null;

	private ModelType fastestScoringModelType = null;

	private ModelType fastestTotalModelType = null;

	/**
	 * Set by executionStopped and reset by clear; switches pending cells from the calculating
	 * label to the stopped label.
	 */
	private boolean stopped = false;

	/**
	 * True until the first result fills the criterion combo box; later results add no names, and
	 * clear sets it back to true.
	 */
	private boolean firstResult = true;

	/**
	 * Holds raw criterion names; the selected item is the key for every getCriterion call in this
	 * class and is null before the first result.
	 */
	private JComboBox<String> performanceCriteriaNames = new JComboBox<>();

	private ExtendedJTable performanceTable;

	/**
	 * Listeners added by the table through addTableModelListener; fireTableStructureChanged
	 * notifies each of them.
	 */
	private List<TableModelListener> tableModelListeners = new LinkedList<>();

	/**
	 * Kept so firePerformanceChartChanged can switch the bar labels between percent and real
	 * formats.
	 */
	private StatisticalBarRenderer performanceRenderer;

	/**
	 * Its range is set by hand in firePerformanceChartChanged, since auto range is turned off.
	 */
	private NumberAxis performanceRangeAxis;

	private ChartHeaderPanel performanceChartHeaderPanel;

	/**
	 * Rebuilt in full on every firePerformanceChartChanged call.
	 */
	private DefaultStatisticalCategoryDataset performanceChartDataset = new DefaultStatisticalCategoryDataset();

	/**
	 * The time datasets are updated in place: addModelType adds a NaN placeholder per model, and
	 * addProcessResults calls addValue with the same keys, which replaces that placeholder.
	 */
	private DefaultCategoryDataset totalTimeChartDataset = new DefaultCategoryDataset();

	private DefaultCategoryDataset scoringTimeChartDataset = new DefaultCategoryDataset();

	/**
	 * Counters summed over all results on the Swing thread and shown by fireNumberOfModelsChanged;
	 * clear resets them to zero.
	 */
	private int numberOfCreatedModels = 0;

	private int numberOfFeatureSets = 0;

	private int numberOfGenFeatures = 0;

	private JLabel numberOfModelsLabel;

	private JLabel numberOfFeatureSetsText;

	private JLabel numberOfFeatureSetsLabel;

	private JLabel numberOfGenFeaturesText;

	private JLabel numberOfGenFeaturesLabel;

	private WizardResultsPanel wizardResultsPanel;

	/**
	 * Constructor.
	 * 
	 * @param wizardResultsPanel
	 *            the results panel of the Model wizard that contains this panel
	 */
	ModelComparisonPanel(WizardResultsPanel wizardResultsPanel) {
		super();
		this.wizardResultsPanel = wizardResultsPanel;
		// initGUI can use the datasets and combo box because field initializers have already run
		// before the constructor body.
		initGUI();
	}

	/**
	 * Creates the results panel.
	 */
	private void initGUI() {
		this.setBackground(Color.WHITE);
		this.setLayout(new GridBagLayout());
		// Layout: a full-width row of count labels, then the two charts side by side (RELATIVE,
		// then REMAINDER) each with weighty 0.45, then the criterion selector and table with
		// weighty 0.55.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 10, 0, 10);

		// number of models
		JPanel numberOfModelsPanel = new JPanel();
		numberOfModelsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		numberOfModelsPanel.setBackground(Color.WHITE);
		JLabel numberOfModelsText = new JLabel(
				I18N.getGUILabel("model_explorer.comparison.number_models.label") + " ");
		numberOfModelsText.setFont(numberOfModelsText.getFont().deriveFont(Font.BOLD, 18));
		numberOfModelsText.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberOfModelsPanel.add(numberOfModelsText);
		numberOfModelsLabel = new JLabel();
		numberOfModelsLabel.setFont(numberOfModelsLabel.getFont().deriveFont(Font.BOLD, 18));
		numberOfModelsLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		numberOfModelsPanel.add(numberOfModelsLabel);

		// number of feature sets
		numberOfFeatureSetsText = new JLabel(
				I18N.getGUILabel("model_explorer.comparison.number_feature.label") + " ");
		numberOfFeatureSetsText.setFont(numberOfFeatureSetsText.getFont().deriveFont(Font.BOLD, 18));
		numberOfFeatureSetsText.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberOfFeatureSetsText.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		numberOfModelsPanel.add(numberOfFeatureSetsText);
		numberOfFeatureSetsLabel = new JLabel();
		numberOfFeatureSetsLabel.setFont(numberOfFeatureSetsLabel.getFont().deriveFont(Font.BOLD, 18));
		numberOfFeatureSetsLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		numberOfModelsPanel.add(numberOfFeatureSetsLabel);

		// number of newly generated features
		numberOfGenFeaturesText = new JLabel(
				I18N.getGUILabel("model_explorer.comparison.number_generated.label") + " ");
		numberOfGenFeaturesText
				.setFont(numberOfGenFeaturesText.getFont().deriveFont(Font.BOLD, 18));
		numberOfGenFeaturesText.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberOfGenFeaturesText.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		numberOfModelsPanel.add(numberOfGenFeaturesText);
		numberOfGenFeaturesLabel = new JLabel();
		numberOfGenFeaturesLabel
				.setFont(numberOfGenFeaturesLabel.getFont().deriveFont(Font.BOLD, 18));
		numberOfGenFeaturesLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		numberOfModelsPanel.add(numberOfGenFeaturesLabel);

		// Feature-set and generated-feature labels stay hidden until their counts exceed zero, as
		// fireNumberOfModelsChanged enforces.
		numberOfFeatureSetsText.setVisible(false);
		numberOfFeatureSetsLabel.setVisible(false);
		numberOfGenFeaturesText.setVisible(false);
		numberOfGenFeaturesLabel.setVisible(false);

		c.weighty = 0;
		c.weightx = 1; // needed so that the label is centered
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(numberOfModelsPanel, c);

		// prepare bar performance plot
		JFreeChart performanceChart = ChartFactory.createBarChart(null, null, null,
				performanceChartDataset, PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(performanceChart);
		performanceChart.setBackgroundPaint(null);
		performanceChart.setBackgroundImageAlpha(0);
		CategoryAxis performanceAxis = performanceChart.getCategoryPlot()
				.getDomainAxis();
		performanceAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		CategoryPlot performancePlot = (CategoryPlot) performanceChart.getPlot();
		performancePlot.setRangeGridlinesVisible(false);
		performancePlot.setDomainGridlinesVisible(false);
		performancePlot.setOutlineVisible(false);
		performancePlot.setRangeZeroBaselineVisible(false);
		performancePlot.setDomainGridlinesVisible(false);
		performancePlot.setBackgroundPaint(Color.WHITE);
		performancePlot.setBackgroundImageAlpha(0);
		// Auto range is turned off, so the visible range is only what firePerformanceChartChanged
		// sets.
		this.performanceRangeAxis = (NumberAxis) performancePlot.getRangeAxis();
		this.performanceRangeAxis.setAutoRangeIncludesZero(true);
		this.performanceRangeAxis.setAutoRange(false);
		this.performanceRangeAxis.setAutoRangeStickyZero(true);
		// StatisticalBarRenderer draws each bar with an error indicator taken from the standard
		// deviation stored with each dataset item.
		this.performanceRenderer = new StatisticalBarRenderer();
		this.performanceRenderer.setBarPainter(new StandardBarPainter());
		this.performanceRenderer.setSeriesPaint(0, ChartTools.HIGHLIGHT_COLOR);
		this.performanceRenderer.setErrorIndicatorPaint(ChartTools.NEUTRAL3_COLOR);
		this.performanceRenderer.setDrawBarOutline(true);
		this.performanceRenderer.setShadowVisible(false);
		// Item labels show the value ({2}) in white bold text inside the base of the bar; the
		// number format is swapped later depending on the criterion.
		this.performanceRenderer.setDefaultItemLabelGenerator(
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getNumberInstance()));
		this.performanceRenderer.setDefaultItemLabelsVisible(true);
		ItemLabelPosition performancePosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE6,
				TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0);
		this.performanceRenderer.setDefaultPositiveItemLabelPosition(performancePosition);
		this.performanceRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
		this.performanceRenderer.setDefaultItemLabelPaint(Color.WHITE);
		performancePlot.setRenderer(this.performanceRenderer);
		ChartPanel performanceChartPanel = ChartTools.createChartPanel(performanceChart, Color.WHITE,
				true, false);
		performanceChartPanel.setPreferredSize(new Dimension(500, 450));
		this.performanceChartHeaderPanel = new ChartHeaderPanel(
				I18N.getGUILabel("model_explorer.comparison.performance.label"), performanceChartPanel);
		c.insets = new Insets(10, 10, 10, 10);
		c.weighty = 0.45;
		c.gridwidth = GridBagConstraints.RELATIVE;
		this.add(performanceChartHeaderPanel, c);

		// prepare bar time plots
		JFreeChart runtimeChart = ChartFactory.createBarChart(null, null, TOTAL_AXIS_NAME,
				totalTimeChartDataset, PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(runtimeChart);
		runtimeChart.setBackgroundPaint(null);
		runtimeChart.setBackgroundImageAlpha(0);
		CategoryAxis domainAxis = runtimeChart.getCategoryPlot().getDomainAxis();
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		CategoryPlot runtimePlot = (CategoryPlot) runtimeChart.getPlot();
		runtimePlot.setRangeGridlinesVisible(false);
		runtimePlot.setDomainGridlinesVisible(false);
		runtimePlot.setOutlineVisible(false);
		runtimePlot.setRangeZeroBaselineVisible(false);
		runtimePlot.setDomainGridlinesVisible(false);
		runtimePlot.setBackgroundPaint(Color.WHITE);
		runtimePlot.setBackgroundImageAlpha(0);

		// scoring runtime
		runtimePlot.setDataset(1, scoringTimeChartDataset);
		runtimePlot.mapDatasetToRangeAxis(1, 1);
		ValueAxis scoringAxis = new NumberAxis(SCORING_AXIS_NAME);
		scoringAxis.setLabelPaint(ChartTools.TABLE_ALTERNATIVE3_COLOR);
		scoringAxis.setLabelFont(ChartTools.CHART_FONT_BOLD);
		runtimePlot.setRangeAxis(1, scoringAxis);
		LineAndShapeRenderer scoringRenderer = new LineAndShapeRenderer();
		scoringRenderer.setDefaultLinesVisible(false);
		// Scoring points are drawn as circles 10 pixels across centered on the value, without
		// connecting lines.
		scoringRenderer.setSeriesShape(0, new Ellipse2D.Double(-5, -5, 10, 10));
		scoringRenderer.setSeriesPaint(0, ChartTools.TABLE_ALTERNATIVE3_COLOR);
		runtimePlot.setRenderer(1, scoringRenderer);
		// FORWARD draws dataset 0 first and dataset 1 after it, so the scoring dots sit on top of
		// the bars.
		runtimePlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

		// total runtime
		ValueAxis totalAxis = runtimePlot.getRangeAxis(0);
		totalAxis.setLabelPaint(ChartTools.NORMAL_DIMMED_COLOR);
		totalAxis.setLabelFont(ChartTools.CHART_FONT_BOLD);
		// createBarChart installs a BarRenderer for dataset 0, which this cast relies on.
		BarRenderer runtimeRenderer = (BarRenderer) runtimePlot.getRenderer();
		runtimeRenderer.setBarPainter(new StandardBarPainter());
		runtimeRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
		runtimeRenderer.setDrawBarOutline(true);
		runtimeRenderer.setShadowVisible(false);
		// Bar labels use an integer format, so total runtimes show without fractions.
		runtimeRenderer.setDefaultItemLabelGenerator(
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getIntegerInstance()));
		runtimeRenderer.setDefaultItemLabelsVisible(true);
		ItemLabelPosition runtimePosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE6,
				TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0);
		runtimeRenderer.setDefaultPositiveItemLabelPosition(runtimePosition);
		runtimeRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
		runtimeRenderer.setDefaultItemLabelPaint(Color.WHITE);
		runtimePlot.setRenderer(runtimeRenderer);
		ChartPanel runtimeChartPanel = ChartTools.createChartPanel(runtimeChart, Color.WHITE, true,
				false);
		runtimeChartPanel.setPreferredSize(new Dimension(500, 450));
		ChartHeaderPanel runtimeChartHeaderPanel = new ChartHeaderPanel(
				I18N.getGUILabel("model_explorer.comparison.runtime.label"), runtimeChartPanel);
		c.weighty = 0.45;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(runtimeChartHeaderPanel, c);

		// prepare tables panel
		this.performanceTable = new PerformanceTable(this, this);
		this.performanceTable.setBackground(Color.WHITE);
		this.performanceTable.setRowHeight(32);
		this.performanceTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		ExtendedJScrollPane performancePane = new ExtendedJScrollPane(this.performanceTable);
		performancePane.setBackground(Color.WHITE);
		performancePane.setBorder(null);
		// Child components such as the scroll pane's viewport are set to white so no default
		// background shows around the table.
		for (Component comp : this.performanceTable.getComponents()) {
			comp.setBackground(Color.WHITE);
		}
		for (Component comp : performancePane.getComponents()) {
			comp.setBackground(Color.WHITE);
		}
		JPanel selectorTablePanel = new JPanel(new BorderLayout());
		selectorTablePanel.setBackground(Color.WHITE);
		this.performanceCriteriaNames.setRenderer(new PerformanceCriterionComboboxRenderer());
		// When the criterion changes, best types are recomputed before the table refresh because
		// the tooltips read them, then the chart is rebuilt for the new criterion.
		this.performanceCriteriaNames.addActionListener(e -> {
			updateBestModelTypes();
			fireTableStructureChanged();
			firePerformanceChartChanged();
		});
		JPanel bottomWestPanel = new JPanel(new GridBagLayout());
		bottomWestPanel.setBackground(Color.WHITE);
		GridBagConstraints bottomC = new GridBagConstraints();
		bottomC.fill = GridBagConstraints.BOTH;
		bottomC.weightx = 0;
		bottomC.weighty = 0;
		bottomC.anchor = GridBagConstraints.NORTHWEST;
		bottomC.insets = new Insets(0, 0, 0, 10);
		bottomC.weighty = 0;
		bottomC.gridwidth = GridBagConstraints.REMAINDER;
		bottomWestPanel.add(this.performanceCriteriaNames, bottomC);
		bottomC.weighty = 1;
		bottomC.gridwidth = GridBagConstraints.REMAINDER;
		bottomWestPanel.add(Box.createVerticalGlue(), bottomC);
		selectorTablePanel.add(bottomWestPanel, BorderLayout.WEST);
		selectorTablePanel.add(performancePane, BorderLayout.CENTER);
		c.weighty = 0.55;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(selectorTablePanel, c);
		// Shows the initial model count of 0 and hides the zero-valued feature labels.
		fireNumberOfModelsChanged();
	}

	/**
	 * Rebuilds the performance chart for the currently selected performance criterion.
	 */
	private void firePerformanceChartChanged() {
		// The dataset is rebuilt from scratch; the header text is localized the same way as the
		// combo box and the column 1 header.
		this.performanceChartDataset.clear();
		String displayName = (String) this.performanceCriteriaNames.getSelectedItem();
		if (displayName != null) {
			if (displayName.startsWith("relative")) {
				displayName = "relative_error";
			}
			String i18NName = I18N.getGUIMessageOrNull(
					"gui.label.model_explorer.comparison." + displayName + ".label");
			if (i18NName != null) {
				displayName = i18NName;
			} else {
				displayName = WordUtils.capitalize(displayName.replace('_', ' '));
			}
			this.performanceChartHeaderPanel.setHeaderText(displayName);
		}
		// formatPercent ends up reflecting the last real vector in modelTypes order; min and max
		// gather value minus and plus standard deviation over models where both are numbers.
		boolean formatPercent = false;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (ModelType modelType : modelTypes) {
			double value = Double.NaN;
			double stdDev = Double.NaN;
			PerformanceVector performanceVector = performances.get(modelType);
			// Pending and failed models keep NaN value and deviation.
			if (performanceVector != null && performanceVector != ERROR_PERFORMANCE) {
				PerformanceCriterion performanceCriterion = performanceVector
						.getCriterion((String) performanceCriteriaNames.getSelectedItem());
				value = performanceCriterion.getMakroAverage();
				stdDev = performanceCriterion.getMakroStandardDeviation();
				formatPercent = performanceCriterion.formatPercent();
			}
			if (!Double.isNaN(value) && !Double.isNaN(stdDev)) {
				min = Math.min(min, value - stdDev);
				max = Math.max(max, value + stdDev);
			}
			// Every model gets an entry, NaN while pending or failed, so its category slot stays
			// on the axis.
			this.performanceChartDataset.add(value, stdDev, "", modelType);
		}
		// Bar labels and axis ticks follow the percent flag: percent labels print 0.85 as 85%,
		// real labels print it as 0.85.
		if (formatPercent) {
			this.performanceRenderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator(
					"{2}", NumberFormat.getPercentInstance()));
			this.performanceRangeAxis.setNumberFormatOverride(PERCENT_FORMAT);
		} else {
			this.performanceRenderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator(
					"{2}", NumberFormat.getNumberInstance()));
			this.performanceRangeAxis.setNumberFormatOverride(REAL_FORMAT);
		}
		// set the range for performance
		if (!Double.isInfinite(min) && !Double.isInfinite(max)) {
			if (min > 0) {
				min = 0;
			} else if (max < 0) {
				max = 0;
			}
			double additionalRange = 0.05;
			if (Math.abs(max - min) > 0.01) {
				additionalRange = 0.05 * Math.abs(max - min);
			}
			this.performanceRangeAxis.setRange(min - additionalRange, max + additionalRange);
		}
	}

	/**
	 * Updates the labels showing the number of models, feature sets and generated features.
	 * 
	 */
	private void fireNumberOfModelsChanged() {
		// Counts use the grouped integer format, so 12345 shows as 12,345 in an English locale.
		numberOfModelsLabel.setText(INTEGER_FORMAT.format(this.numberOfCreatedModels));
		if (this.numberOfFeatureSets > 0) {
			this.numberOfFeatureSetsText.setVisible(true);
			this.numberOfFeatureSetsLabel.setVisible(true);
			this.numberOfFeatureSetsLabel.setText(INTEGER_FORMAT.format(numberOfFeatureSets));
		} else {
			this.numberOfFeatureSetsText.setVisible(false);
			this.numberOfFeatureSetsLabel.setVisible(false);
		}
		if (this.numberOfGenFeatures > 0) {
			this.numberOfGenFeaturesText.setVisible(true);
			this.numberOfGenFeaturesLabel.setVisible(true);
			this.numberOfGenFeaturesLabel.setText(INTEGER_FORMAT.format(numberOfGenFeatures));
		} else {
			this.numberOfGenFeaturesText.setVisible(false);
			this.numberOfGenFeaturesLabel.setVisible(false);
		}
	}

	/**
	 * Informs table model about changes.
	 *
	 */
	private void fireTableStructureChanged() {
		// notify listeners
		TableModelEvent e = new TableModelEvent(ModelComparisonPanel.this,
				TableModelEvent.HEADER_ROW);
		// A HEADER_ROW event tells listeners the whole structure changed, so the table reloads
		// every cell; it serves as the general refresh for data changes too.
		for (TableModelListener l : tableModelListeners) {
			l.tableChanged(e);
		}

		// set preferred pixel column widths
		this.performanceTable.getColumnModel().getColumn(0).setPreferredWidth(250);
		this.performanceTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		this.performanceTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		this.performanceTable.getColumnModel().getColumn(3).setPreferredWidth(150);
		this.performanceTable.getColumnModel().getColumn(4).setPreferredWidth(150);
		this.performanceTable.getColumnModel().getColumn(5).setPreferredWidth(150);
		this.performanceTable.getColumnModel().getColumn(6).setPreferredWidth(150);

	}

	/**
	 * Clears the panel.
	 */
	public void clear() {
		// Empties all row data and returns to the initial state: stopped false, firstResult true
		// so the next result refills the criterion list, counters at zero.
		this.modelTypes.clear();
		this.performances.clear();
		this.gainValues.clear();
		this.totalRuntimes.clear();
		this.trainingRuntimes.clear();
		this.scoringRuntimes.clear();
		this.stopped = false;
		this.firstResult = true;
		// Removing all items leaves no selection, so column 1 falls back to the unknown header.
		this.performanceCriteriaNames.removeAllItems();
		this.performanceCriteriaNames.setVisible(false);
		this.performanceChartDataset.clear();
		this.totalTimeChartDataset.clear();
		this.scoringTimeChartDataset.clear();
		this.numberOfCreatedModels = 0;
		this.numberOfFeatureSets = 0;
		this.numberOfGenFeatures = 0;
		// Runs with an empty modelTypes, so all four best fields become null.
		updateBestModelTypes();
		fireNumberOfModelsChanged();
		fireTableStructureChanged();
	}

	/**
	 * Notifies the panel that the execution was stopped.
	 */
	void executionStopped() {
		// Only the flag changes; pending cells then render as stopped, and finished rows are
		// untouched.
		this.stopped = true;
		updateBestModelTypes();
		fireTableStructureChanged();
	}

	/**
	 * Adds a new model type to the model comparison table and the running models have been added to
	 * the chart.
	 * 
	 * @param modelType
	 *            represents the type of the learner algorithm.
	 */
	void addModelType(ModelType modelType) {
		// Placeholders mark the model as pending: null performance and gain, negative infinity
		// runtimes. Adding the same type twice adds a second row that shares the first one's map
		// entries.
		this.modelTypes.add(modelType);
		this.performances.put(modelType, null);
		this.gainValues.put(modelType, null);
		this.totalRuntimes.put(modelType, Double.NEGATIVE_INFINITY);
		this.trainingRuntimes.put(modelType, Double.NEGATIVE_INFINITY);
		this.scoringRuntimes.put(modelType, Double.NEGATIVE_INFINITY);
		fireTableStructureChanged();
		firePerformanceChartChanged();
		// NaN placeholders give the model its category in the runtime chart until
		// addProcessResults replaces them.
		this.totalTimeChartDataset.addValue(Double.NaN, "", modelType);
		this.scoringTimeChartDataset.addValue(Double.NaN, "", modelType);
	}

	/**
	 * Marks the model type of the given process as failed and notifies the table.
	 * 
	 * @param process
	 *            the process of the learning scheme that threw the error
	 */
	void addProcessError(AnalyticsProcess process) {
		// Stores the error sentinels in every map; the runtime chart keeps its NaN placeholders,
		// the counters are unchanged, and best types are not recomputed here.
		ModelType modelType = process.getModelType();
		this.performances.put(modelType, ERROR_PERFORMANCE);
		this.gainValues.put(modelType, ERROR_GAIN);
		this.totalRuntimes.put(modelType, ERROR);
		this.trainingRuntimes.put(modelType, ERROR);
		this.scoringRuntimes.put(modelType, ERROR);
		// The table refresh is queued on the Swing event thread.
		SwingUtilities.invokeLater(this::fireTableStructureChanged);
	}

	/**
	 * Adds a process result for a model type and notifies the components of this class. This method
	 * is called synchronized for thread safety. Each process contains a distinct learning scheme.
	 * 
	 * @param process
	 *            the process calculating the learning scheme
	 * @param performanceVector
	 *            the {@link PerformanceVector} containing the calculated performance criteria
	 * @param gainValue
	 *            the gain value for the learning scheme.
	 * @param totalRuntime
	 *            the total run time for the learning scheme.
	 */
	synchronized void addProcessResults(AnalyticsProcess process,
			PerformanceVector performanceVector, GainValue gainValue, double totalRuntime,
			double trainingTime, double scoringTime, int numberOfModels, int numberOfFS,
			int numberOfGenFeat) {
		// Map writes happen on the calling thread under the panel's lock; all GUI work, counters
		// included, runs later on the Swing event thread.
		ModelType modelType = process.getModelType();
		this.performances.put(modelType, performanceVector);
		this.gainValues.put(modelType, gainValue);
		this.totalRuntimes.put(modelType, totalRuntime);
		this.trainingRuntimes.put(modelType, trainingTime);
		this.scoringRuntimes.put(modelType, scoringTime);
		SwingUtilities.invokeLater(() -> {
			this.performanceCriteriaNames.setVisible(true);
			// Only the first result fills the combo box with its criteria names and selects its
			// main criterion; firstResult is read and cleared inside the queued task.
			if (firstResult) {
				String[] criteriaNames = performanceVector.getCriteriaNames();
				for (String criterion : criteriaNames) {
					performanceCriteriaNames.addItem(criterion);
				}
				this.performanceCriteriaNames
						.setSelectedItem(performanceVector.getMainCriterion().getName());
				firstResult = false;
			}
			// addValue with an existing row and column key replaces the NaN placeholder from
			// addModelType.
			totalTimeChartDataset.addValue(totalRuntime, "", modelType);
			scoringTimeChartDataset.addValue(scoringTime, "", modelType);
			this.numberOfCreatedModels += numberOfModels;
			this.numberOfFeatureSets += numberOfFS;
			this.numberOfGenFeatures += numberOfGenFeat;
			// Best types are updated before the table and chart so the tooltips see the new
			// winners.
			updateBestModelTypes();
			fireNumberOfModelsChanged();
			fireTableStructureChanged();
			firePerformanceChartChanged();
		});
	}

	/**
	 * Checks if the model exists and was completed successfully.
	 * 
	 * @param modelType
	 *            represents the type of the learner algorithm.
	 * @return returns <code>true</code> if the model was calculated successfully.
	 */
	boolean isModelExistingAndSuccessful(ModelType modelType) {
		// Null covers both pending and unknown model types; failure is detected with equals
		// against ERROR_PERFORMANCE.
		PerformanceVector modelPerformance = this.performances.get(modelType);
		if (modelPerformance != null) {
			return !ERROR_PERFORMANCE.equals(modelPerformance);
		}
		return false;
	}

	/**
	 * Determines the model types with the best performance, the best gain, the fastest scoring and
	 * the fastest total runtime.
	 */
	private void updateBestModelTypes() {
		this.bestPerformanceModelType = null;
		this.bestGainModelType = null;
		this.fastestScoringModelType = null;
		this.fastestTotalModelType = null;
		// Only models with a real vector, the selected criterion and a non-NaN fitness take part
		// in any of the four categories, so the best gain and fastest runtimes are picked among
		// those models. Strict comparisons keep the earliest model in modelTypes order on ties:
		// fitness 0.8 for A then 0.8 for B leaves A as best.
		double bestFitness = Double.NEGATIVE_INFINITY;
		double bestGain = Double.NEGATIVE_INFINITY;
		double fastestScoring = Double.POSITIVE_INFINITY;
		double fastestTotal = Double.POSITIVE_INFINITY;
		for (ModelType modelType : modelTypes) {
			PerformanceVector performanceVector = performances.get(modelType);
			if (performanceVector != null && performanceVector != ERROR_PERFORMANCE) {
				PerformanceCriterion performanceCriterion = performanceVector
						.getCriterion((String) this.performanceCriteriaNames.getSelectedItem());
				if (performanceCriterion != null) {
					// Ranking uses getFitness rather than the displayed macro average, and the
					// larger fitness wins.
					double fitness = performanceCriterion.getFitness();
					if (!Double.isNaN(fitness)) {
						if (fitness > bestFitness) {
							bestFitness = fitness;
							this.bestPerformanceModelType = modelType;
						}
						GainValue gain = gainValues.get(modelType);
						if (gain != null && !ERROR_GAIN.equals(gain)) {
							double gainValue = gain.getGain();
							// NaN and infinite gains are skipped.
							if (!Double.isNaN(gainValue) && !Double.isInfinite(gainValue)
									&& gainValue > bestGain) {
								bestGain = gainValue;
								this.bestGainModelType = modelType;
							}
						}
						double scoringRuntime = scoringRuntimes.get(modelType);
						// NaN, the ERROR marker and infinite (pending) runtimes are excluded; the
						// smallest remaining value wins.
						if (!Double.isNaN(scoringRuntime) && !Tools.isEqual(ERROR, scoringRuntime)
								&& !Double.isInfinite(scoringRuntime) && scoringRuntime < fastestScoring) {
							fastestScoring = scoringRuntime;
							this.fastestScoringModelType = modelType;
						}
						double totalRuntime = totalRuntimes.get(modelType);
						if (!Double.isNaN(totalRuntime) && !Tools.isEqual(ERROR, totalRuntime)
								&& !Double.isInfinite(totalRuntime) && totalRuntime < fastestTotal) {
							fastestTotal = totalRuntime;
							this.fastestTotalModelType = modelType;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the model type with the best performance.
	 * 
	 * @return the model type or <code>null</code> if no model type was found
	 */
	ModelType getBestPerformanceModelType() {
		return this.bestPerformanceModelType;
	}

	/**
	 * Returns the model type with the best gain.
	 * 
	 * @return the model type or <code>null</code> if no model type was found
	 */
	ModelType getBestGainModelType() {
		return this.bestGainModelType;
	}

	/**
	 * Returns the model type with the best scoring runtime.
	 * 
	 * @return the model type or <code>null</code> if no model type was found
	 */
	ModelType getFastestScoringModelType() {
		return this.fastestScoringModelType;
	}

	/**
	 * Returns the model type with the best total runtime.
	 * 
	 * @return the model type or <code>null</code> if no model type was found
	 */
	ModelType getFastestTotalModelType() {
		return this.fastestTotalModelType;
	}

	@Override
	public int getRowCount() {
		// Rows follow modelTypes insertion order; the table's sorter maps view rows to these model
		// rows.
		return modelTypes.size();
	}

	@Override
	public int getColumnCount() {
		// Seven columns: model, performance, standard deviation, gains, total, training and
		// scoring time; the switches below and the widths in fireTableStructureChanged assume this
		// count.
		return 7;
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return I18N.getGUILabel("model_explorer.comparison.model.label");
			case 1:
				// The header is the selected criterion, localized as in the combo box renderer;
				// with nothing selected, as before the first result, the unknown label is used.
				String originalName = (String) this.performanceCriteriaNames.getSelectedItem();
				if (originalName != null) {
					if (originalName.startsWith("relative")) {
						originalName = "relative_error";
					}
					String i18NName = I18N.getGUIMessageOrNull(
							"gui.label.model_explorer.comparison." + originalName + ".label");
					if (i18NName != null) {
						return i18NName;
					}
					String transformedName = originalName.replace('_', ' ');
					transformedName = WordUtils.capitalize(transformedName);
					return transformedName;
				} else {
					return I18N.getGUILabel("model_explorer.comparison.unknown.label");
				}
			case 2:
				return I18N.getGUILabel("model_explorer.comparison.standard_deviation.label");
			case 3:
				return I18N.getGUILabel("model_explorer.comparison.gains.label");
			case 4:
				return TOTAL_AXIS_NAME;
			case 5:
				return TRAINING_AXIS_NAME;
			case 6:
				return SCORING_AXIS_NAME;
			default:
				return I18N.getGUILabel("model_explorer.comparison.unknown.label");
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// These classes choose the comparators registered in PerformanceTable and match the casts
		// in PerformanceTableRenderer; columns 4 to 6 share Double.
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
			default:
				return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// rowIndex is a model index, so it reads modelTypes directly.
		ModelType modelType = modelTypes.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return modelType.toString();
			case 1:
				return performances.get(modelType);
			// Column 2 is derived on each call: null while pending, ERROR_STD_DEV for a failed
			// model or a vector without the selected criterion, otherwise a new wrapper with the
			// macro standard deviation and percent flag.
			case 2:
				PerformanceVector performanceVector = performances.get(modelType);
				if (performanceVector == null) {
					return null;
				}
				if (performanceVector == ERROR_PERFORMANCE) {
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
			default:
				return I18N.getGUILabel("model_explorer.comparison.unknown.label");
		}
	}

	/**
	 * Left empty, matching isCellEditable returning false for every cell.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		tableModelListeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		tableModelListeners.remove(l);
	}

	/**
	 * Sets a unit for the run time.
	 * 
	 * @param runTimeDouble
	 *            the run time
	 * @return a {@link String} with the run time and a unit.
	 */
	public static String getTimeString(double runTimeDouble, boolean stopped) {
		String text;
		// Checks run in order: NaN gives a question mark, the ERROR marker the error label,
		// infinity the stopped or calculating label, and only a finite value is formatted as a
		// time.
		if (Double.isNaN(runTimeDouble)) {
			text = "?";
		} else if (Tools.isEqual(ERROR, runTimeDouble)) {
			text = I18N.getGUILabel("result.model_comparison.error.label");
		} else if (Double.isInfinite(runTimeDouble)) {
			if (stopped) {
				text = I18N.getGUILabel("result.model_comparison.stopped.label");
			} else {
				text = I18N.getGUILabel("result.model_comparison.calculating.label");
			}
		} else {
			// The rounded value is read as milliseconds. A finite negative value other than ERROR
			// falls into the millisecond branch, so -5 prints as -5 followed by the ms label.
			long runTime = Math.round(runTimeDouble);
			if (Tools.isEqual(runTime, 0)) {
				text = I18N.getGUILabel("model_explorer.comparison.zero_ms.label");
			} else if (runTime < 1000) {
				text = runTime + " " + I18N.getGUILabel("model_explorer.comparison.ms.label");
			} else if (runTime < 60_000) {
				text = NumberTools.formatIntegerIfPossible(Math.round(runTime / 1000d)) + " "
						+ I18N.getGUILabel("model_explorer.comparison.s.label");
			} else if (runTime < 3_600_000) {
				// Minutes and seconds are truncated: 125400 ms gives 2 min and a residual of 5400,
				// so 5 s.
				int minutes = (int) Math.floor(runTime / 60000d);
				long residual = runTime - minutes * 60000;
				int seconds = (int) Math.floor(residual / 1000d);
				text = NumberTools.formatIntegerIfPossible(minutes) + " "
						+ I18N.getGUILabel("model_explorer.comparison.min.label") + " "
						+ NumberTools.formatIntegerIfPossible(seconds) + " "
						+ I18N.getGUILabel("model_explorer.comparison.s.label");
			} else {
				// Hours, minutes and seconds are each truncated: 3725000 ms gives 1 hour, a
				// residual of 125000, then 2 minutes and 5 seconds.
				int hours = (int) Math.floor(runTime / 3.6e6);
				long residual = runTime - hours * 60 * 60000;
				int minutes = (int) Math.floor(residual / 60000d);
				residual -= minutes * 60000;
				int seconds = (int) Math.floor(residual / 1000d);
				text = NumberTools.formatIntegerIfPossible(hours) + " "
						+ I18N.getGUILabel("model_explorer.comparison.hours.label") + " "
						+ NumberTools.formatIntegerIfPossible(minutes) + " "
						+ I18N.getGUILabel("model_explorer.comparison.min.label") + " "
						+ NumberTools.formatIntegerIfPossible(seconds) + " "
						+ I18N.getGUILabel("model_explorer.comparison.s.label");
			}
		}
		return text;
	}

	/**
	 * Formats percentage numbers in performance calculations.
	 * 
	 * @param performanceCriterion
	 *            the calculation measure for model performance
	 * @return the performance string.
	 */
	private static String getPerformanceString(PerformanceCriterion performanceCriterion) {
		// Macro average of the criterion, with the criterion's own percent flag and no sign
		// prefix.
		return formatPerformanceNumber(performanceCriterion.getMakroAverage(),
				performanceCriterion.formatPercent(), false);
	}

	/**
	 * Formats percentage numbers in standard deviation calculations.
	 * 
	 * @param performanceCriterion
	 *            the calculation measure for model performance
	 * @return the standard deviation string.
	 */
	private static String getStandardDeviationString(PerformanceCriterion performanceCriterion) {
		// Macro standard deviation with a leading plus-minus sign.
		return formatPerformanceNumber(performanceCriterion.getMakroStandardDeviation(),
				performanceCriterion.formatPercent(), true);
	}

	/**
	 * Helper function for number format (percentage or real numbers).
	 * 
	 * @param number
	 *            the number to format
	 * @param formatPercent
	 *            defines whether the number should be formatted as percentage or real number
	 * @param addPlusMinus
	 *            indicates whether a plus-minus sign should be added
	 * @return the formatted number as {@link String}
	 */
	public static String formatPerformanceNumber(double number, boolean formatPercent,
			boolean addPlusMinus) {
		String stdDevString;
		// NaN prints as a question mark in either format. Otherwise 0.0523 as percent with
		// plus-minus prints as ± 5.2%, and 12.34567 as a real number prints as 12.346, both in an
		// English locale.
		if (formatPercent) {
			if (Double.isNaN(number)) {
				stdDevString = "?";
			} else {
				stdDevString = (addPlusMinus ? "± " : "") + PERCENT_FORMAT.format(number);
			}
		} else {
			if (Double.isNaN(number)) {
				stdDevString = "?";
			} else {
				stdDevString = (addPlusMinus ? "± " : "") + REAL_FORMAT.format(number);
			}
		}
		return stdDevString;
	}

	/**
	 * 
	 * @return an example set with the results.
	 */
	ExampleSet getCurrentResultsAsExampleSet() {
		// Exports the rows in modelTypes order, not the table's sort order, with one nominal
		// column for model names and six numeric columns headed like the table, so the performance
		// column is named after the selected criterion.
		List<Attribute> allAttributes = new LinkedList<>();
		Attribute modelTypeAtt = AttributeFactory.createAttribute(getColumnName(0),
				Ontology.NOMINAL);
		allAttributes.add(modelTypeAtt);
		Attribute performanceAtt = AttributeFactory.createAttribute(getColumnName(1),
				Ontology.NUMERICAL);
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
			// The nominal cell stores the index that the attribute's mapping assigns to the model
			// name.
			dataRow[0] = modelTypeAtt.getMapping().mapString(modelType.toString());
			PerformanceVector performanceVector = performances.get(modelType);
			// Pending, failed or criterion-less performance all export as NaN in both columns 1
			// and 2.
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
			// Pending and failed gains both export as NaN.
			GainValue gainValue = gainValues.get(modelType);
			if (gainValue == ERROR_GAIN) {
				dataRow[3] = Double.NaN;
			} else if (gainValue != null) {
				dataRow[3] = gainValue.getGain();
			} else {
				dataRow[3] = Double.NaN;
			}
			// A missing key defaults to negative infinity, so the ERROR marker and any infinite
			// (pending) value become NaN in the export.
			double runtimeValue = totalRuntimes.getOrDefault(modelType, Double.NEGATIVE_INFINITY);
			if (Tools.isEqual(runtimeValue, ERROR)) {
				dataRow[4] = Double.NaN;
			} else {
				dataRow[4] = Double.isInfinite(runtimeValue) ? Double.NaN : runtimeValue;
			}
			double trainingValue = trainingRuntimes.getOrDefault(modelType, Double.NEGATIVE_INFINITY);
			if (Tools.isEqual(trainingValue, ERROR)) {
				dataRow[5] = Double.NaN;
			} else {
				dataRow[5] = Double.isInfinite(trainingValue) ? Double.NaN : trainingValue;
			}
			double scoringValue = scoringRuntimes.getOrDefault(modelType, Double.NEGATIVE_INFINITY);
			if (Tools.isEqual(scoringValue, ERROR)) {
				dataRow[6] = Double.NaN;
			} else {
				dataRow[6] = Double.isInfinite(scoringValue) ? Double.NaN : scoringValue;
			}
			builder.addRow(dataRow);
		}
		return builder.build();
	}

}
