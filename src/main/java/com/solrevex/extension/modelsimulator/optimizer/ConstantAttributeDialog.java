/*
 * Shows a modal dialog where the user fixes one attribute of the training data to a constant
 * value. The attribute list holds only attributes that have no role and are not already constant,
 * sorted by name. Picking an attribute swaps the editor: a combo box of the observed values for
 * nominal attributes, or an empty text field otherwise. Ok passes the value to the constraints
 * panel and closes the dialog, while an unparsable number keeps the dialog open. The
 * constantEditor field is shared by the selection listener and the Ok listener.
 */
package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

class ConstantAttributeDialog extends JDialog {

	private static final long serialVersionUID = 4965637178458470537L;

	/**
	 * Rebuilt on each selection change, so it always belongs to the attribute currently selected
	 * in the combo box; Ok casts it by that attribute's type.
	 */
	private JComponent constantEditor;

	ConstantAttributeDialog(OptimizerDialog owner, OptimizerDialogConstraintsPanel optimizerDialogConstraints, PreparationStatistics trainingData) {
		super(owner, "Define Constant Attribute", true);
		initGUI(owner, optimizerDialogConstraints, trainingData);
	}

	private void initGUI(OptimizerDialog owner, OptimizerDialogConstraintsPanel optimizerDialogConstraints, PreparationStatistics trainingData) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setLayout(new BorderLayout());

		JPanel editorPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 10, 10, 10);

		JTextPane constraintsIntroText = new JTextPane();
		constraintsIntroText.setText("Select an attribute on the left and set the desired constant value for this attribute on the right.");
		constraintsIntroText.setEditable(false);
		constraintsIntroText.setBorder(null);
		constraintsIntroText.setBackground(this.getBackground());
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		editorPanel.add(constraintsIntroText, c);

		List<String> allAttributeNames = new LinkedList<String>();
		for (String name : trainingData.getKnownAttributes().keySet()) {
			// Skipping attributes that are already constant means the same attribute cannot be
			// offered twice across dialog openings.
			if (trainingData.getKnownRoles().get(name) == null && !optimizerDialogConstraints.isConstantSet(name)) {
				allAttributeNames.add(name);
			}
		}
		Collections.sort(allAttributeNames);

		JComboBox<String> attributeComboBox = new JComboBox<String>();
		for (String attributeName : allAttributeNames) {
			attributeComboBox.addItem(attributeName);
		}
		// If no attribute is left, the combo box is empty and this is null.
		String attributeName = attributeComboBox.getItemAt(0);
		constantEditor = createConstantEditor(attributeName, trainingData);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		editorPanel.add(attributeComboBox, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		editorPanel.add(constantEditor, c);

		attributeComboBox.addActionListener(e -> {
			String selectedValue = (String) attributeComboBox.getSelectedItem();
			editorPanel.remove(constantEditor);
			constantEditor = createConstantEditor(selectedValue, trainingData);
			// The shared constraints object still holds the combo box settings from setup, so
			// width and weight are set again; GridBagLayout copies the constraints on each add.
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			editorPanel.add(constantEditor, c);
			// Without revalidate the new editor would not be laid out until some later layout
			// pass.
			editorPanel.revalidate();
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		buttonPanel.add(cancelButton);
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(e -> {
			String selectedAttributeName = (String) attributeComboBox.getSelectedItem();
			// The type is checked again by name rather than by the editor's class, which only
			// works because the editor was built for this same attribute.
			if (isNominal(selectedAttributeName, trainingData)) {
				String constantValue = (String) ((JComboBox<String>) constantEditor).getSelectedItem();
				optimizerDialogConstraints.addNominalConstant(selectedAttributeName, constantValue);
				dispose();
			} else {
				JTextField currentEditor = (JTextField) constantEditor;
				try {
					// Surrounding spaces are accepted and exponent forms such as "1e3" parse to
					// 1000.0; an empty field throws and takes the warning branch.
					double constantValue = Double.parseDouble(currentEditor.getText());
					optimizerDialogConstraints.addNumericalConstant(selectedAttributeName, constantValue);
					dispose();
				} catch (NumberFormatException nfe) {
					// The dialog is not disposed here, so the user can correct the text and press
					// Ok again.
					currentEditor.setForeground(ChartTools.WARNING_COLOR);
				}
			}
		});
		buttonPanel.add(okButton);

		add(editorPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		this.setSize(new Dimension(400, 200));
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Nominal values come from the training statistics and are sorted. A numerical attribute gets an
	 * empty text field.
	 */
	private static boolean isNominal(String attributeName, PreparationStatistics trainingData) {
		// Any value type that the ontology treats as a kind of NOMINAL counts as nominal here.
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(trainingData.getKnownAttributes().get(attributeName), Ontology.NOMINAL);
	}

	private JComponent createConstantEditor(String attributeName, PreparationStatistics trainingData) {
		if (isNominal(attributeName, trainingData)) {
			JComboBox<String> constantValues = new JComboBox<String>();
			List<String> values = new LinkedList<String>();
			// The values are the keys of the value counts, so each observed value appears once;
			// the sort below orders them as plain strings, so "10" comes before "9".
			values.addAll(trainingData.getNominalValueCountHandler().getValueCounts(attributeName).keySet());
			Collections.sort(values);
			for (String value : values) {
				constantValues.addItem(value);
			}
			return constantValues;
		} else {
			// A numerical attribute gets no default text, so pressing Ok right away fails to
			// parse.
			return new JTextField();
		}
	}

}
