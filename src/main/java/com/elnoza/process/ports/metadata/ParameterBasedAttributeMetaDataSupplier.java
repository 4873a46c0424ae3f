/*
 * Turns an operator parameter into attribute meta data on demand. Each get reads the parameter as
 * a string and builds meta data with that name and the fixed value type.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.function.Supplier;

/**
 * Supplies the meta data of an attribute whose name an operator parameter holds; null while the parameter is empty.
 */
public class ParameterBasedAttributeMetaDataSupplier implements Supplier<AttributeMetaData> {

    private final Operator operator;
    private final String parameterKey;
    /**
     * Every attribute built gets this type, whatever its name.
     */
    private final int valueType;

    public ParameterBasedAttributeMetaDataSupplier(Operator operator, String parameterKey, int valueType) {
        this.operator = operator;
        this.parameterKey = parameterKey;
        this.valueType = valueType;
    }

    @Override
    public AttributeMetaData get() {
        try {
            // The parameter is read at each call, so the result follows its current value.
            String name = operator.getParameterAsString(parameterKey);
            return name == null || name.isEmpty() ? null : new AttributeMetaData(name, valueType);
        } catch (UndefinedParameterError e) {
            return null;
        }
    }
}
