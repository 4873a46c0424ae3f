/*
 * Chooses the Swing view for a cluster visualizer object. When the active license precedence is 30
 * or more, it is an overview panel built from the object's model, clustered data and per-cluster
 * attribute differences; otherwise it is a license restriction step. Reports hold only the
 * object's string form.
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
 * Renderer returning a {@link ClusterModelOverview} for {@link ClusterModelVisualizerIOObject}s
 */
public class ClusterModelOverviewRenderer extends AbstractRenderer {

	public static final String RENDERER_NAME = "cluster_overview";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {

		// Same precedence threshold as the centroid table renderer; below 30 the renderable is
		// never cast.
		if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
			return new LicenseRestrictionStep();
		} else {
			ClusterModelVisualizerIOObject clusterModelViz = (ClusterModelVisualizerIOObject) renderable;
			return new ClusterModelOverview(clusterModelViz.getModel(), clusterModelViz.getClusteredData(), clusterModelViz.getClusterAttributeDifferences());
		}
	}

	@Override
	public Reportable createReportable(final Object renderable, final IOContainer ioContainer, final int desiredWidth,
									   final int desiredHeight) {
		// The report ignores the requested width and height and just wraps toString.
		return new DefaultReadable(renderable.toString());
	}

}
