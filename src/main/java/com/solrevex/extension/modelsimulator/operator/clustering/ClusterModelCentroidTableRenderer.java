/*
 * Chooses the Swing view for a cluster visualizer object. When the active license precedence is 30
 * or more, it is a centroid table built from the object's model and clustered data; otherwise it
 * is a license restriction step. Reports hold only the object's string form.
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
 * Renderer returning a {@link ClusterModelCentroidTable} for {@link ClusterModelVisualizerIOObject}s
 */
public class ClusterModelCentroidTableRenderer extends AbstractRenderer {

	public static final String RENDERER_NAME = "cluster_centroid_table";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {
		// Below precedence 30 the restriction step is returned before the renderable is cast, so
		// on that path any object type is accepted.
		if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
			return new LicenseRestrictionStep();
		} else {
			ClusterModelVisualizerIOObject clusterModelViz = (ClusterModelVisualizerIOObject) renderable;
			return new ClusterModelCentroidTable(clusterModelViz.getModel(), clusterModelViz.getClusteredData());
		}
	}

	@Override
	public Reportable createReportable(final Object renderable, final IOContainer ioContainer, final int desiredWidth,
									   final int desiredHeight) {
		// The report ignores the requested width and height and just wraps toString.
		return new DefaultReadable(renderable.toString());
	}

}
