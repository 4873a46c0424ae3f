/*
 * Shows one row per label value: a label, then a text field prefilled with the value so the user
 * can rename it. An edit is stored in mapping, from original value to entered text, when the field
 * fires an action (Enter) or loses focus. Each store then asks the owning
 * PrepareTargetStepClassification to redraw its chart, and each new row takes its enabled state
 * from that owner's isNominalMappingEnabled.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Class containing the grid of text fields with the nominal values for the label or allowing the explicit renaming for values to prettify the naming.
 */
public class NominalValueMapping extends JPanel {

	private static final long serialVersionUID = -3381243567962136456L;

	/**
	 * One constraints object is shared by every row; GridBagLayout copies constraints on add, so
	 * changing weightx and gridwidth later does not affect components already added.
	 */
	private GridBagConstraints layoutC = new GridBagConstraints();
	private Map<String, String> mapping = new HashMap<>();

	private PrepareTargetStepClassification prepareTargetStepClassification;

	NominalValueMapping(PrepareTargetStepClassification prepareTargetStepClassification) {

		this.prepareTargetStepClassification = prepareTargetStepClassification;

		this.setLayout(new GridBagLayout());
		layoutC.fill = GridBagConstraints.BOTH;
		layoutC.weightx = 0;
		layoutC.weighty = 0;
		layoutC.anchor = GridBagConstraints.WEST;
		layoutC.insets = new Insets(10, 0, 10, 0);
	}

	void setComponentsEnabled(boolean enabled) {
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
	}

	/**
	 * Rebuilds the rows later on the event thread, so the list must not change after the call.
	 * Keys from earlier values stay in mapping until clearMapping runs. A duplicate value gets two
	 * rows but one map entry, and whichever field stores last wins.
	 */
	void updateValues(List<String> values) {

		SwingUtilities.invokeLater(() -> {

			removeAll();

			for (String value : values) {

				JLabel valueLabel = new JLabel("   " + value + ": ");
				layoutC.weightx = 0;
				// RELATIVE puts the label in the next-to-last cell and REMAINDER ends the row with
				// the field, which gives two columns; only the field (weightx 1) takes extra
				// width.
				layoutC.gridwidth = GridBagConstraints.RELATIVE;
				add(valueLabel, layoutC);
				valueLabel.setEnabled(prepareTargetStepClassification.isNominalMappingEnabled());

				JTextField mappingField = new JTextField(30);
				mappingField.setText(value);
				layoutC.weightx = 1;
				layoutC.gridwidth = GridBagConstraints.REMAINDER;
				add(mappingField, layoutC);
				mappingField.setEnabled(prepareTargetStepClassification.isNominalMappingEnabled());

				// Each value starts mapped to itself, so a field the user never touches keeps its
				// original name.
				mapping.put(value, value);

				mappingField.addActionListener(e -> {
					mapping.put(value, mappingField.getText());
					prepareTargetStepClassification.updateClassificationChart();
				});

				mappingField.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						super.focusLost(e);
						mapping.put(value, mappingField.getText());
						prepareTargetStepClassification.updateClassificationChart();
					}
				});

			}

			// removeAll and add do not lay the panel out again by themselves, so revalidate
			// triggers the new layout.
			revalidate();
		});

	}

	public Map<String, String> getMapping() {
		return mapping;
	}

	void clearMapping() {
		mapping.clear();
	}
}
