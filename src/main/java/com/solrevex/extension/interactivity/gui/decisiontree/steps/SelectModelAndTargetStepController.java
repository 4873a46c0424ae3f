/*
 * Controls the wizard step where the tree type and the target column are chosen, validating the
 * target before the wizard moves on. Forward entry defaults the tree type to a decision tree,
 * gives the step a supplier for the configuration's data table, and restores the previous type and
 * target. A forward leave throws StepLeaveException for targets of an advanced type, targets with
 * no cardinality entry, and numeric or time-like targets with 10 or more distinct values. A leave
 * that passes stores the target, the tree type and a display name built from the data origin; a
 * backward leave also hides the data.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.altair.ks_engine.dto.ColumnCardinality;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.decisiontree.TreeType;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.StepLeaveException;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.belt.BeltTools;

import java.util.Locale;
import java.util.function.Supplier;

public class SelectModelAndTargetStepController implements InteractiveWizardStepController {

    public static final String KEY_TREE_TYPE = "tree_type";

    private DecisionTreeConfiguration config;

    private SelectModelAndTargetStep selectModelAndTargetStep;

    private InteractiveWizardCallback wizardCallbacks;

    @Override
    public void withConfiguration(WizardConfiguration configuration) {
        this.config = (DecisionTreeConfiguration) configuration;
    }

    @Override
    public DecisionTreeConfiguration getConfiguration() {
        return config;
    }

    @Override
    public void registerForFrontendStep(InteractiveWizardFrontendStep step) {
        this.selectModelAndTargetStep = (SelectModelAndTargetStep) step;
    }

    @Override
    public void registerWizardCallbacks(InteractiveWizardCallback wizardCallbacks) {
        this.wizardCallbacks = wizardCallbacks;
    }

    @Override
    public boolean canLeave(StepDirection stepDirection) {
        // Non-forward moves are always allowed; a forward move needs a target and the
        // DECISION_TREE type, so a strategy tree selection blocks it.
        return stepDirection != StepDirection.FORWARDS || (selectModelAndTargetStep.getCurrentTarget() != null &&
                selectModelAndTargetStep.getTreeType() == TreeType.DECISION_TREE);
    }

    @Override
    public void performStepEnterAction(StepDirection stepDirection) {
        if (stepDirection == StepDirection.FORWARDS) {
            if (config.getTreeType() == null) {
                config.setTreeType(TreeType.DECISION_TREE);
            }
            // The supplier reads the table lazily; the step switches to the selection view only if
            // it returns a non-null table.
            selectModelAndTargetStep.dataLoaded(() -> config.getDataTable());
            selectModelAndTargetStep.stepEnter(config.getTreeType(), config.getTargetColumn());
        }
        // Shown on every entry, including backward returns.
        selectModelAndTargetStep.showTargetSelectionHint();
        UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_SELECT_MODEL_ENTERED, stepDirection.toString());
    }

    @Override
    public void performStepLeaveAction(StepDirection stepDirection) throws StepLeaveException {
        // Read before the direction check, because it is stored for every direction below.
        final String targetColumn = selectModelAndTargetStep.getCurrentTarget();
        if (stepDirection == StepDirection.FORWARDS) {
            // checking data types
            if (targetColumn != null) {
                // Looks up the column by name in the configuration's data table to check its type.
                ColumnType<?> type = config.getDataTable().column(targetColumn).type();

                if (BeltTools.isAdvanced(type)) {
                    UsageStatisticsInteractivity.logInteractiveAnalysisError(UsageStatisticsInteractivity.IDT_ERROR_TARGET_ADVANCED_COLUMN, type.id().toString());
                    throw new StepLeaveException("target_not_supported_col_type",
                            selectModelAndTargetStep.getKey(), targetColumn);
                }
            }
            // Takes the first cardinality entry with the same name; if there is none, the leave
            // fails with target_not_found.
            ColumnCardinality targetCardinality = config.getCardinalityForColumns()
                    .stream()
                    .filter(card -> card.getColumnName().equals(targetColumn))
                    .findFirst()
                    .orElseThrow(() -> new StepLeaveException("target_not_found",
                            selectModelAndTargetStep.getKey(), targetColumn));

            // Real, integer, date-time and time targets count as numeric; a cardinality of 9 is
            // accepted, while 10 or more is rejected.
            if (targetCardinality.getColumnType() == Column.TypeId.REAL ||
                    targetCardinality.getColumnType() == Column.TypeId.INTEGER_53_BIT ||
                    targetCardinality.getColumnType() == Column.TypeId.DATE_TIME ||
                    targetCardinality.getColumnType() == Column.TypeId.TIME) {
                // numeric targets with many distinct values are not supported
                boolean continuous = targetCardinality.getCardinality() >= 10;
                if (continuous) {
                    UsageStatisticsInteractivity.logInteractiveAnalysisError(UsageStatisticsInteractivity.IDT_ERROR_TARGET_REAL_COLUMN);
                    throw new StepLeaveException("target_not_supported_col_type_real", selectModelAndTargetStep.getKey(), targetColumn);
                }
                // Both branches set false, so every accepted target is stored as non-continuous.
                config.setTargetContinuous(false);
            } else {
                config.setTargetContinuous(false);
            }
        } else if (stepDirection == StepDirection.BACKWARDS) {
            // Switches the step back to its loading view.
            selectModelAndTargetStep.hideData();
        }

        // Reached only when no exception was thrown above; on a backward leave the stored target
        // may be null.
        config.setTargetColumn(targetColumn);
        TreeType treeType = selectModelAndTargetStep.getTreeType();
        config.setTreeType(treeType);
        String dataName;
        try {
            // The data name is the name of the data origin's repository location; a malformed
            // location gives an empty name, and the label is still built.
            RepositoryLocation repoLoc = new RepositoryLocationBuilder().buildFromAbsoluteLocation(config.getDataOrigin());
            dataName = repoLoc.getName();
        } catch (MalformedRepositoryLocationException e) {
            dataName = "";
        }
        // The label key depends on the tree type, e.g. DECISION_TREE gives
        // "name.decision_tree.title".
        config.setName(WizardTools.createGUILabel("name." + treeType.name().toLowerCase(Locale.ENGLISH) + ".title", dataName));
    }

    @Override
    public void resetStep() {
        // Clearing the type makes the next forward entry default it to DECISION_TREE.
        config.setTargetColumn(null);
        config.setTreeType(null);
        selectModelAndTargetStep.hideData();
    }

    @Override
    public void freeResources() {
        // Delegates to the step, which drops its data viewer.
        selectModelAndTargetStep.freeResources();
    }

    /**
     * Callback method to be invoked by the frontend step, if the selection of target or type changed.
     */
    void selectionUpdated() {
        // Called after every target or tree type change in the step.
        wizardCallbacks.updateStepperButtons();
    }

    void showUserMessage(InteractiveWizardPanel.MessageType messageType, Supplier<String> message) {
        // Passes the message straight to the wizard; a null type and message clear it.
        wizardCallbacks.showMessage(messageType, message);
    }
}
