package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

import java.awt.Component;

/**
 * Shows stored Auto Model results in the result area: their summary and the button that opens them
 * in Auto Model.
 */
public class AutoModelResultsRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Auto Model Results";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		return new AutoModelResultsComponent((AutoModelResults) renderable);
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
