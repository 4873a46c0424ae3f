// Stand-in for the SolreVex Studio core: shows a result object as a Swing component.
package com.solrevex.gui.renderer;

import java.awt.Component;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public interface Renderer {

	String getName();

	Component getVisualizationComponent(Object renderable, IOContainer ioContainer);

	Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight);
}
