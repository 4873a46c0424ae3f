/*
 * Builds a data schema from an incoming example set by letting an inner subprocess configure a
 * schema builder. The builder starts from the example set (or, at design time, from its metadata)
 * plus the name, description and minimum-example parameters. It is handed to the subprocess
 * alongside the data, and the builder that comes back on the inner sink is built into the schema
 * delivered outside. The metadata rules copy this flow in the same order, so the outer schema port
 * previews what the inner operators configured. Port pair extenders carry any extra ports through
 * the subprocess in both directions.
 */
package com.solrevex.extension.datastructure.operator.data_module;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetMetaDataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetSchemaBuilder;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaBuilderIOObject;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaBuilderMetaData;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaIOObject;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaMetaData;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

public class CreateExampleSetSchemaOperator extends OperatorChain {

    /**
     * One name is used for both the outer data input and the inner data source, so the data keeps
     * its port name inside the subprocess.
     */
    public static final String DATA_PORT_NAME = "example set";
    /**
     * Shared by the inner builder source and the inner builder sink, so the builder leaves and
     * returns under the same port name.
     */
    public static final String SCHEMA_BUILDER_PORT_NAME = "schema builder";

    /**
     * The input port for the input {@link ExampleSet}.
     */
    private final InputPort inputPort = getInputPorts().createPort(DATA_PORT_NAME, ExampleSet.class);

    /**
     * The inner output port for the data within the subprocess. It is the same data as the input data.
     */
    private final OutputPort innerDataOutputPort = getSubprocess(0).getInnerSources().createPort(DATA_PORT_NAME);

    /**
     * The inner output port of the schema builder. It will provide the user with complete metadata made from the
     * {@link #inputPort}.
     */
    private final OutputPort innerSchemaBuilderOutputPort = getSubprocess(0).getInnerSources().createPort(SCHEMA_BUILDER_PORT_NAME);

    /**
     * The port that will use the modified schema builder and deliver it to the outer output port
     * {@link #schemaOutputPort}.
     */
    private final InputPort innerSchemaBuilderInputPort = getSubprocess(0).getInnerSinks().createPort
            (SCHEMA_BUILDER_PORT_NAME, DataSchemaBuilderIOObject.class);

    /**
     * This output port will leave the operator providing the schema built by the configured schema builder.
     */
    private final OutputPort schemaOutputPort = getOutputPorts().createPort("schema");

