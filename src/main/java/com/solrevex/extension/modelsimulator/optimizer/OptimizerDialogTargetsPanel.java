package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.PositiveClassHeuristic;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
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
 * The targets panel of the Optimizer dialog for defining the target of the optimization.
 * 
 */
class OptimizerDialogTargetsPanel extends JPanel {

	private static final long serialVersionUID = 3200457751411527008L;

	/**
	 * The numerical value to optimize towards (if {@link #getOptimizationDirection()} returns
	 * {@link Optimizer.Direction#SPECIFIC_VALUE}). The default value is 42.0 for
	 * optimizing towards particular regression predictions and classification confidences.
	 * 
	 * @see Optimizer.Direction#SPECIFIC_VALUE
	 */
	private double valueToReach = 42.0;

	/**
	 * The combo box for choosing the class to optimize for (will only contain values for classification).
	 */
	private JComboBox<String> classComboBox;
	/**
	 * The combo box for choosing between minimizing / maximizing the confidence / prediction of the selected
	 * class or trying to reach a specific confidence / prediction.
	 */
	private JComboBox<Optimizer.Direction> directionComboBox;

	/**
	 * The constructor to construct the targets panel. Extracts all information about the statistics object, label name
	 * and class of interests.
	 * 
	 * @param statistics
	 *            the statistics for the optimization
	 * @param labelName
	 *            the name of the label for the optimization
	 * @param classOfInterest
	 *            any class of interest; might be {@code null}
	 */
	OptimizerDialogTargetsPanel(PreparationStatistics statistics, String labelName, String classOfInterest) {
		initGUI(statistics, labelName, classOfInterest);
	}

	/**
	 * Creates the actual GUI components.
	 * 
	 * @param statistics
	 *            the statistics for the optimization
	 * @param labelName
	 *            the name of the label for the optimization
	 * @param classOfInterest
	 *            any class of interest; might be {@code null}
	 */
	private void initGUI(PreparationStatistics statistics, String labelName, String classOfInterest) {
		setLayout(new GridBagLayout());
		GridBagConstraints targetsC = new GridBagConstraints();
		targetsC.fill = GridBagConstraints.BOTH;
		targetsC.weightx = 0.0;
		targetsC.weighty = 0.0;
		targetsC.anchor = GridBagConstraints.WEST;
		targetsC.insets = new Insets(10, 10, 10, 10);

		boolean classification = false;
		JLabel directionLabel;
		JLabel valueLabel;
		// Created in both branches so getClassToOptimizeFor never dereferences null; for
		// regression the box stays empty and yields null.
		classComboBox = new JComboBox<>();

		int yCounter = 1;
		// A nominal label type means classification, where the confidence for a chosen class is
		// optimized; any other type is treated as regression on the prediction.
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(statistics.getKnownAttributes().get(labelName), Ontology.NOMINAL)) {
			// Classification
			classification = true;
			JTextPane targetIntroText = new JTextPane();
			targetIntroText.setText(I18N.getGUILabel("model_explorer.optimizer.target_intro.label"));
			targetIntroText.setEditable(false);
			targetIntroText.setBorder(null);
			targetIntroText.setBackground(getBackground());
			targetsC.weightx = 1.0;
			targetsC.gridwidth = GridBagConstraints.REMAINDER;
			targetsC.gridy = yCounter;
			targetsC.gridx = 1;
			add(targetIntroText, targetsC);

			// class to optimize for
			yCounter++;
			JLabel classLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.class_to_optimize.label") + " ");
			targetsC.weightx = 0.0;
			targetsC.gridwidth = 1;
			targetsC.gridy = yCounter;
			targetsC.gridx = 1;
			add(classLabel, targetsC);

			// Copying the value-count keys into a new list allows sorting without changing the
			// statistics' own map.
			List<String> allClasses = new LinkedList<>(statistics.getNominalValueCountHandler()
					.getValueCounts(labelName).keySet());
			// sort by natural order (smallest first, largest last)
			Collections.sort(allClasses);

			for (String className : allClasses) {
				classComboBox.addItem(className);
			}
			// A class of interest is used only if it is among the label's values. Otherwise the
			// heuristic picks one, and a negative index leaves the combo box on its automatic
			// selection of the first added class, or on none if there are no classes.
			if (classOfInterest != null && allClasses.contains(classOfInterest)) {
				classComboBox.setSelectedItem(classOfInterest);
			} else {
				int positiveClassIndex = PositiveClassHeuristic.getPositiveClassIndex(allClasses);
				if (positiveClassIndex >= 0) {
					classComboBox.setSelectedIndex(positiveClassIndex);
				}
			}

			targetsC.weightx = 0.0;
			targetsC.gridwidth = GridBagConstraints.RELATIVE;
			targetsC.gridy = yCounter;
			targetsC.gridx = 2;
			add(classComboBox, targetsC);
			targetsC.weightx = 1.0;
			targetsC.gridwidth = GridBagConstraints.REMAINDER;
			targetsC.gridy = yCounter;
			targetsC.gridx = 3;
			add(Box.createHorizontalGlue(), targetsC);

			// optimization direction
			yCounter++;
			directionLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.direction_confidence.label") + " ");
			valueLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.specific_confidence.label") + " ");
		} else {
			JTextPane introText = new JTextPane();
			introText.setText(I18N.getGUILabel("model_explorer.optimizer.target_intro_regression.label"));
			introText.setEditable(false);
			introText.setBorder(null);
			introText.setBackground(getBackground());
			targetsC.weightx = 1.0;
			targetsC.gridwidth = GridBagConstraints.REMAINDER;
			targetsC.gridy = yCounter;
			targetsC.gridx = 1;
			add(introText, targetsC);

			// optimization direction
			yCounter++;
			directionLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.direction_predictions.label") + " ");
			valueLabel = new JLabel(I18N.getGUILabel("model_explorer.optimizer.specific_predictions.label") + " ");
		}


