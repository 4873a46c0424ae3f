/*
 * Builds the switch panels for outlier detection once, in the constructor. The execution panel
 * stays empty apart from its title. The general panel holds data preparation and correlation
 * switches, and the model panel offers a distance-based detector and local outlier factors. The
 * date and text switches are created first because the correlation switch and both model switches
 * receive them, along with the owning step.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchPanel;
import com.solrevex.tools.I18N;

public class OutlierSwitchPanelGenerator implements ModelSwitchPanelGenerator {

	private SwitchPanel outliersExecutionPanel = new SwitchPanel(EXECUTION_TITLE);
	private SwitchPanel outlierGeneralPanel = new SwitchPanel();
	private SwitchPanel outlierPanel = new SwitchPanel(ModelSwitchPanelGenerator.MODELS_TITLE);

	OutlierSwitchPanelGenerator(ModelSelectionStep owner) {


		// Fixed width for the general panel, which sits to the right of the model panel in the
		// step's row.
		outlierGeneralPanel.setWidth(510);

		outlierGeneralPanel.addTitle(DATA_PREP_TITLE);
		outlierGeneralPanel.addSwitch(new NominalRemovalSwitch());

		DateHandlingSwitch dateHandlingSwitch = new DateHandlingSwitch();
		// Turning date or text handling on shows a note about added columns; turning either one
		// off clears the note, even if the other is still on.
		dateHandlingSwitch.addListener((switchComponent, selected) -> {
			if (selected) {
				outlierGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
			} else {
				outlierGeneralPanel.showInfoText(null);
			}
		});
		outlierGeneralPanel.addSwitch(dateHandlingSwitch);

		TextHandlingSwitch textHandlingSwitch = new TextHandlingSwitch();
		textHandlingSwitch.addListener((switchComponent, selected) -> {
			if (selected) {
				outlierGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
			} else {
				outlierGeneralPanel.showInfoText(null);
			}
		});
		outlierGeneralPanel.addSwitch(textHandlingSwitch);

		outlierGeneralPanel.addTitle(GENERAL_TITLE);
		SimpleModelSwitch outlierCorrelationSwitch = new SimpleModelSwitch(ModelType.CORRELATIONS, I18N.getGUILabel("model_explorer.classification_switch.correlation.label"), "outlier_correlations", Integer.MAX_VALUE, ModelSelectionStep.CORRELATIONS_MAX_ATTRIBUTES, dateHandlingSwitch, textHandlingSwitch, owner);
		outlierGeneralPanel.addSwitch(outlierCorrelationSwitch);

		outlierGeneralPanel.addVerticalFiller();

		// Gets Integer.MAX_VALUE in the positions where the LOF switch gets its example and
		// attribute limits, and carries one integer setting keyed percentage with the numbers 1,
		// 100 and 1.
		SettingsModelSwitch outlierDistancesPanel = new SettingsModelSwitch(ModelType.OUTLIERS_DISTANCE, I18N.getGUILabel("model_explorer.outlier_switch.distance.label"), "outlier_distance", Integer.MAX_VALUE, Integer.MAX_VALUE, dateHandlingSwitch, textHandlingSwitch, owner, false, new ModelSetting("percentage", I18N.getGUILabel("model_explorer.outlier_switch.percentage.label"), 1, 100, 1));
		outlierPanel.addSwitch(outlierDistancesPanel);

		// Receives LOF_MAX_EXAMPLES and LOF_MAX_ATTRIBUTES, 5000 and 100, from the step's
		// constants.
		SimpleModelSwitch outlierLOFSwitch = new SimpleModelSwitch(ModelType.OUTLIERS_LOF, I18N.getGUILabel("model_explorer.wizard_results.local_outlier_factors.label"), "outlier_lof", ModelSelectionStep.LOF_MAX_EXAMPLES, ModelSelectionStep.LOF_MAX_ATTRIBUTES, dateHandlingSwitch, textHandlingSwitch, owner);
		outlierPanel.addSwitch(outlierLOFSwitch);

		outlierPanel.addVerticalFiller();

	}

	@Override
	public SwitchPanel getExecutionPanel() {
		return outliersExecutionPanel;
	}


	@Override
	public SwitchPanel getGeneralPanel() {
		return outlierGeneralPanel;
	}

	@Override
	public SwitchPanel getModelPanel() {
		return outlierPanel;
	}
}
