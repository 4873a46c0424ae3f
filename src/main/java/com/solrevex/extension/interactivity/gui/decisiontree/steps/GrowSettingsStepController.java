/*
 * Connects the grow-settings panel to the shared DecisionTreeConfiguration. On forward entry it
 * pushes config values into the panel, and on leaving in either direction it writes the panel's
 * values back. withConfiguration and registerForFrontendStep must both run before any enter, leave
 * or reset call, because those methods dereference config and growSettingsStep without checks.
 * Usage statistics are logged on every entry and on every forward exit.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;

/**
 * A simple controller for this step as it performs no heavy computation and only some basic UI-related logic.
 */
public class GrowSettingsStepController implements InteractiveWizardStepController {

	public static final String KEY_AUTOMATIC_GROW = "automatic_grow";
	public static final String KEY_STOPPING_CRITERIA_AS_PERCENTAGE = "stopping_criteria_as_percentage";
	public static final String KEY_GROW_AUTOMATIC_STOP_SIZE_PERCENTAGE = "grow_automatic_stop_size_percentage";
	public static final String KEY_GROW_AUTOMATIC_STOP_SIZE_NUMBER = "grow_automatic_stop_size_number";
	public static final String KEY_MIN_WEIGHT_PERCENTAGE = "min_weight_percentage";
	public static final String KEY_MIN_WEIGHT_NUMBER = "min_weight_number";
	public static final String KEY_GROW_AUTOMATIC_MAX_DEPTH = "grow_automatic_max_depth";

	private DecisionTreeConfiguration config;
	private GrowSettingsStep growSettingsStep;
	private InteractiveWizardCallback wizardCallbacks;

	@Override
	public void withConfiguration(WizardConfiguration configuration) {
		// The cast throws ClassCastException if the wizard supplies any other WizardConfiguration
		// type.
		this.config = (DecisionTreeConfiguration) configuration;
	}

	@Override
	public DecisionTreeConfiguration getConfiguration() {
		return config;
	}

	@Override
	public void registerForFrontendStep(InteractiveWizardFrontendStep step) {
		// Called from the GrowSettingsStep constructor, so the step exists as soon as its panel is
		// built.
		this.growSettingsStep = (GrowSettingsStep) step;
	}

	@Override
	public void registerWizardCallbacks(InteractiveWizardCallback wizardCallbacks) {
		this.wizardCallbacks = wizardCallbacks;
	}

	@Override
	public boolean canLeave(StepDirection stepDirection) {
		// Leaving is never blocked in either direction; no values are validated here.
		return true;
	}

	@Override
	public void performStepEnterAction(StepDirection stepDirection) {
		// Only forward entry refreshes the panel, so coming back from a later step keeps the panel
		// exactly as the user left it.
		if (stepDirection == StepDirection.FORWARDS) {
			// update state of step on start
			growSettingsStep.updateGrowEnabledStatus(config.isAutomaticGrowEnabled());
			growSettingsStep.updateGrowNumbers(config.getGrowAutomaticMaxDepth(), config.getGrowAutomaticStopSizeNumber(), config.getMinWeightNumber());
		}
		UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_AUTO_GROW_SETTINGS_ENTERED,
				stepDirection.toString());

	}

	@Override
	public void performStepLeaveAction(StepDirection stepDirection) {
		// persist state of step on either direction
		config.setAutomaticGrowEnabled(growSettingsStep.isGrowEnabled());

		// On a forward exit with the switch off, only the flag and depth 1 are stored; panel edits
		// to the stopping criteria are dropped. Example: depth field 7, switch off, next: config
		// depth becomes 1 and IDT_AUTO_GROW is logged with 1.
		if (stepDirection == StepDirection.FORWARDS && !growSettingsStep.isGrowEnabled()) {
			// if growing is not enabled on finish, only a minimal grow is performed
			config.setGrowAutomaticMaxDepth(1);
		} else {
			// update the grow numbers
			config.setStoppingCriteriaAsPercentage(growSettingsStep.isStoppingCriteriaAsPercentage());
			// Percentage and absolute values are both saved, whichever mode the panel currently
			// shows.
			config.setGrowAutomaticStopSizePercentage(growSettingsStep.getGrowAutomaticStopSizePercentage());
			config.setGrowAutomaticStopSizeNumber(growSettingsStep.getGrowAutomaticStopSizeNumber());
			config.setMinWeightPercentage(growSettingsStep.getMinWeightPercentage());
			config.setMinWeightNumber(growSettingsStep.getMinWeightNumber());
			config.setGrowAutomaticMaxDepth(growSettingsStep.getMaxTreeDepth());
		}
		// Logged after the writes, so the reported depth is the value just persisted.
		if (stepDirection == StepDirection.FORWARDS) {
			UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_AUTO_GROW,
					String.valueOf(config.getGrowAutomaticMaxDepth()));
		}
	}

	@Override
	public void resetStep() {
		// reset state of all configurable variables
		config.setAutomaticGrowEnabled(false);
		// Defaults are growing off, depth 5, percentage mode with stop size 3 and minimum weight
		// 1, and both absolute numbers 0. The panel picks these up on its next forward entry.
		config.setGrowAutomaticMaxDepth(5);

		config.setStoppingCriteriaAsPercentage(true);
		config.setGrowAutomaticStopSizePercentage(3);
		config.setGrowAutomaticStopSizeNumber(0);
		config.setMinWeightPercentage(1);
		config.setMinWeightNumber(0);
	}

	@Override
	public void freeResources() {
		// do nothing
	}
}
