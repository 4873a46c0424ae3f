/*
 * Reads the input's meta data each time transformMD runs. It delivers to the output either a plain
 * copy or, for example set meta data, a copy extended by the supplied attributes. The suppliers
 * are asked anew on every run, so the added attributes can follow changing operator parameters.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.List;
import java.util.function.Supplier;

/**
 * Passes the example set meta data of an input to an output with the supplied attributes added (or replaced, where
 * one of the same name exists). Suppliers that give null add nothing.
 */
public class AddFixedAttributeSetMDRule implements MDTransformationRule {

    private final InputPort inputPort;
    private final OutputPort outputPort;
    /**
     * These are called in list order, so a later supplier giving the same name replaces the
     * attribute of an earlier one.
     */
    private final List<Supplier<AttributeMetaData>> attributeSuppliers;

    public AddFixedAttributeSetMDRule(InputPort inputPort, OutputPort outputPort, List<Supplier<AttributeMetaData>> attributeSuppliers) {
        this.inputPort = inputPort;
        this.outputPort = outputPort;
        this.attributeSuppliers = attributeSuppliers;
    }

    @Override
    public void transformMD() {
        MetaData metaData = inputPort.getMetaData();
        // Other meta data is passed on as a clone. Null stays null.
        if (!(metaData instanceof ExampleSetMetaData)) {
            outputPort.deliverMD(metaData == null ? null : metaData.clone());
            return;
        }
        // The clone keeps the removals and additions below off the input port's own meta data.
        ExampleSetMetaData result = ((ExampleSetMetaData) metaData).clone();
        for (Supplier<AttributeMetaData> supplier : attributeSuppliers) {
            AttributeMetaData attribute = supplier.get();
            if (attribute != null) {
                // If the set holds a real "score" and a supplier gives a nominal "score", the old
                // one is removed first, so exactly one "score" of the new type remains.
                AttributeMetaData existing = result.getAttributeByName(attribute.getName());
                if (existing != null) {
                    result.removeAttribute(existing);
                }
                result.addAttribute(attribute);
            }
        }
        outputPort.deliverMD(result);
    }
}
