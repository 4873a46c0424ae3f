/*
 * Displays a Keras model result under the renderer name "keras_model". The GUI view wraps a
 * KerasModelVisualiser in a scroll pane, and reports get the visualiser itself. Both methods cast
 * to KerasModelIOObject, so any other object fails with a ClassCastException.
 */
package com.solrevex.extension.keras.gui.renderer;

import com.solrevex.extension.keras.general.KerasModelVisualiser;
import com.solrevex.extension.keras.ioobject.KerasModelIOObject;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

import java.awt.Component;

public class KerasModelRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "keras_model";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		KerasModelIOObject model = (KerasModelIOObject) renderable;
		return new ExtendedJScrollPane(new KerasModelVisualiser(model));
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth,
			int desiredHeight) {
		// The desired width and height are not used; the visualiser sizes itself.
		KerasModelIOObject model = (KerasModelIOObject) renderable;
		return new KerasModelVisualiser(model);
	}

}
