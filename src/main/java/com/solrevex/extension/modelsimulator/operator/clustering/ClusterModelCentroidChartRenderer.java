/*
 * Hooks the centroid line chart into the renderer framework under the name cluster_centroid_chart.
 * When the active license precedence is below 30, the visual component is a license restriction
 * step. Otherwise the renderable is unwrapped into its cluster model and clustered data for
 * ClusterModelCentroidChart. Reports get only the renderable's text.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

import java.awt.Component;

/**
 * Renderer showing the cluster centroids as a line chart.
 *
 */
public class ClusterModelCentroidChartRenderer extends AbstractRenderer {

	public static final String RENDERER_NAME = "cluster_centroid_chart";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	/**
	 * Creates the centroid chart, or a license restriction panel if the active license is too low.
	 *
	 */
	@Override
	public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {
		// Below precedence 30, the restriction step is returned before the renderable is ever
		// cast.
		if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
			return new LicenseRestrictionStep();
		}

		// The renderable must be a ClusterModelVisualizerIOObject; any other type fails the cast.
		final ClusterModelVisualizerIOObject clusterModelViz = (ClusterModelVisualizerIOObject) renderable;
		return new ClusterModelCentroidChart(clusterModelViz.getModel(), clusterModelViz.getClusteredData());
	}

	@Override
	public Reportable createReportable(final Object renderable, final IOContainer ioContainer, final int desiredWidth,
			final int desiredHeight) {

		// The desired width and height are not used; the report is the renderable's toString text.
		return new DefaultReadable(renderable.toString());
	}
}
