// Stand-in for the SolreVex Studio core: shows an example set in a data viewer.
package com.solrevex.gui.renderer.data;

import java.awt.Component;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public class ExampleSetDataRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Data";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		return new DataViewer((ExampleSet) renderable);
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
