package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Settings for {@link ModelType#CLUSTERING_X_MEANS}.
 *
 */
public class XMeansModelSwitch extends SimpleModelSwitch {

    /** unique serial version identifier */
    private static final long serialVersionUID = 4323572884051962859L;

    /** the label explaining the maximal number of clusters to search for */
    private JLabel xMeansClusteringMaxNoClustersLabel;

    /** the spinner for choosing the maximal number of clusters to search for */
    private JSpinner xMeansClusteringMaxNoClustersSpinner;

    /**
     * Creates a new switch.
     *
     * @param dateSwitch
     *            the switch dealing with date columns
     * @param textSwitch
     *            the switch dealing with nominal columns with text inside them
     * @param owner
     *            the step showing this switch
     */
    XMeansModelSwitch(SwitchComponent dateSwitch, TextHandlingSwitch textSwitch, ModelSelectionStep owner) {
        // Passes the date and text switches on to the shared model switch.
        super(ModelType.CLUSTERING_X_MEANS,
                I18N.getGUILabel("model_explorer.x_means_switch.clustering.label"),
                "clustering_xmeans",
                50000,
                2000,
                dateSwitch,
                textSwitch,
                owner);
        initGUI();
    }

    /**
     * Initializes the GUI.
     */
    private void initGUI() {
        xMeansClusteringMaxNoClustersLabel = new JLabel(I18N.getGUILabel("model_explorer.x_means_switch.maximal.label") + " ");
        // Defaults to 20 clusters, allows 2 to 100, and steps by 1. The reset value in
        // initializeSelectionState must stay within this range.
        xMeansClusteringMaxNoClustersSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 100, 1));
        JPanel xMeansClusteringSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
        xMeansClusteringSettings.setBackground(Color.WHITE);
        xMeansClusteringSettings.add(xMeansClusteringMaxNoClustersLabel);
        xMeansClusteringSettings.add(xMeansClusteringMaxNoClustersSpinner);
        addSettings(xMeansClusteringSettings);
    }

    @Override
    protected void selectionChanged(boolean selected) {
        // The base class handles its own state first. Then the cluster limit is enabled or
        // disabled along with the selection.
        super.selectionChanged(selected);
        xMeansClusteringMaxNoClustersLabel.setEnabled(selected);
        xMeansClusteringMaxNoClustersSpinner.setEnabled(selected);
    }

    @Override
    public void initializeSelectionState(ModelWizardProcessModel processModel) {
        // The base class initializes first. The cluster limit then returns to 20 regardless of the
        // previous value.
        super.initializeSelectionState(processModel);
        xMeansClusteringMaxNoClustersSpinner.setValue(20);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        // The spinner value is passed as text, for example "20", under the literal key "max
        // segments".
        parameters.put("max segments", ""+xMeansClusteringMaxNoClustersSpinner.getValue());
        return parameters;
    }

}
