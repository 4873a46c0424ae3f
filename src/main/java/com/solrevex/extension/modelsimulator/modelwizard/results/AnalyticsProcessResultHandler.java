package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.operator.IOContainer;

/**
 * This abstract class is used to handle the result of an analytics process. To do so, use {@link #getWizardResultsPanel()}.
 * The content of this results panel can be modified using methods provided in {@link WizardResultsPanel}.
 * Additional handling of the error processing can be modified using the same methods.
 */
public abstract class AnalyticsProcessResultHandler {

    private WizardResultsPanel wizardResultsPanel;

    /**
     * Returns the panel of the results being handled.
     *
     * @return wizard results panel used by this handler
     */
    protected WizardResultsPanel getWizardResultsPanel() {
        // Subclasses add their tabs and report missing results only through this panel.
        return wizardResultsPanel;
    }

    /**
     * Processes the results of an analytics process.
     * Use the wizard results panel provided in this class in order to display any renderers suitable for the given results.
     *
     * @param owner   the analytics process that produced the results
     * @param results results from process execution
     */
    /**
     * Shows the results of the owner's run in the given panel.
     */
    public void handleProcessResults(AnalyticsProcess owner, IOContainer results, WizardResultsPanel wizardResultsPanel) {
        this.wizardResultsPanel = wizardResultsPanel;
        handleProcessResults(owner, results);
    }

    protected abstract void handleProcessResults(AnalyticsProcess owner, IOContainer results);

}
