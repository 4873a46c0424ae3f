/*
 * Shows a schema builder result in the attribute-properties view inherited from
 * DataSchemaIOObjectAttributesRenderer, under the same name.
 */
package com.solrevex.extension.datastructure.ioobjects.renderer;

import com.solrevex.extension.datastructure.ioobjects.DataSchemaBuilderIOObject;
import com.solrevex.extension.datastructure.operator.data_module.converter.ConverterHelper;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.operator.IOContainer;

import java.awt.Component;

public class DataSchemaBuilderIOObjectAttributesRenderer extends DataSchemaIOObjectAttributesRenderer {

    @Override
    public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {
        // Builds a fresh schema from the builder on every call, then converts it as the parent
        // does. A renderable of any other type fails the cast.
        return new DataViewer(ConverterHelper.convert(((DataSchemaBuilderIOObject) renderable).getSchemaBuilder().build()));
    }
}
