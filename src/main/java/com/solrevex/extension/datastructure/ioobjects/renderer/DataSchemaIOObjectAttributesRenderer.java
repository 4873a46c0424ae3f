/*
 * Renders a DataSchemaIOObject as a data viewer named Attribute Properties, building on the
 * example set data renderer.
 */
package com.solrevex.extension.datastructure.ioobjects.renderer;

import com.solrevex.extension.datastructure.ioobjects.DataSchemaIOObject;
import com.solrevex.extension.datastructure.operator.data_module.converter.ConverterHelper;
import com.solrevex.gui.renderer.data.ExampleSetDataRenderer;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.operator.IOContainer;

import java.awt.Component;

public class DataSchemaIOObjectAttributesRenderer extends ExampleSetDataRenderer {

    public static final String RENDERER_NAME = "Attribute Properties";

    @Override
    public String getName() {
        return RENDERER_NAME;
    }

    @Override
    public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {
        // ConverterHelper turns the schema into the viewer's input. The cast throws
        // ClassCastException unless the renderable is a DataSchemaIOObject.
        return new DataViewer(ConverterHelper.convert(((DataSchemaIOObject) renderable).getSchema()));
    }
}
