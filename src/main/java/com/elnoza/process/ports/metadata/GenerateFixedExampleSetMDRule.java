package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;

/**
 * Delivers a copy of fixed example set meta data to an output.
 */
public class GenerateFixedExampleSetMDRule extends GenerateNewMDRule {

    public GenerateFixedExampleSetMDRule(OutputPort outputPort, ExampleSetMetaData metaData) {
        super(outputPort, metaData);
    }
}
