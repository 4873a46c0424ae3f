/*
 * Shows a histogram of a numeric label and lets the user turn that label into classes, drawing the
 * class borders on the chart. `updateProcessModel` turns the switch off, stores the wizard's
 * process model and loads a new histogram dataset. After that, the switch, the class-count spinner
 * and the algorithm combo all recompute the discretization through `updateDiscretizationChart`.
 * That method reads the example set and label name from the stored process model, so
 * discretization must only be switched on after `updateProcessModel` has run. A failed
 * discretization clears `isTargetValid` and asks the wizard panel to recheck its Next button, and
 * the getters pass the chosen settings on to the wizard.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.DiscretizationTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Tupel;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * Part of the target preparation step of the model wizard operating on labels with numerical types.
 * Used for handling automatic regression discretization.
 */
class PrepareTargetStepRegression extends JPanel {

	private static final long serialVersionUID = -6454697488233466413L;
	private static final int CHART_WIDTH = 900;
	private static final int CHART_HEIGHT = 300;
	/**
	 * Lower bound of the spinner and also the only class count for which a class of interest can
	 * be chosen.
	 */
	private static final int CLASSES_MIN = 2;
	private static final int CLASSES_MAX = 20;
	private static final int CLASSES_STEP_SIZE = 1;
	private static final int CLASSES_DEFAULT_VALUE = 2;
	private JFreeChart regressionChart;
	private JLabel errorLabel;
	private JLabel classOfInterestRegressionLabel;
	private JComboBox<String> classOfInterestRegression;
	private SwitchButton discretizeSwitch;
	private JSpinner numberOfClasses;
	private JComboBox discretizationAlgorithm;
	private ModelWizardPanel modelWizardPanel;
	private ModelWizardProcessModel processModel;
	/**
	 * Starts true and is reset to true at the start of every `updateDiscretizationChart` call, so
	 * it reflects only the latest discretization attempt.
	 */
	private boolean isTargetValid = true;

	PrepareTargetStepRegression(ModelWizardPanel modelWizardPanel) {
		this.modelWizardPanel = modelWizardPanel;
		initGUI();
	}

