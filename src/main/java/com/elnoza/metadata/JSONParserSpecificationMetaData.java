/*
 * Meta data for a parse specification, holding the example set metadata that its attributes build
 * up. addAttribute keeps attribute names unique by replacing an earlier one of the same name, and
 * clone copies the definition so the copy can change on its own.
 */
package com.elnoza.metadata;

import com.elnoza.objects.JSONParserSpecificationObject;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Meta data of a parse specification: the example set it will make.
 */
public class JSONParserSpecificationMetaData extends MetaData {

    private static final long serialVersionUID = 3510240954812957305L;

    private ExampleSetMetaData exampleSetDefinition = new ExampleSetMetaData();

    public JSONParserSpecificationMetaData() {
        super(JSONParserSpecificationObject.class);
    }

    /** Adds (or replaces) the attribute of the defined example set. */
    public void addAttribute(String name, int valueType) {
        AttributeMetaData existing = exampleSetDefinition.getAttributeByName(name);
        // Removing first means a second add of the same name replaces the earlier value type, e.g.
        // a nominal column added again as real.
        if (existing != null) {
            exampleSetDefinition.removeAttribute(existing);
        }
        exampleSetDefinition.addAttribute(new AttributeMetaData(name, valueType));
    }

    public ExampleSetMetaData getExampleSetDefinition() {
        return exampleSetDefinition;
    }

    @Override
    public JSONParserSpecificationMetaData clone() {
        JSONParserSpecificationMetaData clone = new JSONParserSpecificationMetaData();
        // A deep copy, so adding attributes to the clone leaves this definition unchanged.
        clone.exampleSetDefinition = exampleSetDefinition.clone();
        return clone;
    }
}
