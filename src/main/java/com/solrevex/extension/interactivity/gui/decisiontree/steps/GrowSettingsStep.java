package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.components.StoppingCriteriaPanel;
import com.solrevex.extension.interactivity.gui.wizard.components.SwitchButton;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Almost GUI-only step to configure {@link GrowSettingsStepController}. Performs none of the
 * heavy computation. Contains GUI elements {@link WizardTools} and dynamically adapts to
 * the underlying {@link DecisionTreeConfiguration} state.
 *
 */
public class GrowSettingsStep extends JPanel implements InteractiveWizardFrontendStep {
	public static final String KEY = "grow_settings";

	private final GrowSettingsStepController controller;

	private int maxTreeDepth;

	private JFormattedTextField maxDepthField;
	private SwitchButton autoGrowButton;
	private StoppingCriteriaPanel growPanel;

	// components that are enabled or disabled together with automatic growing
	private final Collection<JComponent> componentsToDisable = new HashSet<>();

	/**
	 * Registers this view so the controller can push config values into it and read them back. The
	 * update and getter methods need initGUI to have run first, because the components are only
	 * built there.
	 */
	public GrowSettingsStep(GrowSettingsStepController controller) {
		this.controller = controller;
		controller.registerForFrontendStep(this);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public GrowSettingsStepController getController() {
		return controller;
	}

	@Override
	public void initGUI() {
		DecisionTreeConfiguration config = controller.getConfiguration();
		maxTreeDepth = config.getGrowAutomaticMaxDepth();

		// Must be built before initGUIInternally, which adds this panel to the layout and calls
		// growToggled on it.
		growPanel = new StoppingCriteriaPanel(config.isStoppingCriteriaAsPercentage(), config.getGrowAutomaticStopSizePercentage(), config.getMinWeightPercentage(), config.getGrowAutomaticStopSizeNumber(), config.getMinWeightNumber());

		initGUIInternally();
		// Needs autoGrowButton, which only exists after initGUIInternally.
		updateGrowEnabledStatus(config.isAutomaticGrowEnabled());
	}

	@Override
	public StepType getStepType() {
		return StepType.LAST_SETTING;
	}

	@Override
	public JPanel getMainPanel() {
		return this;
	}

	// gui events

	/**
	 * Update the internal GUI state from the underlying configuration
	 *
	 * @param growEnabled the new state
	 */
	void updateGrowEnabledStatus(boolean growEnabled) {
		autoGrowButton.setSelected(growEnabled);
	}

	/**
	 * Update the internal GUI state from the underlying configuration
	 *
	 * @param growMaxDepth                new max depth
	 * @param growAutomaticStopSizeNumber new stop size number
	 * @param minWeightNumber             new minimum weight number
	 */
	void updateGrowNumbers(int growMaxDepth, int growAutomaticStopSizeNumber, int minWeightNumber) {
		maxDepthField.setValue(growMaxDepth);
		growPanel.updateNumbers(growAutomaticStopSizeNumber, minWeightNumber);
	}

	/**
	 * @return whether growing is enabled at the moment
	 */
	boolean isGrowEnabled() {
		return autoGrowButton.isSelected();
	}

	/**
	 * The non-terminal values below hold the stop size and the terminal values hold the minimum
	 * weight. The controller depends on this mapping.
	 */
	boolean isStoppingCriteriaAsPercentage() {
		return growPanel.isPercentage();
	}

	/**
	 * @return grow automatic stop size percentage, as currently set in this step
	 */
	double getGrowAutomaticStopSizePercentage() {
		return growPanel.getNonTerminalPercentage();
	}

	/**
	 * @return minimum weight percentage, as currently set in this step
	 */
	double getMinWeightPercentage() {
		return growPanel.getTerminalPercentage();
	}

	/**
	 * @return grow automatic stop size number, as currently set in this step
	 */
	int getGrowAutomaticStopSizeNumber() {
		return growPanel.getNonTerminalNumber();
	}

	/**
	 * @return minimum weight number, as currently set in this step
	 */
	int getMinWeightNumber() {
		return growPanel.getTerminalNumber();
	}


	/**
	 * @return maximum tree depth, as currently set in this step
	 */
	int getMaxTreeDepth() {
		// Returns the field bound to the depth input, not the text field's value.
		return maxTreeDepth;
	}

	// gui creation

	private void initGUIInternally() {
		setBackground(Color.WHITE);
		// set up internal layout
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// The header spans the switch column and the label column.
		gbc.gridwidth = 2;
		gbc.insets = new Insets(5, 5, 5, 5);

		// add the heading
		var headerLabel = new JLabel(String.format("<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>", WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("step_header.label", getKey())));
		headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		add(headerLabel, gbc);
		gbc.gridy++;

		gbc.gridwidth = 1;
		// add switch button to turn tree growing into automatic mode
		gbc.insets = new Insets(20, 10, 20, 5);
		// Created after setBackground(Color.WHITE) so the switch gets the panel's background.
		autoGrowButton = new SwitchButton(getBackground());
		autoGrowButton.setSelected(controller.getConfiguration().isAutomaticGrowEnabled());
		// Reads the button state instead of the event, so the components are always enabled to
		// match the current selection.
		autoGrowButton.addItemListener(e -> growToggled(autoGrowButton.isSelected()));
		autoGrowButton.setToolTipText(WizardTools.createGUILabelForStep("auto_grow.tip", getKey()));
		add(autoGrowButton, gbc);

		// add info label for switch button
		gbc.gridx = 1;
		gbc.insets = new Insets(20, 5, 20, 5);
		final JLabel autoGrowLabel = new JLabel(WizardTools.createGUILabelForStep("auto_grow.label", getKey()));
		autoGrowLabel.setToolTipText(WizardTools.createGUILabelForStep("auto_grow.tip", getKey()));
		// Clicking the label goes through doClick, so it fires the same item listener as clicking
		// the switch.
		autoGrowLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// make label a clickable extension of switch button for usability
				autoGrowButton.doClick();
			}
		});
		add(autoGrowLabel, gbc);

		// stop size fields
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2; // make the panel span two columns
		gbc.insets = new Insets(5, 25, 5, 5);
		// layout is already handled inside the panel
		add(growPanel, gbc);

		// add the maximum tree depth input
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 100, 5, 5);
		JPanel maxDepthPanel = new JPanel();
		// The lambdas bind the input to maxTreeDepth. Its components go into componentsToDisable
		// so growToggled can switch them with the button.
		maxDepthField = WizardTools.createIntegerInput(maxDepthPanel, componentsToDisable, 0, null, () -> maxTreeDepth, newVal -> maxTreeDepth = newVal, "auto_grow.max_tree_depth", "");
		add(maxDepthPanel, gbc);

		// add some vertical space
		gbc.gridx = 0;
		gbc.gridy++;
		// This empty filler spans all three columns and takes all spare weight, which pushes the
		// content to the top left.
		gbc.gridwidth = 3;  // spans all columns
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(new JLabel(), gbc);

		// final layout adjustment
		growToggled(autoGrowButton.isSelected());
	}

	/**
	 * Deal with the turning on/off of automatic tree growing. Does not affect the underlying configuration yet.
	 *
	 * @param growEnabled whether growing should be enabled
	 */
	private void growToggled(boolean growEnabled) {
		// The inputs can only be edited while automatic growing is on.
		componentsToDisable.forEach(c -> c.setEnabled(growEnabled));
		growPanel.setEnabled(growEnabled);
	}

}
