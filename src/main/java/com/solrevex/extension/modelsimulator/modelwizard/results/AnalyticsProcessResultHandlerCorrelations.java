/*
 * Shows a numerical matrix from a run's results as a table in the wizard results panel, using the
 * matrix renderer registered as Table View. The rendered component is restyled with a white
 * background and a 16-pixel margin, and it is added under the fixed key and title Correlations. A
 * missing matrix is passed to the panel's error handling and logged.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.renderer.math.NumericalMatrixTableRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Handles correlation matrix results. The matrix is added to the results panel as a table.
 */
public class AnalyticsProcessResultHandlerCorrelations extends AnalyticsProcessResultHandler {

    @Override
    protected void handleProcessResults(AnalyticsProcess owner, IOContainer results) {
        try {
            NumericalMatrix correlationMatrix = results.get(NumericalMatrix.class);
            // The cast requires the renderer registered under Table View to be a
            // NumericalMatrixTableRenderer; otherwise it throws ClassCastException.
            NumericalMatrixTableRenderer correlationMatrixRenderer = (NumericalMatrixTableRenderer) RendererService
                    .createRenderer(correlationMatrix, "Table View");
            JComponent correlationComponent = (JComponent) correlationMatrixRenderer
                    .getVisualizationComponent(correlationMatrix, results);
            ((JScrollPane) correlationComponent.getComponent(0)).setBorder(null);
            correlationComponent.setBackground(Color.WHITE);
            correlationComponent.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            // Key and title carry no owner-key prefix, unlike the cluster and outlier handlers, so
            // every run handled here uses the same key.
            getWizardResultsPanel().addResultComponent(correlationComponent, "Correlations",
                    "Correlations", owner);
        } catch (MissingIOObjectException e) {
            getWizardResultsPanel().handleProcessError(owner, e);
            LogService.getRoot().log(Level.SEVERE, "Expected result for auto model has not been delivered.", e);
        }
    }
}
