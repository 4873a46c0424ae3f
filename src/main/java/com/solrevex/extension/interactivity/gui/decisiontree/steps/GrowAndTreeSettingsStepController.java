/*
 * Moves values between the decision-tree configuration and the combined grow and tree settings
 * step: entering forwards fills the step from the configuration, and leaving in either direction
 * writes the step's values back. registerForFrontendStep must run first, since both actions use
 * the step it stores.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.altair.ks_engine.models.KSTreeModelSettings;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;

/**
 * Controller of the grow and tree settings step: the automatic growing as in the grow settings step, and the tree
 * settings, read back from the step's copies into the configuration whenever the step is left.
 */
public class GrowAndTreeSettingsStepController extends GrowSettingsStepController {

	private GrowAndTreeSettingsStep step;

	@Override
	public void registerForFrontendStep(InteractiveWizardFrontendStep step) {
		// Throws ClassCastException unless the step is a GrowAndTreeSettingsStep.
		this.step = (GrowAndTreeSettingsStep) step;
	}

	@Override
	public void performStepEnterAction(StepDirection stepDirection) {
		DecisionTreeConfiguration config = getConfiguration();
		// Going backwards keeps what the step already shows. Only the grow flag, the max depth and
		// the count-based stop size and minimum weight are pushed; the percentage forms and tree
		// settings are not.
		if (stepDirection == StepDirection.FORWARDS) {
			step.updateGrowEnabledStatus(config.isAutomaticGrowEnabled());
			step.updateGrowNumbers(config.getGrowAutomaticMaxDepth(), config.getGrowAutomaticStopSizeNumber(),
					config.getMinWeightNumber());
		}
	}

	@Override
	public void performStepLeaveAction(StepDirection stepDirection) {
		// Runs in both directions, so values edited before going back are kept too.
		DecisionTreeConfiguration config = getConfiguration();
		config.setAutomaticGrowEnabled(step.isGrowEnabled());
		config.setStoppingCriteriaAsPercentage(step.isStoppingCriteriaAsPercentage());
		config.setGrowAutomaticStopSizePercentage(step.getGrowAutomaticStopSizePercentage());
		config.setGrowAutomaticStopSizeNumber(step.getGrowAutomaticStopSizeNumber());
		config.setMinWeightPercentage(step.getMinWeightPercentage());
		config.setMinWeightNumber(step.getMinWeightNumber());
		// With growing off, depth 1 is stored whatever the step shows, e.g. a step depth of 5
		// saves 1.
		config.setGrowAutomaticMaxDepth(step.isGrowEnabled() ? step.getMaxTreeDepth() : 1);
		// The tree settings are changed field by field on the object the configuration returns.
		KSTreeModelSettings settings = config.getTreeSettings();
		settings.setPValue(step.getPValue());
		settings.setMinCardinalityForContinuous(step.getMinCardinalityForContinuous());
		settings.setMaxBranches(step.getMaxBranches());
		settings.setBreakApart(step.isBreakApart());
		settings.setNominalMaxBins(step.getNominalMaxBins());
		settings.setNominalMissingValueHandling(step.getNominalMissingValueHandling());
		settings.setContinuousMaxIntervals(step.getContinuousMaxIntervals());
		settings.setContinuousMissingValueHandling(step.getContinuousMissingValueHandling());
		settings.setContinuousIntervalType(step.getContinuousIntervalType());
		settings.setOrdinalOrderedDisplay(step.getOrdinalOrderedDisplay());
		settings.setOrdinalMissingValueHandling(step.getOrdinalMissingValueHandling());
	}
}
