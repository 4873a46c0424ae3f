/*
 * Builds a label followed by radio buttons for the given values, in order. All buttons share one
 * group, so at most one is selected. Button i stands for values[i] by index, and getSelection and
 * setSelection map between them that way. Each button's action listener logs the value's text
 * under the given usage statistic.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A label and a row of options in their order, one of them selected; each choice is logged under
 * the given usage statistic.
 */
public class OrderedDiscreteValueSelector extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Object[] values;
	private final JRadioButton[] buttons;

	public OrderedDiscreteValueSelector(String label, Color background, boolean vertical, UsageStatistics usageStatistic,
			Object selected, Object... values) {
		super(new FlowLayout(FlowLayout.LEFT));
		setBackground(background);
		this.values = values;
		JLabel titleLabel = new JLabel(label);
		titleLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		add(titleLabel);
		// A vertical selector stacks the options in a single column; otherwise they flow left to
		// right.
		JPanel options = new JPanel(vertical ? new java.awt.GridLayout(0, 1) : new FlowLayout(FlowLayout.LEFT));
		options.setBackground(background);
		ButtonGroup group = new ButtonGroup();
		buttons = new JRadioButton[values.length];
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			buttons[i] = new JRadioButton(String.valueOf(value));
			buttons[i].setBackground(background);
			// Action listeners fire on user clicks, not on setSelected, so setSelection logs
			// nothing.
			buttons[i].addActionListener(e -> UsageStatistics.logAutoModelAction(usageStatistic, String.valueOf(value)));
			group.add(buttons[i]);
			options.add(buttons[i]);
		}
		add(options);
		setSelection(selected);
	}

	public Object getSelection() {
		// Returns null when no button is selected, as when the constructor's selected value
		// matched none of the values.
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].isSelected()) {
				return values[i];
			}
		}
		return null;
	}

	public void setSelection(Object selection) {
		for (int i = 0; i < buttons.length; i++) {
			// Because the buttons share a group, only one ends up selected; when several values
			// are equal, the later one wins.
			buttons[i].setSelected(values[i].equals(selection));
		}
	}

	public void setAllEnabled(boolean enabled) {
		for (JRadioButton button : buttons) {
			button.setEnabled(enabled);
		}
	}
}
