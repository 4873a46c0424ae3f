/*
 * Builds the clustering switch panels with the same structure as the classification generator. The
 * general panel holds the data-preparation toggles and a correlation switch, and the model panel
 * holds k-means and x-means switches. The constructor creates a single date handling switch and a
 * single text handling switch and passes those instances to every model switch. The
 * data-preparation toggles share the general panel's info area for their hints. The execution
 * panel receives only its title, and the getters return the fields built at construction.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchPanel;
import com.solrevex.tools.I18N;

/**
 * Generates the switches for clustering.
 *
 */
public class ClusteringSwitchPanelGenerator implements ModelSwitchPanelGenerator {

    private SwitchPanel clusteringExecutionPanel = new SwitchPanel(EXECUTION_TITLE);
    private SwitchPanel clusteringGeneralPanel = new SwitchPanel();
    private SwitchPanel clusteringPanel = new SwitchPanel(MODELS_TITLE);

    /**
     * Creates the switches
     *
     * @param owner the owning {@link ModelSelectionStep}
     */
    ClusteringSwitchPanelGenerator(ModelSelectionStep owner) {
        clusteringGeneralPanel.setWidth(510);

        clusteringGeneralPanel.addTitle(DATA_PREP_TITLE);
        clusteringGeneralPanel.addSwitch(new NominalRemovalSwitch());
        DateHandlingSwitch dateHandlingSwitch = new DateHandlingSwitch();
        dateHandlingSwitch.addListener((switchComponent, selected) -> {
            if (selected) {
                clusteringGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
            } else {
                clusteringGeneralPanel.showInfoText(null);
            }
        });
        clusteringGeneralPanel.addSwitch(dateHandlingSwitch);
        TextHandlingSwitch textHandlingSwitch = new TextHandlingSwitch();
        textHandlingSwitch.addListener((switchComponent, selected) -> {
            if (selected) {
                clusteringGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
            } else {
                clusteringGeneralPanel.showInfoText(null);
            }
        });
        clusteringGeneralPanel.addSwitch(textHandlingSwitch);
        // Clustering uses UnsupervisedFeatureSelectionSwitch in the third data-preparation slot,
        // yet it shows the same feature-engineering hint key as the classification generator.
        UnsupervisedFeatureSelectionSwitch featureSelectionSwitch = new UnsupervisedFeatureSelectionSwitch();
        // As with the other toggles, deselecting this one clears the shared info text, even if the
        // date or text toggle is still selected.
        featureSelectionSwitch.addListener((switchComponent, selected) -> {
            if (selected) {
                clusteringGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.feature_engineering.label"));
            } else {
                clusteringGeneralPanel.showInfoText(null);
            }
        });
        clusteringGeneralPanel.addSwitch(featureSelectionSwitch);

        clusteringGeneralPanel.addTitle(GENERAL_TITLE);
        // Correlations is the only general analysis switch for clustering. Its key
        // "clustering_correlations" differs from the classification generator's key, while the
        // label key is shared.
        SimpleModelSwitch clusteringCorrelationSwitch = new SimpleModelSwitch(ModelType.CORRELATIONS,
                I18N.getGUILabel("model_explorer.classification_switch.correlation.label"),
                "clustering_correlations", Integer.MAX_VALUE, 100, dateHandlingSwitch, textHandlingSwitch, owner);
        clusteringGeneralPanel.addSwitch(clusteringCorrelationSwitch);

        clusteringGeneralPanel.addVerticalFiller();

        // K-means passes false where the classification tree switches pass true. It has one
        // "segments" setting, given the ints 2, 50 and 2.
        SettingsModelSwitch clusteringKMeansPanel = new SettingsModelSwitch(ModelType.CLUSTERING_K_MEANS,
                I18N.getGUILabel("model_explorer.clustering_switch.k_means.label"),
                "clustering_kmeans", Integer.MAX_VALUE, Integer.MAX_VALUE, dateHandlingSwitch, textHandlingSwitch, owner,
                false, new ModelSetting("segments",
                I18N.getGUILabel("model_explorer.clustering_switch.number_clusters.label"),
                2, 50, 2));
        clusteringPanel.addSwitch(clusteringKMeansPanel);
        // XMeansModelSwitch takes only the shared data-preparation switches and the owner; no
        // model type, label or numbers are supplied here.
        XMeansModelSwitch clusteringXMeansPanel = new XMeansModelSwitch(dateHandlingSwitch, textHandlingSwitch, owner);
        clusteringPanel.addSwitch(clusteringXMeansPanel);

        clusteringPanel.addVerticalFiller();
    }

    @Override
    public SwitchPanel getExecutionPanel() {
        return clusteringExecutionPanel;
    }

    @Override
    public SwitchPanel getGeneralPanel() {
        return clusteringGeneralPanel;
    }

    @Override
    public SwitchPanel getModelPanel() {
        return clusteringPanel;
    }
}
