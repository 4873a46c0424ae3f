/*
 * Builds a white, vertically scrolling panel that shows a model's evaluation results from a
 * PerformanceVector. When the vector's "accuracy" criterion is a MultiClassificationPerformance, a
 * profits section comes first and a confusion matrix comes last. The profits section has three
 * labels filled from getGainValue, which weighs confusion-matrix counts with the user's
 * CostMatrix. Between the two, a read-only table backed directly by the vector lists every
 * criterion with its average and standard deviation, drawn by the inner renderer. Everything is
 * built once in the constructor, and the table model drops its listeners, so later changes to the
 * vector are never signalled to the table.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.extension.modelsimulator.ui.CostMatrixDialog;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.viewer.ConfusionMatrixViewerTable;
import com.solrevex.operator.performance.MultiClassificationPerformance;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.text.WordUtils;

/**
 * Panel displaying the different performances for the current model/ process.
 *
 */
class PerformanceVisualizationPanel extends JPanel {

	private static final long serialVersionUID = -7241865763802709431L;
	/**
	 * Shared formatter for the profit labels: at most three fraction digits, none forced, with
	 * grouping in the default locale. In an English locale 1234.56789 prints as 1,234.568 and 5.0
	 * prints as 5.
	 */
	private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

	static {
		FORMAT.setMinimumFractionDigits(0);
		FORMAT.setMaximumFractionDigits(3);
		FORMAT.setGroupingUsed(true);
	}

	/**
	 * Performance special cell renderer
	 *
	 */
    private class PerformanceTableRenderer extends ColoredTableCellRenderer {

		PerformanceTableRenderer() {}

		/**
		 * Formats each cell by column index, matching the three columns the table model exposes.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// The font is reset to plain first on every call, so only the criterion names in
			// column 0 end up bold.
			cellRendererComponent.setFont(cellRendererComponent.getFont().deriveFont(Font.PLAIN));
			String text;
			switch (column) {
			case 0:
				// Underscores become spaces and each word is capitalized, so absolute_error is
				// shown as Absolute Error.
				text = WordUtils.capitalize(((String) value).replace('_', ' '));
				cellRendererComponent.setFont(cellRendererComponent.getFont().deriveFont(Font.BOLD));
				break;
			// Column 1 holds the average and column 2 the standard deviation, both as Double; they
			// go through the same formatter and differ only in its last flag.
			case 1:
				text = ModelComparisonPanel.formatPerformanceNumber((Double) value, true, false);
				break;
			case 2:
				text = ModelComparisonPanel.formatPerformanceNumber((Double) value, true, true);
				break;
			// Unreachable through this table's model, which reports only three columns.
			default:
				text = "?";
			}
			cellRendererComponent.setText(text);
			return cellRendererComponent;
		}

	}

	/**
	 * Builds the whole layout once; the table model and the button listener keep the vector and
	 * the cost matrix captured for later use.
	 */
	PerformanceVisualizationPanel(PerformanceVector performances, CostMatrix costMatrix) {
		initGUI(performances,costMatrix);
	}

	/**
	 * Create all the panels
	 *
	 * @param costMatrix
	 *            the user defined cost matrix
	 * @param performances
	 *            the performances to show
	 */
	private void initGUI(PerformanceVector performances, CostMatrix costMatrix) {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());

		//add padding
		Box contentPanel = new Box(BoxLayout.Y_AXIS);
		contentPanel.setBackground(Color.WHITE);
		// The empty border pads the bottom and right inside the scroll pane; the sections below
		// are stacked top to bottom with vertical struts between them.
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
		ExtendedJScrollPane contentPane = new ExtendedJScrollPane(contentPanel) ;
		contentPane.setBackground(Color.WHITE);
		contentPane.getViewport().setBackground(Color.WHITE);
		contentPane.setBorder(null);
		add(contentPane, BorderLayout.CENTER);
		contentPanel.add(Box.createVerticalStrut(20));

