/*
 * Offers a string-category parameter whose allowed values come from a supplier called on each
 * getValues request, so the list can change while the parameter exists. Its definition cannot be
 * written to XML.
 */
package com.solrevex.extension.processdefined.parameter;

import com.solrevex.parameter.ParameterTypeStringCategory;

import java.util.function.Supplier;

import org.w3c.dom.Element;

public class ParameterTypeHelperStringCategory extends ParameterTypeStringCategory{

    // Won't serialize this function pointer
    private final transient Supplier<String []> categoryProvider;

    public ParameterTypeHelperStringCategory(String key, String description,
                                            Supplier<String[] > categoryProvider) {
        // The empty category array passed to the superclass is not what getValues returns; the
        // supplier's result is used there instead.
        super(key, description, new String[0], null, false);
            this.categoryProvider = categoryProvider;

    }

    @Override
    public String [] getValues() {
        return categoryProvider.get();
    }

    @Override
    protected void writeDefinitionToXML(Element typeElement) {
        // Writing this type's definition to XML is not supported
        throw new UnsupportedOperationException();
    }

}