    /**
     * The extender that will create a new input port with the same type as every port that is added to
     * {@link #getSubprocess}.
     */
    private final PortPairExtender inputPortPairExtender =
            new PortPairExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());

    /**
     * The extender that will create a new output port with the same type as every port that is added to
     * {@link #getSubprocess}.
     */
    private final PortPairExtender outputPortPairExtender =
            new PortPairExtender("out", getSubprocess(0).getInnerSinks(), getOutputPorts());

    /**
     * Parameter keys read by createDataSchemaBuilder, both when metadata is generated and when the
     * operator runs.
     */
    public static final String PARAMETER_DATA_SET_NAME = "data_set_name";
    public static final String PARAMETER_DATA_SET_DESCRIPTION = "data_set_description";
    public static final String PARAMETER_MINIMUM_NUMBER_OF_EXAMPLES = "minimum_number_of_examples";


    public CreateExampleSetSchemaOperator(final OperatorDescription description) {
        // The subprocess is named here; every port and rule in this class refers to it as
        // subprocess 0.
        super(description, "Schema Creation");

        // The extenders are started so that extra port pairs are created as the user connects
        // ports.
        inputPortPairExtender.start();
        outputPortPairExtender.start();

        // Rules are added in the order metadata has to flow: outer inputs to inner sources, then
        // through the subprocess, then inner sinks to outer outputs. The subprocess rule further
        // down needs the inner sources filled first.
        getTransformer().addRule(inputPortPairExtender.makePassThroughRule());

        getTransformer().addPassThroughRule(inputPort, innerDataOutputPort);

        // Gives design-time metadata to the inner builder port, but only when the data port is
        // connected and carries ExampleSetMetaData. In every other case nothing is delivered on
        // that port.
        getTransformer().addRule(() -> {

            if (inputPort.isConnected()) {
                final MetaData metaData = inputPort.getMetaData();

                if (metaData instanceof ExampleSetMetaData) {
                    final ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
                    try {
                        // Passing ExampleSetMetaData makes createDataSchemaBuilder choose the
                        // metadata-based builder, so no real data is needed here.
                        innerSchemaBuilderOutputPort.deliverMD(new DataSchemaBuilderMetaData(createDataSchemaBuilder(emd)));
                    } catch (UndefinedParameterError undefinedParameterError) {
                        // An unset parameter is only logged, so metadata generation goes on
                        // without builder metadata instead of failing.
                        getLogger().info("Exception: " + undefinedParameterError.getLocalizedMessage());
                    }
                }
            }
        });

        // Pushes the metadata delivered above through the inner operators, so the inner sinks hold
        // their results before the rules below read them.
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

        getTransformer().addRule(outputPortPairExtender.makePassThroughRule());

        // last connect our schema builder to the outer output
        getTransformer().addRule(new GenerateNewMDRule(schemaOutputPort, new DataSchemaMetaData()) {

            @Override
            public MetaData modifyMetaData(final MetaData unmodifiedMetaData) {
                try {
                    // Without a connected inner builder sink, the schema port keeps the plain
                    // DataSchemaMetaData supplied to the rule.
                    if (!innerSchemaBuilderInputPort.isConnected()) {
                        return unmodifiedMetaData;
                    }

                    DataSchemaBuilderMetaData schemaBuilderMD = innerSchemaBuilderInputPort.getMetaData(DataSchemaBuilderMetaData.class);

                    // The same fallback applies when the inner operators delivered no builder
                    // metadata or a builder of null.
                    if (schemaBuilderMD == null || schemaBuilderMD.getSchemaBuilder() == null) {
                        return unmodifiedMetaData;
                    }

                    // The builder that comes back from the subprocess is built here, so the outer
                    // metadata shows the schema as the inner operators changed it.
                    return new DataSchemaMetaData(schemaBuilderMD.getSchemaBuilder().build());
                } catch (IncompatibleMDClassException e) {
                    // Metadata of the wrong class at the inner sink is logged, and the rule falls
                    // back to the generic schema metadata.
                    getLogger().info("Exception: " + e.getLocalizedMessage());
                    return unmodifiedMetaData;
                }
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {

        // Extra inputs must reach the inner sources before the subprocess runs.
        inputPortPairExtender.passDataThrough();

        ExampleSet input = inputPort.getData(ExampleSet.class);

        innerDataOutputPort.deliver(input);

        // At run time the builder starts from the actual ExampleSet and the current parameter
        // values, so it matches the design-time builder.
        innerSchemaBuilderOutputPort.deliver(new DataSchemaBuilderIOObject(createDataSchemaBuilder(input)));

        // Runs the inner operators, which may change the builder or replace it before delivering
        // it to the inner sink.
        super.doWork();

        // Extra inner sink outputs can only be passed out after the subprocess has produced them.
        outputPortPairExtender.passDataThrough();

        // Reads back whatever builder the inner process delivered, not the one sent in.
        DataSchemaBuilder<ExampleSet, AttributeRole> configuredBuilder = innerSchemaBuilderInputPort
                .getData(DataSchemaBuilderIOObject.class)
                .getSchemaBuilder();

        schemaOutputPort.deliver(new DataSchemaIOObject(configuredBuilder.build()));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeString(PARAMETER_DATA_SET_NAME, "", false, false));
        ParameterType type = new ParameterTypeText(PARAMETER_DATA_SET_DESCRIPTION, "", TextType.PLAIN);
        type.setExpert(false);
        types.add(type);
        // Minimum number of examples is an integer from 0 up to Integer.MAX_VALUE, with a default
        // of 0.
        types.add(new ParameterTypeInt(PARAMETER_MINIMUM_NUMBER_OF_EXAMPLES, "", 0, Integer.MAX_VALUE, 0, false));
        return types;
    }

    /**
     * Picks the builder implementation by the runtime type of the input: ExampleSet at run time,
     * ExampleSetMetaData during metadata generation. Any other type raises
     * IllegalArgumentException. The builder is then configured from the three parameters, and a
     * missing value raises UndefinedParameterError.
     */
    private <D, A> DataSchemaBuilder<D, A> createDataSchemaBuilder(D input) throws UndefinedParameterError {
        DataSchemaBuilder builder = null;
        if (input instanceof ExampleSet) {
            builder = new ExampleSetSchemaBuilder((ExampleSet) input);
        } else if (input instanceof ExampleSetMetaData) {
            builder = new ExampleSetMetaDataSchemaBuilder((ExampleSetMetaData) input);
        } else {
            throw new IllegalArgumentException("Provided input has to be either an ExampleSet or an ExampleSetMetaData." +
                    " Was: " + input.getClass().getName());
        }

        //adding parameters to builder
        builder.name(getParameterAsString(PARAMETER_DATA_SET_NAME));
        String dataSetDescription = getParameterAsString(PARAMETER_DATA_SET_DESCRIPTION);
        // A null or empty description is not passed on, so the builder keeps its own description.
        if (dataSetDescription != null && !dataSetDescription.isEmpty()) {
            builder.dataSetDescription(dataSetDescription);
        }
        builder.minimumNumberOfExamples(getParameterAsInt(PARAMETER_MINIMUM_NUMBER_OF_EXAMPLES));

        return builder;
    }
}