		// cost factor panel
		PerformanceCriterion accPerformanceCriterion = performances.getCriterion("accuracy");
		// The profits section needs class names and a count matrix, so it appears only for a
		// MultiClassificationPerformance; a null criterion also fails the instanceof test and
		// skips it.
		if (accPerformanceCriterion instanceof MultiClassificationPerformance) {
			MultiClassificationPerformance accPC = (MultiClassificationPerformance) accPerformanceCriterion;

			// Three bold labels and a button in a left-aligned row with 30-pixel gaps; the label
			// texts are set further down, once the gain has been computed.
			JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			labelPanel.setBackground(Color.WHITE);
			JLabel totalCostLabel = new JLabel();
			totalCostLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
			totalCostLabel.setFont(totalCostLabel.getFont().deriveFont(Font.BOLD));
			labelPanel.add(totalCostLabel);
			labelPanel.add(Box.createHorizontalStrut(30));
			JLabel costForBestConstantPredictionLabel = new JLabel();
			costForBestConstantPredictionLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
			costForBestConstantPredictionLabel.setFont(costForBestConstantPredictionLabel.getFont().deriveFont(Font.BOLD));
			labelPanel.add(costForBestConstantPredictionLabel);
			labelPanel.add(Box.createHorizontalStrut(30));
			JLabel gainLabel = new JLabel();
			gainLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
			gainLabel.setFont(gainLabel.getFont().deriveFont(Font.BOLD));
			labelPanel.add(gainLabel);
			labelPanel.add(Box.createHorizontalStrut(30));
			JButton showCostMatrixButton = new JButton(I18N.getGUILabel("model_explorer.performance.show_cost.label"));
			labelPanel.add(showCostMatrixButton);
			// Each click opens a new dialog on the same cost matrix that was passed to this panel.
			showCostMatrixButton.addActionListener(e -> {
				CostMatrixDialog costMatrixDialog = new CostMatrixDialog(PluginInitModelSimulator.getMainApplicationFrame(), costMatrix, false);
				costMatrixDialog.setVisible(true);
			});

			GainValue gainValue = getGainValue(accPC,costMatrix);
			// A model outcome that Tools.isZero accepts is shown as a question mark rather than as
			// a number.
			if (!Tools.isZero(gainValue.getModelOutcome())) {
				totalCostLabel.setText(I18N.getGUILabel("model_explorer.performance.profits_model.label") + " "
						+ FORMAT.format(gainValue.getModelOutcome()));
			} else {
				totalCostLabel.setText(I18N.getGUILabel("model_explorer.performance.profits_model.label") + " ?");
			}
			// The best constant outcome is still negative infinity when the class list is empty;
			// in that case both the best-class label and the gain label show placeholder text
			// instead of numbers.
			if (!Double.isInfinite(gainValue.getOutcomeForBestClass())) {
				costForBestConstantPredictionLabel
						.setText(I18N.getGUILabel("model_explorer.performance.profits_best.label", gainValue.getBestClass(),
								FORMAT.format(gainValue.getOutcomeForBestClass())));
				gainLabel.setText(
						I18N.getGUILabel("model_explorer.performance.gain.label") + " " + FORMAT.format(gainValue.getGain()));
			} else {
				costForBestConstantPredictionLabel
						.setText(I18N.getGUILabel("model_explorer.performance.profits_best_unknown.label"));
				gainLabel.setText(I18N.getGUILabel("model_explorer.performance.gain.label") + " ?");
			}

			ChartHeaderPanel costHeaderPanel = new ChartHeaderPanel(
					I18N.getGUILabel("model_explorer.performance.profits.label"), labelPanel);
			contentPanel.add(costHeaderPanel);
			contentPanel.add(Box.createVerticalStrut(40));
		}

		// performance panel
		TableModel performanceModel = new TableModel() {

			@Override
			public int getRowCount() {
				// One row per criterion, read from the vector on every call rather than copied.
				return performances.getSize();
			}

			@Override
			public int getColumnCount() {
				// Three columns: name, average and standard deviation. getColumnName and
				// getColumnClass fall back to an unknown label and String for any other index.
				return 3;
			}

			@Override
			public String getColumnName(int columnIndex) {
				if (columnIndex == 0) {
					return I18N.getGUILabel("model_explorer.performance.criterion.label");
				} else if (columnIndex == 1) {
					return I18N.getGUILabel("model_explorer.performance.value.label");
				} else if (columnIndex == 2) {
					return I18N.getGUILabel("model_explorer.performance.standard_deviation.label");
				} else {
					return I18N.getGUILabel("model_explorer.performance.unknown.label");
				}
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == 0) {
					return String.class;
				} else if (columnIndex == 1) {
					return Double.class;
				} else if (columnIndex == 2) {
					return Double.class;
				} else {
					return String.class;
				}
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// Rows map to criteria by their index in the vector.
				PerformanceCriterion pc = performances.getCriterion(rowIndex);
				if (columnIndex == 0) {
					return pc.getName();
				} else if (columnIndex == 1) {
					return pc.getMakroAverage();
				} else if (columnIndex == 2) {
					return pc.getMakroStandardDeviation();
				} else {
					return "?";
				}
			}

			// Edits are ignored; isCellEditable is false for every cell anyway.
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				// do nothing
			}

			// No listener is kept, so the table receives no change events and shows whatever the
			// vector holds when it repaints.
			@Override
			public void addTableModelListener(TableModelListener l) {
				// do nothing
			}

