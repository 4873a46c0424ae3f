/*
 * Builds the Swing panel where the optimizer's global bounds and constant inputs are set, and
 * gives the dialog read access to them. The top grid pairs each bound's checkbox with its text
 * field. The lower list shows the constants, which are held in two maps keyed by attribute name,
 * one for numerical values and one for nominal values. The add methods and the remove button keep
 * the maps and the list in step, both using the text "name = value". The getters read the widgets
 * when called.
 */
package com.solrevex.extension.modelsimulator.optimizer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.tools.I18N;


/**
 * The optimizer dialog's constraints step: the global bounds every numerical input keeps (around the training
 * average, within the training range, above or below a value) and the inputs held at a constant value.
 */
public class OptimizerDialogConstraintsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox aroundAverage = new JCheckBox(label("stay_around_average"));
	/**
	 * Defaults shown until the user types: 2 standard deviations, minimum 0 and maximum 100.
	 */
	private final JTextField standardDeviations = new JTextField("2", 5);
	private final JCheckBox globalMinimum = new JCheckBox(label("stay_above_global_minimum"));
	private final JCheckBox globalMaximum = new JCheckBox(label("stay_below_global_maximum"));
	private final JCheckBox minimumValue = new JCheckBox(label("stay_above_value"));
	private final JTextField minValue = new JTextField("0", 8);
	private final JCheckBox maximumValue = new JCheckBox(label("stay_below_value"));
	private final JTextField maxValue = new JTextField("100", 8);

	/**
	 * Insertion-ordered and keyed by attribute name.
	 */
	private final Map<String, Double> numericalConstants = new LinkedHashMap<>();
	private final Map<String, String> nominalConstants = new LinkedHashMap<>();
	/**
	 * One display line per added constant, in the form "name = value".
	 */
	private final DefaultListModel<String> constantsList = new DefaultListModel<>();

	public OptimizerDialogConstraintsPanel(OptimizerDialog owner, PreparationStatistics statistics) {
		super(new BorderLayout());
		JPanel globalPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 10, 5, 10);
		c.gridx = 0;
		c.gridy = 0;
		// The intro text spans both columns of the grid.
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		JTextPane intro = new JTextPane();
		intro.setText(label("constraints_intro"));
		intro.setEditable(false);
		// Takes the panel's background so the read-only text does not look like an input.
		intro.setBackground(getBackground());
		globalPanel.add(intro, c);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		// Parallel arrays: each checkbox's text field sits at the same index, and the entry is
		// null where the bound needs no value (the training minimum and maximum).
		JCheckBox[] boxes = { aroundAverage, globalMinimum, globalMaximum, minimumValue, maximumValue };
		JTextField[] fields = { standardDeviations, null, null, minValue, maxValue };
		for (int i = 0; i < boxes.length; i++) {
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			globalPanel.add(boxes[i], c);
			if (fields[i] != null) {
				JTextField field = fields[i];
				JCheckBox box = boxes[i];
				// Fields start disabled and follow their checkbox's selection from then on.
				field.setEnabled(false);
				box.addActionListener(e -> field.setEnabled(box.isSelected()));
				c.gridx = 1;
				c.weightx = 1;
				globalPanel.add(field, c);
			}
		}
		add(globalPanel, BorderLayout.NORTH);

		JList<String> constants = new JList<>(constantsList);
		JButton addButton = new JButton(label("add_constant"));
		// The dialog receives this panel and the preparation statistics.
		addButton.addActionListener(e -> new ConstantAttributeDialog(owner, this, statistics).setVisible(true));
		JButton removeButton = new JButton(label("remove_constant"));
		removeButton.addActionListener(e -> {
			String selected = constants.getSelectedValue();
			if (selected != null) {
				// Recovers the attribute name as the text before the first " = ", as the add
				// methods wrote it. It removes the name from both maps, since the list line does
				// not tell which map holds it.
				String name = selected.substring(0, selected.indexOf(" = "));
				numericalConstants.remove(name);
				nominalConstants.remove(name);
				constantsList.removeElement(selected);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(addButton);
		buttons.add(removeButton);
		JPanel constantsPanel = new JPanel(new BorderLayout());
		constantsPanel.add(new JScrollPane(constants), BorderLayout.CENTER);
		constantsPanel.add(buttons, BorderLayout.SOUTH);
		add(constantsPanel, BorderLayout.CENTER);
	}

	private static String label(String key) {
		return I18N.getGUILabel("model_explorer.optimizer." + key + ".label");
	}

	/**
	 * Blank or non-numeric text gives NaN instead of an exception; the value is parsed whether or
	 * not its checkbox is selected.
	 */
	private static double parse(JTextField field) {
		try {
			return Double.parseDouble(field.getText().trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public boolean isConstrainedAroundAverage() {
		return aroundAverage.isSelected();
	}

	public double getNumberOfStandardDeviationsAroundAverage() {
		return parse(standardDeviations);
	}

	public boolean isGlobalMinimum() {
		return globalMinimum.isSelected();
	}

	public boolean isGlobalMaximum() {
		return globalMaximum.isSelected();
	}

	public boolean isMinimumValue() {
		return minimumValue.isSelected();
	}

	public double getMinValue() {
		return parse(minValue);
	}

	public boolean isMaximumValue() {
		return maximumValue.isSelected();
	}

	public double getMaxValue() {
		return parse(maxValue);
	}

	public Map<String, Double> getNumericalConstantConstraints() {
		// Returns the live map rather than a copy, so later changes in the panel show in it.
		return numericalConstants;
	}

	public Map<String, String> getNominalConstantConstraints() {
		return nominalConstants;
	}

	public boolean isConstantSet(String attributeName) {
		return numericalConstants.containsKey(attributeName) || nominalConstants.containsKey(attributeName);
	}

	public void addNumericalConstant(String attributeName, double value) {
		numericalConstants.put(attributeName, value);
		// The double is shown through string concatenation, so a value of 3 appears as "x = 3.0".
		constantsList.addElement(attributeName + " = " + value);
	}

	public void addNominalConstant(String attributeName, String value) {
		nominalConstants.put(attributeName, value);
		constantsList.addElement(attributeName + " = " + value);
	}
}
