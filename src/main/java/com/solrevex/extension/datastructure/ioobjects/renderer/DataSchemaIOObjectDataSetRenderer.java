/*
 * A plain text renderer named Data Set. All rendering apart from the name is inherited from
 * DefaultTextRenderer.
 */
package com.solrevex.extension.datastructure.ioobjects.renderer;

import com.solrevex.gui.renderer.DefaultTextRenderer;

public class DataSchemaIOObjectDataSetRenderer extends DefaultTextRenderer {

    public static final String RENDERER_NAME = "Data Set";

    @Override
    public String getName() {
        return RENDERER_NAME;
    }
}
