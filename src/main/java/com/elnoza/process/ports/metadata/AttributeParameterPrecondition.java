package com.elnoza.process.ports.metadata;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;

/**
 * Checks that the attribute an operator parameter names is in the input example set, with the value type given.
 */
public class AttributeParameterPrecondition extends com.solrevex.operator.ports.metadata.AttributeParameterPrecondition {

    public AttributeParameterPrecondition(InputPort inputPort, Operator operator, String parameterKey, int valueType) {
        super(inputPort, operator, parameterKey, valueType);
    }
}
