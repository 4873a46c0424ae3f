/*
 * Gives ShapeletModel objects a display name and a Swing view inside the renderer framework. The
 * view is a ShapeletModelViewer chart panel built from the object passed in.
 */
package com.solrevex.extension.shapelet.renderer;

import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

import java.awt.Component;

/**
 * Renders an instance of the {@link ShapeletModel} class
 *
 * @see ShapeletModel
 */
public class ShapeletModelRenderer extends AbstractRenderer {

    @Override
    public String getName() {
        return "Shapelet Model";
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
        // The cast assumes that only ShapeletModel instances reach this renderer. Any other object
        // causes a ClassCastException here.
        return new ShapeletModelViewer((ShapeletModel) renderable);
    }

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        return null;
    }
}
