/*
 * Shows collection-like results in the data search viewer. A grouped model or an object collection
 * is wrapped in a DataSearchCollectionViewer together with the IO container, and any other input
 * is refused. Reports get only a text form of the object.
 */
package com.solrevex.extension.datasearch.gui.renderer;

import com.solrevex.extension.datasearch.gui.viewer.collection.DataSearchCollectionViewer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.gui.renderer.NonGraphicalRenderer;
import com.solrevex.operator.GroupedModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.report.Reportable;

import java.awt.Component;

/**
 * {@link Renderer} for displaying collections of Repository entries referencing tables. Takes as input a
 * {@link GroupedModel} or an {@link IOObjectCollection}.
 */
public class DataSearchCollectionRenderer extends NonGraphicalRenderer {

    /** The name of this renderer. */
    public final static String RENDERER_NAME = "data_search_collection_renderer";

    @Override
    public String getName() {
        return RENDERER_NAME;
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
        Component visualization;
        // Both accepted types end in the same viewer class through different constructors, and the
        // GroupedModel check runs first.
        if (renderable instanceof GroupedModel) {
            GroupedModel cm = (GroupedModel) renderable;
            visualization = new DataSearchCollectionViewer(cm, ioContainer);
        } else if (renderable instanceof IOObjectCollection) {
            visualization = new DataSearchCollectionViewer((IOObjectCollection) renderable, ioContainer);
        } else {
            // Any other type is rejected, and the message names its runtime class to show what was
            // passed.
            throw new IllegalArgumentException("Renderable must be GroupedModel or IOObjectCollection, "
                    + "but is " + renderable.getClass());
        }
        return visualization;
    }

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer) {
        // The report holds only the object's toString text, with none of the viewer's content.
        return new DefaultReadable(renderable.toString());
    }

}
