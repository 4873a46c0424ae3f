/*
 * Turns a clustering run's results into seven result views in the wizard results panel: summary,
 * heat map, cluster tree with zoom buttons, centroid chart, centroid table, scatter plot and a
 * scrollable table of the clustered data. It reads a cluster visualiser object, a model and an
 * example set from the result container. Five views come from renderers of the visualiser chosen
 * by name, and the tree comes from the first renderer registered for the model. Each view is keyed
 * by the owner's key, a dot and the view name, and titled with the owner's key, a dash and the
 * view name. A missing result object is passed to the panel's error handling and logged.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerIOObject;
import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.graphs.actions.ZoomInAction;
import com.solrevex.gui.graphs.actions.ZoomOutAction;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.IconSize;
import com.solrevex.gui.viewer.DataViewerTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.operator.Model;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Handles results from clustering analytics processes. Different renderers for the provided results are added.
 */
public class AnalyticsProcessResultHandlerClusters extends AnalyticsProcessResultHandler {

    @Override
    protected void handleProcessResults(AnalyticsProcess owner, IOContainer results) {
        try {
            // The visualiser and the model are both fetched before any view is added, so if either
            // is missing, MissingIOObjectException is thrown while the panel is still untouched by
            // this handler.
            ClusterModelVisualizerIOObject clusterViz = results.get(ClusterModelVisualizerIOObject.class);

            Model dtClusterTreeModel = results.get(Model.class);
            // Each renderer is picked by name from those registered for the visualiser, and it
            // receives the visualiser together with the whole result container. For an owner key
            // of Clusters, this view gets the key Clusters.Summary and the title Clusters -
            // Summary.
            Renderer clusterOverviewRenderer = RendererService.createRenderer(clusterViz, "cluster_overview");
            JComponent clusterOverviewComponent = (JComponent) clusterOverviewRenderer.getVisualizationComponent(clusterViz, results);
            String overviewKey = owner.getKey() + "." + "Summary";
            getWizardResultsPanel().addResultComponent(clusterOverviewComponent, owner.getKey() + " - " + "Summary", overviewKey, owner);

            Renderer clusterHeatMapRenderer = RendererService.createRenderer(clusterViz, "cluster_heat_map");
            JComponent clusterHeatMapComponent = (JComponent) clusterHeatMapRenderer.getVisualizationComponent(clusterViz, results);
            String heatMapKey = owner.getKey() + "." + "Heat Map";
            getWizardResultsPanel().addResultComponent(clusterHeatMapComponent, owner.getKey() + " - " + "Heat Map", heatMapKey, owner);

            List<Renderer> dtClusterTreeRenderers = RendererService.getRenderers(dtClusterTreeModel);
            // Takes the first renderer registered for the model; an empty list would throw
            // IndexOutOfBoundsException, which the catch below does not handle.
            Renderer dtClusterTreeRenderer = dtClusterTreeRenderers.get(0);
            JComponent dtClusterTreeComponent = (JComponent) dtClusterTreeRenderer.getVisualizationComponent(dtClusterTreeModel, results);

            // Magic for adding buttons to model visualisation
            dtClusterTreeComponent.remove(1);
            // White background and a 6-pixel bottom gap, in line with the white styling of the
            // other views.
            dtClusterTreeComponent.setBackground(Color.WHITE);
            dtClusterTreeComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
            // The tree component itself is used as the graph viewer, so this cast throws
            // ClassCastException if the first renderer returns another component type; both zoom
            // actions act on this viewer.
            GraphViewer graphViewer = (GraphViewer) dtClusterTreeComponent;

            JPanel zoomButtonPanel = new JPanel();
            zoomButtonPanel.setBackground(Color.WHITE);
            zoomButtonPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 8));
            zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel, BoxLayout.Y_AXIS));

            // The action supplies the small icon and the zoom behaviour; clearing the text and the
            // filled content area leaves a bare icon button.
            JButton zoomIn = new JButton(new ZoomInAction(graphViewer, IconSize.SMALL));
            zoomIn.setContentAreaFilled(false);
            zoomIn.setText("");
            zoomButtonPanel.add(zoomIn);
            zoomButtonPanel.add(Box.createVerticalStrut(16));

            JButton zoomOut = new JButton(new ZoomOutAction(graphViewer, IconSize.SMALL));
            zoomOut.setContentAreaFilled(false);
            zoomOut.setText("");
            zoomButtonPanel.add(zoomOut);

            // The viewer, which is the same object as the tree component, fills the centre and the
            // zoom column sits at its left.
            JPanel newTreeViewerComponent = new JPanel(new BorderLayout());
            newTreeViewerComponent.add(graphViewer, BorderLayout.CENTER);
            newTreeViewerComponent.add(zoomButtonPanel, BorderLayout.WEST);

            String treeKey = owner.getKey() + "." + "Cluster Tree";
            getWizardResultsPanel().addResultComponent(newTreeViewerComponent, owner.getKey() + " - " + "Cluster Tree", treeKey, owner);

            Renderer clusterCentroidChartRenderer = RendererService.createRenderer(clusterViz, "cluster_centroid_chart");
            JComponent clusterCentroidChartComponent = (JComponent) clusterCentroidChartRenderer.getVisualizationComponent(clusterViz, results);
            String centroidChartKey = owner.getKey() + "." + "Centroid Chart";
            getWizardResultsPanel().addResultComponent(clusterCentroidChartComponent, owner.getKey() + " - " + "Centroid Chart", centroidChartKey, owner);

            Renderer clusterCentroidTableRenderer = RendererService.createRenderer(clusterViz, "cluster_centroid_table");
            JComponent clusterCentroidTableComponent = (JComponent) clusterCentroidTableRenderer.getVisualizationComponent(clusterViz, results);
            String centroidTableKey = owner.getKey() + "." + "Centroid Table";
            getWizardResultsPanel().addResultComponent(clusterCentroidTableComponent, owner.getKey() + " - " + "Centroid Table", centroidTableKey, owner);

            Renderer clusterScatterRenderer = RendererService.createRenderer(clusterViz, "cluster_scatter_plot");
            JComponent clusterScatterComponent = (JComponent) clusterScatterRenderer.getVisualizationComponent(clusterViz, results);
            String scatterKey = owner.getKey() + "." + "Scatter Plot";
            getWizardResultsPanel().addResultComponent(clusterScatterComponent, owner.getKey() + " - " + "Scatter Plot", scatterKey, owner);

            // The example set is fetched only after six views have been added, so if it is
            // missing, those views are already in the panel when the error is handled.
            ExampleSet clusteredData = results.get(ExampleSet.class);

            DataViewerTable dataComponent = new DataViewerTable();
            dataComponent.setBackground(Color.WHITE);
            dataComponent.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

            // getComponents returns only direct children, so only the table's immediate
            // subcomponents are turned white.
            for (Component c : dataComponent.getComponents()) c.setBackground(Color.WHITE);

            dataComponent.setExampleSet(clusteredData);
            ExtendedJScrollPane dataPane = new ExtendedJScrollPane(dataComponent);
            dataPane.setBackground(Color.WHITE);

            // Same one-level recolouring for the scroll pane's own children, such as its viewport
            // and scroll bars.
            for (Component c : dataPane.getComponents()) c.setBackground(Color.WHITE);

            dataPane.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

            String clusteredDataKey = owner.getKey() + "." + "Clustered Data";
            // The clustered data is registered for export under the same key as the view added
            // next.
            getWizardResultsPanel().addExportableResult(clusteredDataKey, clusteredData);
            getWizardResultsPanel().addResultComponent(dataPane, owner.getKey() + " - " + "Clustered Data", clusteredDataKey, owner);

        } catch (MissingIOObjectException e) {
            // The panel handles the error first; the failure is then logged at SEVERE level.
            getWizardResultsPanel().handleProcessError(owner, e);
            LogService.getRoot().log(Level.SEVERE, "Expected result for auto model has not been delivered.", e);
        }
    }
}