			@Override
			public void removeTableModelListener(TableModelListener l) {
				// do nothing
			}
		};
		ExtendedJTable performanceTable = new ExtendedJTable(performanceModel, true, false, true);
		performanceTable.setRowHeight(32);
		performanceTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// The custom renderer does all value formatting and the bold styling of names.
		performanceTable.setColoredTableCellRenderer(new PerformanceTableRenderer());
		performanceTable.setRowHighlighting(true);
		performanceTable.setBackground(Color.WHITE);

		JPanel performanceTablePanel = new JPanel(new BorderLayout());
		performanceTablePanel.setBackground(Color.WHITE);
		// The table is not in its own scroll pane, so its header must be added by hand; a JTable
		// shows its header automatically only inside a JScrollPane.
		performanceTablePanel.add(performanceTable.getTableHeader(), BorderLayout.NORTH);
		performanceTablePanel.add(performanceTable);

		ChartHeaderPanel performancesHeaderPanel = new ChartHeaderPanel(
				I18N.getGUILabel("model_explorer.performance.performances.label"), performanceTablePanel);
		contentPanel.add(performancesHeaderPanel);

		// The same test as above, repeated here so that the confusion matrix lands after the
		// performance table.
		if (accPerformanceCriterion instanceof MultiClassificationPerformance) {
			MultiClassificationPerformance accPC = (MultiClassificationPerformance) accPerformanceCriterion;

			// confusion matrix panel
			ConfusionMatrixViewerTable confusionMatrix = new ConfusionMatrixViewerTable(
					accPC.getClassNames(), accPC.getCounter());
			confusionMatrix.setBorder(BorderFactory.createLineBorder(Colors.TABLE_CELL_BORDER));
			confusionMatrix.setBackground(Color.WHITE);
			// The header is removed so that only the matrix cells are shown inside the line
			// border.
			confusionMatrix.setTableHeader(null);

			ChartHeaderPanel confusionMatrixHeaderPanel = new ChartHeaderPanel(
					I18N.getGUILabel("model_explorer.performance.confusion.label"), confusionMatrix);
			contentPanel.add(Box.createVerticalStrut(40));
			contentPanel.add(confusionMatrixHeaderPanel);
		}
	}

	/**
	 * Calculate the profit for the current model, the best constant prediction and the delta of model and best prediction.
	 * @param accPC MultiClassificationPerformance
	 * @param costMatrix the cost matrix as defined by the user
	 * @return the GainValue
	 */
	static GainValue getGainValue(MultiClassificationPerformance accPC, CostMatrix costMatrix) {
		String[] confusionClasses = accPC.getClassNames();
		double[][] confusionCounter = accPC.getCounter();

		String bestClass = null;
		double best = Double.NEGATIVE_INFINITY;
		// Rows of the counter are true classes and columns are predictions (counter[l][p]); this
		// loop sums each row into the number of examples of each true class.
		double[] actualCounts = new double[confusionClasses.length];
		for (int l = 0; l < confusionClasses.length; l++) {
			for (int p = 0; p < confusionClasses.length; p++) {
				actualCounts[l] += confusionCounter[l][p];
			}
		}

		// Scores predicting one class p for every example: each true class's count times
		// getCost(p, l), summed. Example: counts A=10, B=10 with getCost(A,A)=1, getCost(A,B)=-2,
		// getCost(B,A)=-1, getCost(B,B)=3 give A -10 and B 20, so B wins with 20. The strict
		// comparison keeps the first class on ties.
		for (int p = 0; p < confusionClasses.length; p++) {
			String className = confusionClasses[p];
			double cumulatedForClass = 0;
			for (int l = 0; l < confusionClasses.length; l++) {
				String trueClass = confusionClasses[l];
				double current = actualCounts[l] * costMatrix.getCost(className, trueClass);
				cumulatedForClass += current;
			}
			if (cumulatedForClass > best) {
				best = cumulatedForClass;
				bestClass = className;
			}
		}

		// Weighs each cell by the cost of its prediction given its true class, with counts rounded
		// to whole numbers; counter totals those rounded counts. With counter [[8,2],[1,9]] and
		// the costs above: 8*1 + 2*(-1) + 1*(-2) + 9*3 = 31 over 20 examples.
		long counter = 0;
		double total = 0;
		for (int p = 0; p < confusionClasses.length; p++) {
			String className = confusionClasses[p];
			for (int l = 0; l < confusionClasses.length; l++) {
				String trueClass = confusionClasses[l];
				long count = Math.round(confusionCounter[l][p]);
				double current = count * costMatrix.getCost(className, trueClass);
				total += current;
				counter += count;
			}
		}
		// bestClass stays null when the class list is empty.
		return new GainValue(bestClass, best, total, counter);
	}

}
