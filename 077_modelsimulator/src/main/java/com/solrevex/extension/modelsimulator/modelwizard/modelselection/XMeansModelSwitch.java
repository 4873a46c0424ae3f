/*
 * A clustering switch that adds minimum and maximum cluster-count spinners below the model's
 * on/off button. Change listeners on both spinners keep the minimum no larger than the maximum.
 * selectionChanged greys the spinners out while the model is off, and getParameters reports both
 * counts as text. initializeSelectionState restores the defaults of 2 and 20 after the base class
 * sets the switch from the data-size limits.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class XMeansModelSwitch extends SimpleModelSwitch {
    private static final long serialVersionUID = 4323572884051962859L;

    private JLabel xMeansClusteringMinNoClustersLabel;
    private JLabel xMeansClusteringMaxNoClustersLabel;
    private JSpinner xMeansClusteringMinNoClustersSpinner;
    private JSpinner xMeansClusteringMaxNoClustersSpinner;

    /**
     * Constructs a special model switch for x-means clustering that adds spinners for the minimum
     * and maximum number of clusters.
     * */
    XMeansModelSwitch(ModelSelectionStep owner) {
        // The switch starts off, and warns when turned on, for data with 50000 or more examples or
        // 2000 or more attributes.
        super(ModelWizardProcessModel.ModelType.CLUSTERING_X_MEANS, "x-Means Clustering", "clustering_xmeans", 50000, 2000, owner);
        initGUI();
    }

    private void initGUI() {
        this.xMeansClusteringMinNoClustersLabel = new JLabel("Minimal Number of Clusters: ");
        this.xMeansClusteringMaxNoClustersLabel = new JLabel("Maximal Number of Clusters: ");
        // Both spinners allow 2 to 100 in steps of 1. The minimum starts at 2 and the maximum at
        // 20.
        this.xMeansClusteringMinNoClustersSpinner = new JSpinner(new SpinnerNumberModel(2, 2, 100, 1));
        this.xMeansClusteringMaxNoClustersSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 100, 1));

        JPanel xMeansClusteringSettings = new JPanel(new FlowLayout(0));
        xMeansClusteringSettings.add(xMeansClusteringMinNoClustersLabel);
        xMeansClusteringSettings.add(xMeansClusteringMinNoClustersSpinner);
        xMeansClusteringSettings.add(Box.createHorizontalStrut(30));
        xMeansClusteringSettings.add(xMeansClusteringMaxNoClustersLabel);
        xMeansClusteringSettings.add(xMeansClusteringMaxNoClustersSpinner);
        // Raising the minimum above the maximum drags the maximum up. Moving the minimum to 25
        // while the maximum is 20 sets the maximum to 25; the maximum's own listener then sees
        // equal values and does nothing.
        this.xMeansClusteringMinNoClustersSpinner.addChangeListener(e -> {
            int min = (Integer)this.xMeansClusteringMinNoClustersSpinner.getValue();
            int max = (Integer)this.xMeansClusteringMaxNoClustersSpinner.getValue();
            if (min > max) {
                this.xMeansClusteringMaxNoClustersSpinner.setValue(min);
            }
        });
        // Lowering the maximum below the minimum pulls the minimum down to match, so user edits
        // cannot leave the pair crossed.
        this.xMeansClusteringMaxNoClustersSpinner.addChangeListener(e -> {
            int min = (Integer)this.xMeansClusteringMinNoClustersSpinner.getValue();
            int max = (Integer)this.xMeansClusteringMaxNoClustersSpinner.getValue();
            if (min > max) {
                this.xMeansClusteringMinNoClustersSpinner.setValue(max);
            }
        });
        addSettings(xMeansClusteringSettings);
    }

    @Override
    protected void selectionChanged(boolean selected) {
        // Labels are toggled together with their spinners, so the whole settings row greys out
        // while the model is switched off.
        this.xMeansClusteringMinNoClustersLabel.setEnabled(selected);
        this.xMeansClusteringMinNoClustersSpinner.setEnabled(selected);
        this.xMeansClusteringMaxNoClustersLabel.setEnabled(selected);
        this.xMeansClusteringMaxNoClustersSpinner.setEnabled(selected);
    }

    @Override
    public void initializeSelectionState() {
        // Setting the spinners back to 2 and 20 also fires their change listeners. Since 2 is
        // below 20, neither listener alters the other value.
        super.initializeSelectionState();
        this.xMeansClusteringMinNoClustersSpinner.setValue(2);
        this.xMeansClusteringMaxNoClustersSpinner.setValue(20);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        // Values are the spinners' Integer values as decimal text, e.g. "2" and "20". Unlike
        // SettingsModelSwitch, no "auto" entry is added.
        parameters.put("min segments", xMeansClusteringMinNoClustersSpinner.getValue() + "");
        parameters.put("max segments", xMeansClusteringMaxNoClustersSpinner.getValue() + "");
        return parameters;
    }
}
