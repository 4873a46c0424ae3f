package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

/**
 * Transforms the meta data inside every subprocess of an operator chain, so that the rules after it see what the
 * inner sinks receive.
 */
public class SubprocessesTransformationRule implements MDTransformationRule {

    private final Operator operator;

    public SubprocessesTransformationRule(Operator operator) {
        this.operator = operator;
    }

    @Override
    public void transformMD() {
        if (operator instanceof OperatorChain) {
            for (ExecutionUnit subprocess : ((OperatorChain) operator).getSubprocesses()) {
                subprocess.transformMetaData();
            }
        }
    }
}
