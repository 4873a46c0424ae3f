/*
 * Lets the user choose whether node limits for auto-growing are given as percentages or as
 * absolute counts, and holds the values entered for non-terminal and terminal nodes. The
 * constructor stores the initial values, builds one sub-panel of inputs for each mode, then lays
 * both out under their radio buttons. Only the sub-panel of the chosen mode is shown. Each input
 * row is bound to a field by a getter and a setter lambda, and the input components are gathered
 * in one set that setEnabled switches together.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StoppingCriteriaPanel extends JPanel {

	private double nonTerminalPercentage;
	private double terminalPercentage;
	private int nonTerminalNumber;
	private int terminalNumber;
	/**
	 * Written by updateTypeSelection whenever the percentage radio button changes, so it follows
	 * the current choice and not only the constructor argument.
	 */
	private boolean isPercentage;

	private final JPanel percentagePanel;
	private final JPanel numberPanel;
	/**
	 * Kept, unlike the percentage inputs, so that updateNumbers can push new values into them;
	 * both are assigned in createNumberPanel before the constructor returns.
	 */
	private JFormattedTextField nonTerminalNumberField;
	private JFormattedTextField terminalNumberField;

	/**
	 * Handed to the WizardTools input builders, and given the header and both radio buttons in
	 * initGUI; being a set, a component added twice is switched once.
	 */
	private final Collection<JComponent> componentsToDisable = new HashSet<>();

	public StoppingCriteriaPanel(boolean isPercentage, double nonTerminalPercentage, double terminalPercentage,
								 int nonTerminalNumber, int terminalNumber) {
		// The fields are set before the sub-panels are built, so the getter lambdas given to the
		// inputs already see the caller's values.
		this.isPercentage = isPercentage;
		this.nonTerminalPercentage = nonTerminalPercentage;
		this.terminalPercentage = terminalPercentage;
		this.nonTerminalNumber = nonTerminalNumber;
		this.terminalNumber = terminalNumber;
		// Both sub-panels must exist before initGUI, which adds them and toggles their visibility
		// through updateTypeSelection.
		percentagePanel = createPercentPanel();
		numberPanel = createNumberPanel();
		initGUI();
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// only the registered input components are enabled/disabled, not the panel itself
		componentsToDisable.forEach(c -> c.setEnabled(enabled));
	}

	public boolean isPercentage() {
		return isPercentage;
	}

	public double getNonTerminalPercentage() {
		return nonTerminalPercentage;
	}

	public double getTerminalPercentage() {
		return terminalPercentage;
	}

	public int getNonTerminalNumber() {
		return nonTerminalNumber;
	}

	public int getTerminalNumber() {
		return terminalNumber;
	}

	/**
	 * This method can be used to update the values in the input fields as a result of some changes made outside of this
	 * class' scope that might affect them.
	 *
	 * @param nonTerminalNumber the new non-terminal number to be displayed
	 * @param terminalNumber    the new terminal number to be displayed
	 */
	public void updateNumbers(final int nonTerminalNumber, final int terminalNumber) {
		// Only the displayed values change here; the int fields read by getNonTerminalNumber and
		// getTerminalNumber are not assigned by this method.
		nonTerminalNumberField.setValue(nonTerminalNumber);
		terminalNumberField.setValue(terminalNumber);
	}

	private JPanel createPercentPanel() {

		// create the panel
		JPanel percentPanel = new JPanel(new GridBagLayout());
		percentPanel.setOpaque(false);

		// layout constraints for the rows
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0d;
		// weightx 1.0 with horizontal fill stretches each row to the sub-panel's width, and
		// raising gridy after the first row stacks the two rows.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);

		JPanel rowNonTerminal = new JPanel();
		// Each row goes into its own panel, with 0.0 and 100.0 as bounds and "%" as unit text.
		WizardTools.createDoubleInput(rowNonTerminal, componentsToDisable, 0.0d, 100.0d, () -> nonTerminalPercentage,
				newVal -> nonTerminalPercentage = newVal,
				"auto_grow.stopping_criteria.non_terminal_nodes", "%");
		percentPanel.add(rowNonTerminal, gbc);
		gbc.gridy++;

		JPanel rowTerminal = new JPanel();
		WizardTools.createDoubleInput(rowTerminal, componentsToDisable, 0.0d, 100.0d, () -> terminalPercentage,
				newVal -> terminalPercentage = newVal,
				"auto_grow.stopping_criteria.terminal_nodes", "%");
		percentPanel.add(rowTerminal, gbc);

		return percentPanel;
	}


	private JPanel createNumberPanel() {
		JPanel numPanel = new JPanel(new GridBagLayout());
		numPanel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0d;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);

		JPanel rowNonTerminal = new JPanel();
		// The returned field is stored for updateNumbers; 0 is the lower bound and the upper bound
		// is passed as null.
		nonTerminalNumberField = WizardTools.createIntegerInput(rowNonTerminal, componentsToDisable, 0, null,
				() -> nonTerminalNumber, (newVal -> nonTerminalNumber = newVal),
				"auto_grow.stopping_criteria.non_terminal_nodes", " ");
		numPanel.add(rowNonTerminal, gbc);
		gbc.gridy++;

		JPanel rowTerminal = new JPanel();
		terminalNumberField = WizardTools.createIntegerInput(rowTerminal, componentsToDisable, 0, null,
				() -> terminalNumber, (newVal -> terminalNumber = newVal),
				"auto_grow.stopping_criteria.terminal_nodes", " ");
		numPanel.add(rowTerminal, gbc);

		return numPanel;
	}


	private void initGUI() {
		setOpaque(false);
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0d;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);

		// add the headline
		JLabel headerLabel = new JLabel(WizardTools.createGUILabel("auto_grow.stopping_criteria.header.label"));
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
		componentsToDisable.add(headerLabel);
		add(headerLabel, gbc);
		gbc.gridy++;

		// add the percentage button
		ButtonGroup typeGroup = new ButtonGroup();
		JRadioButton typePercentage = new JRadioButton(WizardTools.createGUILabel("auto_grow" +
				".stopping_criteria.percentage.type.label"), isPercentage);
		typePercentage.setToolTipText(WizardTools.createGUILabel("auto_grow" +
				".stopping_criteria.percentage.type.tip"));
		// Only this button has a listener: in the shared ButtonGroup, choosing the count button
		// deselects this one, which fires an item event here too, and isSelected() tells the two
		// cases apart.
		typePercentage.addItemListener(evt -> updateTypeSelection(typePercentage.isSelected()));
		typePercentage.setOpaque(false);
		typeGroup.add(typePercentage);
		componentsToDisable.add(typePercentage);
		add(typePercentage, gbc);
		gbc.gridy++;

		// add the percentage panel
		gbc.insets = new Insets(5, 25, 5, 5);
		add(percentagePanel, gbc);
		gbc.gridy++;

		// add the number button
		gbc.insets = new Insets(5, 5, 5, 5);
		JRadioButton typeNumber = new JRadioButton(WizardTools.createGUILabel("auto_grow.stopping_criteria" +
				".number.type.label"), !isPercentage);
		typeNumber.setToolTipText(WizardTools.createGUILabel("auto_grow.stopping_criteria" +
				".number.type.tip"));
		typeNumber.setOpaque(false);
		typeGroup.add(typeNumber);
		componentsToDisable.add(typeNumber);
		add(typeNumber, gbc);
		gbc.gridy++;

		// add the number panel
		gbc.insets = new Insets(5, 25, 5, 5);
		add(numberPanel, gbc);

		// show only the panel matching the selected type
		updateTypeSelection(isPercentage);
	}

	private void updateTypeSelection(boolean isPercentage) {
		this.isPercentage = isPercentage;
		percentagePanel.setVisible(isPercentage);
		numberPanel.setVisible(!isPercentage);
		// Hiding or showing a sub-panel changes the preferred size, so the layout is redone and
		// the panel repainted.
		revalidate();
		repaint();
	}

}