		targetsC.weightx = 0.0;
		targetsC.gridwidth = 1;
		targetsC.gridy = yCounter;
		targetsC.gridx = 1;
		add(directionLabel, targetsC);
		// The direction listener is attached after the combo box is filled, so the initial
		// selection fires nothing; the value label and field stay disabled until the user picks
		// SPECIFIC_VALUE.
		valueLabel.setEnabled(false);

		JTextField valueField = new JTextField();
		valueField.setText(Tools.formatIntegerIfPossible(valueToReach));
		valueField.setEnabled(false);

		directionComboBox = new JComboBox<>(Optimizer.Direction.values());
		directionComboBox.addActionListener(e -> {
			Optimizer.Direction direction = (Optimizer.Direction) directionComboBox.getSelectedItem();
			if (Optimizer.Direction.SPECIFIC_VALUE.equals(direction)) {
				valueLabel.setEnabled(true);
				valueField.setEnabled(true);
			} else {
				valueLabel.setEnabled(false);
				valueField.setEnabled(false);
			}
			UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_TARGETS_COMBOBOX_CHANGED, "direction");
		});

		targetsC.weightx = 0.0;
		targetsC.gridwidth = GridBagConstraints.RELATIVE;
		targetsC.gridy = yCounter;
		targetsC.gridx = 2;
		add(directionComboBox, targetsC);
		targetsC.weightx = 1.0;
		targetsC.gridwidth = GridBagConstraints.REMAINDER;
		targetsC.gridy = yCounter;
		targetsC.gridx = 3;
		add(Box.createHorizontalGlue(), targetsC);

		yCounter++;
		targetsC.weightx = 0.0;
		targetsC.gridwidth = 1;
		targetsC.gridy = yCounter;
		targetsC.gridx = 1;
		add(valueLabel, targetsC);

		// classification is assigned in the branches above and so is not effectively final; the
		// lambda and the anonymous listener need this final copy.
		final boolean finalClassification = classification;
		valueField.addActionListener(e -> parseSpecificValueField(valueField, finalClassification));
		valueField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				parseSpecificValueField(valueField, finalClassification);
			}
		});

		targetsC.weightx = 0.0;
		targetsC.gridwidth = GridBagConstraints.RELATIVE;
		targetsC.gridy = yCounter;
		targetsC.gridx = 2;
		add(valueField, targetsC);
		targetsC.weightx = 1.0;
		targetsC.gridwidth = GridBagConstraints.REMAINDER;
		targetsC.gridy = yCounter;
		targetsC.gridx = 3;
		add(Box.createHorizontalGlue(), targetsC);

		yCounter++;
		targetsC.weightx = 1.0;
		targetsC.weighty = 1.0;
		targetsC.gridy = yCounter;
		targetsC.gridx = 1;
		targetsC.gridwidth = GridBagConstraints.REMAINDER;
		add(Box.createVerticalGlue(), targetsC);
	}

	/**
	 * Parses the text in the {@code valueField}. If {@code classification} is {@code true}, clamps the values between 0 and 100.
	 * If the parsing fails, restores the previous value. Can be called by an action or focus listener.
	 * 
	 * @param valueField
	 *            the text field to get the user input from
	 * @param classification
	 *            whether the input should be parsed as a classification confidence
	 */
	private void parseSpecificValueField(JTextField valueField, boolean classification) {
		try {
			double value = Double.parseDouble(valueField.getText());
			// Confidence targets are clamped to 0..100, e.g. 150 becomes 100 and -3 becomes 0;
			// regression targets are taken unclamped.
			if (classification) {
				if (value < 0) {
					valueField.setText("" + 0);
					valueToReach = 0;
				} else if (value > 100) {
					valueField.setText("" + 100);
					valueToReach = 100;
				} else {
					valueToReach = value;
				}
			} else {
				valueToReach = value;
			}
		} catch (NumberFormatException nfe) {
			// Unparseable text is replaced by the last accepted value, so valueToReach never takes
			// a value from a failed parse.
			valueField.setText(Tools.formatIntegerIfPossible(valueToReach));
		}
		// Logged on every call, including focus loss without a change and failed parses.
		UsageStatistics.logOptimizerAction(UsageStatistics.OPTIMIZER_DEFINE_TARGETS_SPECIFIC_VALUE_CHANGED);
	}

	/**
	 * The class the user wants to minimize or maximize the confidence for (the user does not have this option in
	 * regression cases).
	 * 
	 * @return the currently selected value of the class combo box, {@code null} if no class is selected
	 */
	String getClassToOptimizeFor() {
		return (String) classComboBox.getSelectedItem();
	}

	/**
	 * The targeted direction selected by the user. Cannot be {@code null} by design.
	 * 
	 * @return the currently active direction
	 */
	Optimizer.Direction getOptimizationDirection() {
		return (Optimizer.Direction) directionComboBox.getSelectedItem();
	}

	/**
	 * The value the user wants to reach.
	 * 
	 * @return the currently selected numeric value to optimize for
	 */
	double getValueToReach() {
		return valueToReach;
	}
}
