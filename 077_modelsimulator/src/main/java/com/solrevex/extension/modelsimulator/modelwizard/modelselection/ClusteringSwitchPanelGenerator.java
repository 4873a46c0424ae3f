/*
 * Builds the panels for a segmentation task: the general panel holds only the column correlation
 * switch, and the model panel holds a k-Means switch with a cluster-count setting followed by an
 * X-Means switch. Everything is added in the constructor, and the getters return the same two
 * panels each time.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

public class ClusteringSwitchPanelGenerator implements ModelSwitchPanelGenerator {

    private ModelSwitchPanel clusteringGeneralPanel = new ModelSwitchPanel(GENERAL_NAME);
    private ModelSwitchPanel clusteringPanel = new ModelSwitchPanel(MODELS_NAME);

    ClusteringSwitchPanelGenerator(ModelSelectionStep owner) {
        SimpleModelSwitch clusteringCorrelationSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CORRELATIONS,
                "Correlations between Columns", "clustering_correlations",  Integer.MAX_VALUE, ModelSelectionStep.CORRELATIONS_MAX_ATTRIBUTES, owner);
        clusteringGeneralPanel.addSwitch(clusteringCorrelationSwitch);
        clusteringGeneralPanel.addVerticalFiller();

        SettingsModelSwitch clusteringKMeansPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.CLUSTERING_K_MEANS, "k-Means Clustering", "clustering_kmeans", Integer.MAX_VALUE, Integer.MAX_VALUE, owner, false,
                new ModelSetting("segments", "Number of Clusters", 2, 50, 2));
        clusteringPanel.addSwitch(clusteringKMeansPanel);

        // XMeansModelSwitch receives only the owner, so its model type and any limits are set
        // inside that class rather than here.
        XMeansModelSwitch clusteringXMeansPanel = new XMeansModelSwitch(owner);
        clusteringPanel.addSwitch(clusteringXMeansPanel);
        clusteringPanel.addVerticalFiller();
    }

    @Override
    public ModelSwitchPanel getGeneralPanel() {
        return clusteringGeneralPanel;
    }

    @Override
    public ModelSwitchPanel getModelPanel() {
        return clusteringPanel;
    }
}
