/*
 * Shows the example set from an outlier detection run as a white, auto-resizing data table in a
 * bordered scroll pane, and registers that example set for export. The export and the view share
 * one key built from the owner's key. The view title is built from the owner's key in the same
 * way. If the results hold no example set, the panel's error handling runs and the failure is
 * logged.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.viewer.DataViewerTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JTable;

/**
 * Handles outlier detection results.
 * An {@link com.solrevex.gui.viewer.DataViewerTable} object is added to the results panel.
 */
public class AnalyticsProcessResultHandlerOutliers extends AnalyticsProcessResultHandler {

    @Override
    protected void handleProcessResults(AnalyticsProcess owner, IOContainer results) {
        try {

            // A missing example set throws MissingIOObjectException here, before any component is
            // built.
            ExampleSet exampleSet = results.get(ExampleSet.class);

            DataViewerTable dataComponent = new DataViewerTable();
            dataComponent.setBackground(Color.WHITE);
            dataComponent.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

            // Only direct children of the table are recoloured; the same applies to the scroll
            // pane below.
            for (Component c : dataComponent.getComponents()) c.setBackground(Color.WHITE);

            dataComponent.setExampleSet(exampleSet);
            ExtendedJScrollPane dataPane = new ExtendedJScrollPane(dataComponent);
            dataPane.setBackground(Color.WHITE);

            for (Component c : dataPane.getComponents()) c.setBackground(Color.WHITE);

            dataPane.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

            // For an owner key of Outliers, the key is Outliers.Outlier Data and the title is
            // Outliers - Outlier Data.
            String key = owner.getKey() + "." + "Outlier Data";
            getWizardResultsPanel().addExportableResult(key, exampleSet);
            getWizardResultsPanel().addResultComponent(dataPane, owner.getKey() + " - " + "Outlier Data", key, owner);
        } catch (MissingIOObjectException e) {
            getWizardResultsPanel().handleProcessError(owner, e);
            LogService.getRoot().log(Level.SEVERE, "Expected result for auto model has not been delivered.", e);
        }
    }
}
