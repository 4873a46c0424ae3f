/*
 * Builds a deferred write function that emits one JSON object whose members are written by the
 * writer specifications collected from its subprocess. Data contexts are passed through to the
 * subprocess unchanged. No key attributes are added and no data set is iterated, so the object
 * appears once each time the enclosing writer calls the function. The object is the document root
 * when the parent is WriteJSONOperator and a named field otherwise.
 */
package com.elnoza.operator.json.writing.specifications;

import com.fasterxml.jackson.core.JsonGenerator;
import com.elnoza.json.WriteContext;
import com.elnoza.json.WriteFunction;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONWriterSpecificationObject;
import com.elnoza.operator.OrderedPortOperatorChain;
import com.elnoza.operator.json.writing.WriteJSONOperator;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

public class InsertJSONObjectOperator extends OrderedPortOperatorChain {

    public static final String PARAMETER_PROPERTY_NAME = "property_name";

    public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";

    /**
     * Data contexts arrive on the outer ports and reach the subprocess unchanged; this operator
     * reads none of them itself.
     */
    private OneToOneExtender dataContextExtender = new OneToOneExtender("data contexts", getInputPorts(), getSubprocess(0).getInnerSources(),
            new JSONWriterDataContextMetaData(new ExampleSetMetaData()), 1).startAndReturn();

    private InputPortExtender writeSpecsExtender = new InputPortExtender("write specifications", getSubprocess(0).getInnerSinks());

    private OutputPort writeSpecOutputPort = getOutputPorts().createPort("write specification");

    public InsertJSONObjectOperator(OperatorDescription description) {
        super(description, "Process Object");

        writeSpecsExtender.start();

        getTransformer().addRule(dataContextExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

        getTransformer().addGenerationRule(writeSpecOutputPort, JSONWriterSpecificationObject.class);

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        String propertyName = null;
        // Under WriteJSONOperator the object is the root and has no name, so the parameter is not
        // read.
        if (!(getParent() instanceof WriteJSONOperator)) {
            propertyName = getParameterAsString(PARAMETER_PROPERTY_NAME);
        }
        // Effectively final copy so the anonymous write function can capture it.
        String finalPropertyName = propertyName;
        dataContextExtender.passDataThrough();
        getSubprocess(0).execute();

        // Child writers are captured and run in this list order each time the object is written.
        List<JSONWriterSpecificationObject> childWriters = writeSpecsExtender.getData(JSONWriterSpecificationObject.class, true);

        JSONWriterSpecificationObject writer = new JSONWriterSpecificationObject(new WriteFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void write(JsonGenerator out, WriteContext context, boolean isOutmostElement) throws IOException, UserError {

                // The root object opens without a name and a nested one opens as a named field of
                // its parent; both forms are closed by the same writeEndObject.
                if (isOutmostElement) {
                    out.writeStartObject();
                } else {
                    out.writeObjectFieldStart(finalPropertyName);
                }

                for (JSONWriterSpecificationObject childWriter : childWriters) {
                    childWriter.getWriteFunction().write(out, context);
                }

                out.writeEndObject();

            }
        });

        writeSpecOutputPort.deliver(writer);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeString(PARAMETER_PROPERTY_NAME, "The property name of the object that will be written.", true);
        // Depends on a condition referencing WriteJSONOperator, in line with doWork skipping the
        // name under that parent.
        type.registerDependencyCondition(new ChildOperatorParameterCondition(this, WriteJSONOperator.class, false, true, true));
        type.setExpert(false);
        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
