/*
 * Builds the Swing panel where the user picks the optimization target: which label class to aim
 * for (nominal labels only), the direction from Optimizer.Direction, and an optional specific
 * value to reach. initGUI lays out rows top to bottom, with different wording for classification
 * and regression. The value field is enabled only when SPECIFIC_VALUE is chosen. Its text is
 * committed into valueToReach on Enter or focus loss, and the getters expose the current choices
 * to the calling dialog.
 */
package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.PositiveClassHeuristic;
import com.solrevex.tools.Tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * GUI part of the optimization dialog for defining which class to optimize for or what value to reach.
 *
 */
class OptimizerDialogTargetsPanel extends JPanel {

	private static final long serialVersionUID = 3200457751411527008L;
	/**
	 * Starts at 42 and changes only inside parseSpecificValueField, so getValueToReach returns the
	 * last committed value, which can differ from uncommitted text still in the field.
	 */
	private double valueToReach = 42.0d;
	/**
	 * Created for both label types but filled only for nominal labels; for regression it stays
	 * empty.
	 */
	private JComboBox<String> classComboBox;
	private JComboBox<Optimizer.Direction> directionComboBox;

	OptimizerDialogTargetsPanel(ExampleSet trainingSet, String classOfInterest) {
		initGUI(trainingSet, classOfInterest);
	}

	/**
	 * A single GridBagConstraints object is reused for every component, so each add resets
	 * weightx, gridwidth, gridx and gridy; values left over from the previous add would otherwise
	 * leak into the next component.
	 */
	private void initGUI(ExampleSet trainingSet, String classOfInterest) {
		this.setLayout(new GridBagLayout());
		GridBagConstraints targetsC = new GridBagConstraints();
		targetsC.fill = GridBagConstraints.BOTH;
		targetsC.weightx = 0;
		targetsC.weighty = 0;
		targetsC.anchor = GridBagConstraints.WEST;
		targetsC.insets = new Insets(10, 10, 10, 10);

		// GUI elements to define optimization targets --------------------------------
		JLabel directionLabel;
		JLabel valueLabel;
		this.classComboBox = new JComboBox<>();
		// Row index for the next component, incremented after each row so that classification gets
		// one extra row for the class selector.
		int yCounter = 1;

		// different wording for classification and regression
		if (trainingSet.getAttributes().getLabel().isNominal()) {  // Classification
			// INTRO TEXT explaining purpose of these items
			JTextPane targetIntroText = new JTextPane();
			targetIntroText.setText("Let this optimization find input values to get the class you desire. Define the "
					+ "class of interest below and also if you want to maximize or minimize the confidence for "
					+ "this class. Alternatively, you could also try to get as close as possible to a specific "
					+ "confidence value.");
			targetIntroText.setEditable(false);
			targetIntroText.setBorder(null);
			// With no border and the panel's background, the read-only text pane looks like a
			// wrapped label.
			targetIntroText.setBackground(getBackground());
			targetsC.weightx = 1;
			targetsC.gridwidth = GridBagConstraints.REMAINDER;
			targetsC.gridy = yCounter;
			targetsC.gridx = 1;
			this.add(targetIntroText, targetsC);
			yCounter++;

			// CLASS TO OPTIMIZE FOR
			JLabel classLabel = new JLabel("Class to optimize for: ");
			targetsC.weightx = 0;
			targetsC.gridwidth = 1;
			targetsC.gridy = yCounter;
			targetsC.gridx = 1;
			this.add(classLabel, targetsC);
			// A sorted copy of the label mapping, so the combo lists classes alphabetically; for
			// example, mapping values [yes, no] appear as [no, yes].
			List<String> allClasses = new LinkedList<>(trainingSet.getAttributes().getLabel().getMapping().getValues());
			Collections.sort(allClasses);
			for (String className : allClasses) {
				classComboBox.addItem(className);
			}
			// The passed class wins only if it exists in the mapping; otherwise the heuristic's
			// index is used, and a negative index leaves the combo box's default selection of the
			// first added item.
			if (classOfInterest != null && allClasses.contains(classOfInterest)) {
				classComboBox.setSelectedItem(classOfInterest);
			} else {
				int positiveClassIndex = PositiveClassHeuristic.getPositiveClassIndex(allClasses);
				if (positiveClassIndex >= 0) {
					classComboBox.setSelectedIndex(positiveClassIndex);
				}
			}
			targetsC.weightx = 0;
			// RELATIVE makes the combo the next-to-last cell; the glue in column 3 takes REMAINDER
			// with weightx 1, so it absorbs extra width and the combo keeps its preferred size.
			targetsC.gridwidth = GridBagConstraints.RELATIVE;
			targetsC.gridy = yCounter;
			targetsC.gridx = 2;
			this.add(classComboBox, targetsC);
			targetsC.weightx = 1;
			targetsC.gridwidth = GridBagConstraints.REMAINDER;
			targetsC.gridy = yCounter;
			targetsC.gridx = 3;
			this.add(Box.createHorizontalGlue(), targetsC);
			yCounter++;

			// texts to use
			directionLabel = new JLabel("Direction for confidence: ");
			valueLabel = new JLabel("Specific confidence to reach (%): ");
		} else {  // Regression
			// INTRO TEXT explaining purpose of these items
			JTextPane introText = new JTextPane();
			introText.setText("Let this optimization find input values to the prediction you desire. Define below if "
					+ "you want to maximize or minimize the forecast of the model. Or specify a specific value you "
					+ "would like to reach.");
			introText.setEditable(false);
			introText.setBorder(null);
			introText.setBackground(getBackground());
			targetsC.weightx = 1;
			targetsC.gridwidth = GridBagConstraints.REMAINDER;
			targetsC.gridy = yCounter;
			targetsC.gridx = 1;
			this.add(introText, targetsC);
			yCounter++;

			// texts to use
			directionLabel = new JLabel("Direction for predictions: ");
			valueLabel = new JLabel("Specific prediction to reach: ");
		}

		targetsC.weightx = 0;
		targetsC.gridwidth = 1;
		targetsC.gridy = yCounter;
		targetsC.gridx = 1;
		this.add(directionLabel, targetsC);
		// Label and field start disabled; only the direction listener enables them, and only while
		// SPECIFIC_VALUE is selected.
		valueLabel.setEnabled(false);
		JTextField valueField = new JTextField();
		valueField.setText(Tools.formatIntegerIfPossible(valueToReach));
		valueField.setEnabled(false);
		directionComboBox = new JComboBox<>(Optimizer.Direction.values());
		JLabel finalValueLabel = valueLabel;
		// Runs on every selection change, toggles the value row, and logs each change as a usage
		// event.
		directionComboBox.addActionListener(e -> {
			Optimizer.Direction direction = (Optimizer.Direction) directionComboBox.getSelectedItem();
			if (Optimizer.Direction.SPECIFIC_VALUE.equals(direction)) {
				finalValueLabel.setEnabled(true);
				valueField.setEnabled(true);
			} else {
				finalValueLabel.setEnabled(false);
				valueField.setEnabled(false);
			}
			UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_TARGETS_COMBOBOX_CHANGED, "direction");
		});
		targetsC.weightx = 0;
		targetsC.gridwidth = GridBagConstraints.RELATIVE;
		targetsC.gridy = yCounter;
		targetsC.gridx = 2;
		this.add(directionComboBox, targetsC);
		targetsC.weightx = 1;
		targetsC.gridwidth = GridBagConstraints.REMAINDER;
		targetsC.gridy = yCounter;
		targetsC.gridx = 3;
		this.add(Box.createHorizontalGlue(), targetsC);
		yCounter++;

