/*
 * Displays a LiftChartIOObject as a LiftChart built from its scored test data and target class;
 * the report form is the object's toString text.
 */
package com.solrevex.extension.modelsimulator.operator.lift;

import java.awt.Component;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;


/**
 * Shows a {@link LiftChartIOObject} as its lift chart.
 */
public class LiftChartRenderer extends AbstractRenderer {

	public static final String RENDERER_NAME = "lift_chart";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		// Only LiftChartIOObject is expected; any other renderable fails the cast.
		LiftChartIOObject liftChart = (LiftChartIOObject) renderable;
		return new LiftChart(liftChart.getTestData(), liftChart.getTargetClass());
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return new DefaultReadable(renderable.toString());
	}
}
