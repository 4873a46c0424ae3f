/*
 * Subclasses the platform's attribute subset parameter type, forwarding each constructor to the
 * matching superclass constructor so candidates can come from an input port or from any
 * MetaDataProvider. The provider variant adds a fixed one-element array {0} to the superclass
 * call, and writing the definition to XML throws UnsupportedOperationException.
 */
package com.solrevex.extension.processdefined.parameter;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.MetaDataProvider;
import com.solrevex.parameter.ParameterTypeAttributeSubset;

import org.w3c.dom.Element;

public class ParameterTypeResolverAttributeSubset extends ParameterTypeAttributeSubset {
    public ParameterTypeResolverAttributeSubset(String key, String description, InputPort inPort) {
        super(key, description, inPort);
    }

    public ParameterTypeResolverAttributeSubset(String key, String description, InputPort inPort, boolean optional) {
        super(key, description, inPort, optional);
    }

    public ParameterTypeResolverAttributeSubset(String key, String description, MetaDataProvider metaDataProvider, boolean optional) {
        super(key, description, metaDataProvider, optional, new int[]{0});
    }

    protected void writeDefinitionToXML(Element typeElement) {
        throw new UnsupportedOperationException();
    }

}