		// SPECIFIC VALUE TO REACH
		targetsC.weightx = 0;
		targetsC.gridwidth = 1;
		targetsC.gridy = yCounter;
		targetsC.gridx = 1;
		this.add(valueLabel, targetsC);
		// Pressing Enter and losing focus both commit the text. Whether the label is nominal is
		// re-read on each commit to choose clamping.
		valueField.addActionListener(e -> parseSpecificValueField(valueField, trainingSet.getAttributes().getLabel().isNominal()));
		valueField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				parseSpecificValueField(valueField, trainingSet.getAttributes().getLabel().isNominal());
			}
		});
		targetsC.weightx = 0;
		targetsC.gridwidth = GridBagConstraints.RELATIVE;
		targetsC.gridy = yCounter;
		targetsC.gridx = 2;
		this.add(valueField, targetsC);
		targetsC.weightx = 1;
		targetsC.gridwidth = GridBagConstraints.REMAINDER;
		targetsC.gridy = yCounter;
		targetsC.gridx = 3;
		this.add(Box.createHorizontalGlue(), targetsC);
		yCounter++;

		// fill rest of panel with glue
		targetsC.weightx = 1;
		targetsC.weighty = 1;
		targetsC.gridy = yCounter;
		targetsC.gridx = 1;
		targetsC.gridwidth = GridBagConstraints.REMAINDER;
		this.add(Box.createVerticalGlue(), targetsC);
	}

	/**
	 * Commits the field text into valueToReach. For classification the value is treated as a
	 * percentage and clamped: "150" becomes 100 and "-5" becomes 0, with the field text rewritten
	 * to match. Regression values are taken unchanged. Unparseable text such as "abc" restores the
	 * field to the previous valueToReach. The usage event is logged in every case.
	 */
	private void parseSpecificValueField(JTextField valueField, boolean classification) {
		try {
			double value = Double.parseDouble(valueField.getText());
			if (classification) {  // Classification
				if (value < 0) {
					valueField.setText("0");
					valueToReach = 0;
				} else if (value > 100) {
					valueField.setText("100");
					valueToReach = 100;
				} else {
					valueToReach = value;
				}
			} else {  // Regression
				valueToReach = value;
			}
		} catch (NumberFormatException nfe) {
			valueField.setText(Tools.formatIntegerIfPossible(valueToReach));
		}
		UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_TARGETS_SPECIFIC_VALUE_CHANGED);
	}

	/**
	 * Returns null for regression, because the combo box then has no items.
	 */
	String getClassToOptimizeFor() {
		return (String) this.classComboBox.getSelectedItem();
	}

	Optimizer.Direction getOptimizationDirection() {
		return (Optimizer.Direction) this.directionComboBox.getSelectedItem();
	}

	double getValueToReach() {
		return this.valueToReach;
	}

}