	private void initGUI() {

		// The histogram has no title, axis labels or dataset yet; `updateProcessModel` supplies
		// the dataset later.
		regressionChart = ChartFactory.createHistogram(null, null, null, null, PlotOrientation.VERTICAL, false, false, false);
		errorLabel = new JLabel();
		discretizeSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
		numberOfClasses = new JSpinner(new SpinnerNumberModel(CLASSES_DEFAULT_VALUE, CLASSES_MIN, CLASSES_MAX, CLASSES_STEP_SIZE));
		// Offers every `DiscretizationType` constant; the field is a raw `JComboBox`, so readers
		// cast the selected item back to `DiscretizationType`.
		discretizationAlgorithm = new JComboBox<>(ModelWizardProcessModel.DiscretizationType.values());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Regression Histogram
		ChartTools.setDefaultChartFonts(regressionChart);
		regressionChart.setBackgroundPaint(null);
		XYPlot regressionPlot = (XYPlot) regressionChart.getPlot();
		regressionPlot.setRangeGridlinesVisible(false);
		regressionPlot.setDomainGridlinesVisible(false);
		regressionPlot.setOutlineVisible(false);
		regressionPlot.setRangeZeroBaselineVisible(false);
		regressionPlot.setDomainZeroBaselineVisible(false);
		// The plot background uses the panel background so the chart blends into the wizard page.
		regressionPlot.setBackgroundPaint(getBackground());
		XYBarRenderer regressionRenderer = (XYBarRenderer) regressionPlot.getRenderer();
		regressionRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
		regressionRenderer.setBarPainter(new StandardXYBarPainter());
		regressionRenderer.setDrawBarOutline(true);
		regressionRenderer.setShadowVisible(false);
		ChartPanel regressionChartPanel = ChartTools.createChartPanel(regressionChart, getBackground(), false, false);
		regressionChartPanel.setPreferredSize(new Dimension(CHART_WIDTH, CHART_HEIGHT));
		JPanel regressionChartFlowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		regressionChartFlowPanel.add(regressionChartPanel);
		regressionChartFlowPanel.add(Box.createHorizontalGlue());
		add(regressionChartFlowPanel);

		// Error label
		JPanel errorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		errorPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
		errorPanel.add(errorLabel);
		add(errorPanel);

		// Settings panel for classification
		JPanel regressionSettingsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints regressionC = new GridBagConstraints();
		regressionC.fill = GridBagConstraints.BOTH;
		regressionC.weightx = 0;
		regressionC.weighty = 0;
		regressionC.anchor = GridBagConstraints.WEST;
		regressionC.insets = new Insets(10, 10, 10, 10);

		// Discretize label switch
		JPanel discretizationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		discretizationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		discretizationPanel.add(discretizeSwitch);
		JLabel discretizeLabel = new JLabel("Turn into Classification");
		// Clicking the label text flips the switch; `setSelected` fires the switch's item
		// listener, so this takes the same path as clicking the switch itself.
		discretizeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				discretizeSwitch.setSelected(!discretizeSwitch.isSelected());
			}
		});
		discretizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		discretizationPanel.add(discretizeLabel);
		// Each settings row is laid out the same way: the control takes a `RELATIVE` cell and a
		// glue in the `REMAINDER` cell with `weightx` 1 takes all spare width, keeping the
		// controls flush left.
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionC.weightx = 0;
		regressionSettingsPanel.add(discretizationPanel, regressionC);

		// glue
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionC.weightx = 1;
		regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

		// Number of classes setting
		JLabel numberOfClassesLabel = new JLabel("   Number of Classes: ");
		// These controls start disabled; only the switch listener below enables them.
		numberOfClassesLabel.setEnabled(false);
		regressionC.weightx = 0;
		regressionC.gridwidth = 1;
		regressionSettingsPanel.add(numberOfClassesLabel, regressionC);
		numberOfClasses.setEnabled(false);
		regressionC.weightx = 0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionSettingsPanel.add(numberOfClasses, regressionC);

		// glue
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionC.weightx = 1;
		regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

		// Type of class building setting
		JLabel discretizationAlgorithmLabel = new JLabel("   Type of Class Building: ");
		discretizationAlgorithmLabel.setEnabled(false);
		regressionC.weightx = 0;
		regressionC.gridwidth = 1;
		regressionSettingsPanel.add(discretizationAlgorithmLabel, regressionC);
		discretizationAlgorithm.setEnabled(false);
		regressionC.weightx = 0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionSettingsPanel.add(discretizationAlgorithm, regressionC);

		// glue
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionC.weightx = 1;
		regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

		// Class of interest setting
		classOfInterestRegressionLabel = new JLabel("   Class of Highest Interest: ");
		classOfInterestRegressionLabel.setEnabled(false);
		regressionC.weightx = 0;
		regressionC.gridwidth = 1;
		regressionSettingsPanel.add(classOfInterestRegressionLabel, regressionC);
		// Starts empty; `updateDiscretizationChart` fills it with one range name per computed
		// class.
		classOfInterestRegression = new JComboBox<>();
		classOfInterestRegression.setEnabled(false);
		regressionC.weightx = 0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionSettingsPanel.add(classOfInterestRegression, regressionC);

		// glue
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionC.weightx = 1;
		regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

		// add vertical glue
		regressionC.weightx = 1;
		// The closing vertical glue has `weighty` 1, so it takes any extra height and keeps the
		// rows at the top.
		regressionC.weighty = 1;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionSettingsPanel.add(Box.createVerticalGlue(), regressionC);

		//Listeners
		discretizeSwitch.addItemListener(e -> {
			// Every dependent control mirrors the switch state before the discretization is
			// recomputed.
			numberOfClassesLabel.setEnabled(discretizeSwitch.isSelected());
			numberOfClasses.setEnabled(discretizeSwitch.isSelected());
			discretizationAlgorithmLabel.setEnabled(discretizeSwitch.isSelected());
			discretizationAlgorithm.setEnabled(discretizeSwitch.isSelected());
			// The spinner model was built from `int` values, so its value is an `Integer` and the
			// cast holds.
			int noOfClasses = (Integer) numberOfClasses.getValue();
			checkClassOfInterestEnablement(noOfClasses);

			// The switch state is logged as the string "true" or "false".
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_DISCRETIZE, discretizeSwitch.isSelected() + "");
			updateDiscretizationChart(discretizeSwitch.isSelected(), noOfClasses, (ModelWizardProcessModel.DiscretizationType) discretizationAlgorithm.getSelectedItem());
		});

		numberOfClasses.addChangeListener(e -> {
			int noOfClasses = (Integer) numberOfClasses.getValue();
			checkClassOfInterestEnablement(noOfClasses);

			UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_NUMBER_OF_BINS, numberOfClasses.getValue() + "");
			updateDiscretizationChart(discretizeSwitch.isSelected(), noOfClasses, (ModelWizardProcessModel.DiscretizationType) discretizationAlgorithm.getSelectedItem());
		});

		// Unlike the other two listeners, a change of algorithm is not logged to usage statistics.
		discretizationAlgorithm.addActionListener(e -> {
			int noOfClasses = (Integer) numberOfClasses.getValue();
			checkClassOfInterestEnablement(noOfClasses);

			updateDiscretizationChart(discretizeSwitch.isSelected(), noOfClasses, (ModelWizardProcessModel.DiscretizationType) discretizationAlgorithm.getSelectedItem());
		});

		add(regressionSettingsPanel);
	}

	private void checkClassOfInterestEnablement(int noOfClasses) {
		// The class of interest applies only to a two-class split with discretization on. For
		// example, switch on with 2 classes enables it, while switch on with 3 classes or switch
		// off disables it; `isDefiningPositiveClass` reads this enabled state.
		if (discretizeSwitch.isSelected() && noOfClasses == CLASSES_MIN) {
			classOfInterestRegressionLabel.setEnabled(true);
			classOfInterestRegression.setEnabled(true);
		} else {
			classOfInterestRegressionLabel.setEnabled(false);
			classOfInterestRegression.setEnabled(false);
		}
	}

	void updateProcessModel(ModelWizardProcessModel processModel, ExampleSet exampleSet, Attribute label) {
		// If the switch was on, this fires its listener, which runs `updateDiscretizationChart`
		// with `discretize` false. That clears old markers and range names before the new process
		// model is stored, and the false branch does not read `processModel`.
		discretizeSwitch.setSelected(false);
		this.processModel = processModel;
		if (regressionChart != null) {
			// Replaces the histogram data with the values of the given label from the given
			// example set.
			regressionChart.getXYPlot().setDataset(ChartTools.createHistogramDataset(exampleSet, label));
		}
	}

	/**
	 * Returns whether the target is valid.
	 *
	 * @return true if the target was valid. false if for example discretization fails.
	 */
	boolean isTargetValid() {
		return isTargetValid;
	}

	private void updateDiscretizationChart(boolean discretize, int numberOfClasses, ModelWizardProcessModel.DiscretizationType discretizationType) {
		// Markers, range names, the error text and the validity flag are all reset first, so every
		// call starts from a clean state whether or not it discretizes.
		regressionChart.getXYPlot().clearDomainMarkers();
		// The usage-statistics listener is detached while the combo is emptied and refilled, so
		// these programmatic selection changes are not logged. It is reattached at the end of
		// every path.
		classOfInterestRegression.removeItemListener(PrepareTargetStep.USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER);
		classOfInterestRegression.removeAllItems();
		errorLabel.setText("");
		isTargetValid = true;

		// Lets the wizard re-enable Next after an earlier failure, now that `isTargetValid` is
		// true again.
		modelWizardPanel.checkNextEnabled();

		if (discretize) {
			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			DiscretizationModel discretizationModel = null;
			try {
				// On an `OperatorException` the model stays null, so no markers or range names are
				// added and the combo stays empty.
				discretizationModel = DiscretizationTools.getDiscretizationModel(exampleSet, labelName, discretizationType, numberOfClasses);
			} catch (OperatorException e) {
				LogService.getRoot().log(Level.WARNING, "Error during discretization.", e);
				errorLabel.setForeground(ChartTools.WARNING_COLOR);
				errorLabel.setText(e.getMessage());
				isTargetValid = false;
				// Called again because the flag changed after the earlier check.
				modelWizardPanel.checkNextEnabled();
			}

			if (discretizationModel != null) {
				// mark borders
				Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();
				// The ranges are keyed by attribute name; only the entries for the label attribute
				// are used here.
				SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(labelName);

				for (Tupel<Double, String> currentRange : labelRanges) {
					String rangeName = currentRange.getSecond();
					// Items are added in the sorted order of the range set, so index 0 is the
					// first range; `getNegativeClass` depends on this order.
					classOfInterestRegression.addItem(rangeName);

					double value = currentRange.getFirst();
					// An infinite border, as on an open-ended range, cannot be placed on the
					// domain axis, so it gets no marker. Its range name is still added to the
					// combo.
					if (!Double.isInfinite(value)) {
						ValueMarker marker = new ValueMarker(value);
						marker.setPaint(ChartTools.HIGHLIGHT_COLOR);
						marker.setLabel(Tools.formatIntegerIfPossible(value));
						marker.setStroke(new BasicStroke(2.0f));
						marker.setLabelFont(ChartTools.CHART_FONT_BOLD);
						marker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
						marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
						// Offsets the border label down and slightly left so it sits next to the
						// marker line rather than at the top edge.
						marker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
						regressionChart.getXYPlot().addDomainMarker(marker, Layer.FOREGROUND);
					}
				}
			}
		}

		classOfInterestRegression.addItemListener(PrepareTargetStep.USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER);
	}

	/**
	 * Gets whether the label is discretized into classes.
	 */
	boolean isDiscretizeLabel() {
		return discretizeSwitch.isSelected();
	}

	/**
	 * Gets which method is used in discretization.
	 */
	ModelWizardProcessModel.DiscretizationType getDiscretizationType() {
		return (ModelWizardProcessModel.DiscretizationType) discretizationAlgorithm.getSelectedItem();
	}

	/**
	 * Gets the number of bins when a discretization is active.
	 */
	int getNumberOfDiscretizedClasses() {
		return (Integer) numberOfClasses.getValue();
	}

	/**
	 * Gets whether the label is discretized into classes of interest (positive class and negative class instead of multiple classes).
	 */
	boolean isDefiningPositiveClass() {
		// True only while discretization is on and the spinner shows exactly `CLASSES_MIN`
		// classes, because this follows the enabled state set in `checkClassOfInterestEnablement`.
		return classOfInterestRegression.isEnabled();
	}

	/**
	 * Gets which class is the positive class after discretization.
	 */
	String getPositiveClass() {
		// Null when the combo is empty, for example after a failed discretization.
		return (String) classOfInterestRegression.getSelectedItem();
	}

	/**
	 * Gets which class is the negative class after discretization.
	 */
	String getNegativeClass() {
		// Meaningful for the two-item case and returns the item that is not selected. For example,
		// with items A and B, selecting index 0 returns B and selecting index 1 returns A. With no
		// selection the index is -1, so item 0 is returned.
		int selectedIndex = classOfInterestRegression.getSelectedIndex();

		if (selectedIndex == 0) {
			return classOfInterestRegression.getItemAt(1);
		} else {
			return classOfInterestRegression.getItemAt(0);
		}
	}
}
