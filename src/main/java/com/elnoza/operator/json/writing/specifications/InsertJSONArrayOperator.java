/*
 * Builds a deferred write function that emits a JSON array with one element per example of the
 * data set behind its first data context port. doWork adds the chosen key attributes to the scope
 * of every incoming context, runs the subprocess so nested operators produce their own writer
 * specifications, and wraps those in a function. When the enclosing writer calls that function
 * later, it walks a pointer over the data set. For each example it binds the key attributes in the
 * WriteContext, lets each child writer emit content, then releases the keys and advances the
 * pointer.
 */
package com.elnoza.operator.json.writing.specifications;

import com.fasterxml.jackson.core.JsonGenerator;
import com.elnoza.json.WriteContext;
import com.elnoza.json.WriteFunction;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONWriterDataContextObject;
import com.elnoza.objects.JSONWriterSpecificationObject;
import com.elnoza.operator.OrderedPortOperatorChain;
import com.elnoza.operator.json.writing.WriteJSONOperator;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.provider.PortExtenderBasedMetaDataProvider;
import com.elnoza.tools.Pointer;
import com.solrevex.example.Example;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InsertJSONArrayOperator extends OrderedPortOperatorChain {

    private static final String MODE_ARRAYS = "arrays";
    private static final String MODE_OBJECTS = "objects";
    private static final String MODE_SCALAR_VALUES = "scalar values";

    /**
     * Order matters: the category parameter uses index 1 as its default, which is objects.
     */
    private final static String[] ARRAY_MODES = { MODE_SCALAR_VALUES, MODE_OBJECTS, MODE_ARRAYS };

    public static final String PARAMETER_PROPERTY_NAME = "property_name";
    public static final String PARAMETER_ARRAY_TYPE = "array_type";
    public static final String PARAMETER_CREATE_ID = "create_id_attribute";
    public static final String PARAMETER_ID_ATTRIBUTE_NAME = "id_attribute_name";
    public static final String PARAMETER_ID_ATTRIBUTE_NAME_LIST = "id_attribute_name_list";
    public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";

    /**
     * Contexts pass through unchanged into the subprocess; port 0 supplies both the data set
     * iterated and the metadata for the id attribute parameters.
     */
    private OneToOneExtender dataContextExtender = new OneToOneExtender("data contexts", getInputPorts(), getSubprocess(0).getInnerSources(),
            new JSONWriterDataContextMetaData(new ExampleSetMetaData()), 1).startAndReturn();

    private InputPortExtender writeSpecsExtender = new InputPortExtender("write specifications", getSubprocess(0).getInnerSinks());

    private OutputPort writeSpecOutputPort = getOutputPorts().createPort("write specification");

    public InsertJSONArrayOperator(OperatorDescription description) {
        super(description, "Process Object");

        writeSpecsExtender.start();

        getTransformer().addRule(dataContextExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

        getTransformer().addGenerationRule(writeSpecOutputPort, JSONWriterSpecificationObject.class);

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        List<JSONWriterDataContextObject> contexts = dataContextExtender.getDataOrNull(JSONWriterDataContextObject.class);

        // The first context is required; its data set id selects which registered example set the
        // array iterates over.
        JSONWriterDataContextObject arrayContext = contexts.get(0);
        if (arrayContext != null) {
            int dataSetId = arrayContext.getDataSetId();

            String propertyName = null;
            // Directly under WriteJSONOperator the array is the root and gets no name, so the
            // parameter is not read.
            if (!(getParent() instanceof WriteJSONOperator)) {
                propertyName = getParameterAsString(PARAMETER_PROPERTY_NAME);
            }
            // Copied to an effectively final local so the anonymous write function below can
            // capture it.
            String finalPropertyName = propertyName;
            List<String> keyAttributeNames = new LinkedList<>();
            // Key names from the single parameter and the list are combined in that order; e.g.
            // one single name plus two listed names gives three keys.
            if (isParameterSet(PARAMETER_ID_ATTRIBUTE_NAME)) {
                keyAttributeNames.add(getParameterAsString(PARAMETER_ID_ATTRIBUTE_NAME));
            }
            if (isParameterSet(PARAMETER_ID_ATTRIBUTE_NAME_LIST)) {
                keyAttributeNames.addAll(Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ID_ATTRIBUTE_NAME_LIST))));
            }
            String mode = getParameterAsString(PARAMETER_ARRAY_TYPE);


            // Each non-null context has the key names added to its current scope before delivery,
            // so operators inside the subprocess receive contexts that already include them.
            for (JSONWriterDataContextObject context : contexts) {
                if (context != null) {
                    keyAttributeNames.forEach(keyAttributeName -> context.getCurrentScope().add(keyAttributeName));
                }
            }

            dataContextExtender.deliver(contexts);
            getSubprocess(0).execute();

            // The child writers are captured by the write function and called in this list order
            // for every array element.
            List<JSONWriterSpecificationObject> childWriters = writeSpecsExtender.getData(JSONWriterSpecificationObject.class, true);

            JSONWriterSpecificationObject writer = new JSONWriterSpecificationObject(new WriteFunction() {

                private static final long serialVersionUID = 1L;

                @Override
                public void write(JsonGenerator out, WriteContext context, boolean isOutermostElement) throws IOException, UserError {
                    // The root array has no property name; a nested one is written as a named
                    // field of the surrounding object.
                    if (isOutermostElement) {
                        out.writeStartArray();
                    } else {
                        out.writeArrayFieldStart(finalPropertyName);
                    }

                    // The pointer is looked up in the WriteContext by data set id and advanced at
                    // the end of each pass; the loop stops once isInScope rejects the current
                    // example.
                    Pointer<Example> pointer = context.getPointer(dataSetId);

                    while (isInScope(context, pointer.get())) {

                        // Set Ids
                        for (String keyAttributeName : keyAttributeNames) {
                            // Null or empty key names are skipped; each remaining key is bound to
                            // this operator and the current pointer position while the children
                            // write.
                            if (keyAttributeName != null && !keyAttributeName.isEmpty()) {
                                context.setContext(InsertJSONArrayOperator.this, keyAttributeName, pointer);
                            }
                        }

                        // Only objects mode wraps each element's child output in braces; in the
                        // other two modes the children write straight into the array.
                        if (MODE_OBJECTS.equals(mode)) {
                            out.writeStartObject();
                        }

                        for (JSONWriterSpecificationObject childWriter : childWriters) {
                            childWriter.getWriteFunction().write(out, context);
                        }

                        if (MODE_OBJECTS.equals(mode)) {
                            out.writeEndObject();
                        }
                        // remove ids
                        for (String keyAttributeName : keyAttributeNames) {
                            // Keys are released after the children finish, so the next example
                            // starts without the previous bindings.
                            context.releaseContext(keyAttributeName);
                        }
                        pointer.forward();
                    }

                    out.writeEndArray();
                }
            });
            writeSpecOutputPort.deliver(writer);
        } else {
            // Reached when the first port carries no data, since there is then no data set to
            // iterate.
            throw new UserError(this, "web_automation.json.first_port_must_receive_data");
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeString(PARAMETER_PROPERTY_NAME, "The property name of the array that will be written.", true);
        // The name parameter is made dependent on a condition tied to WriteJSONOperator, in line
        // with doWork, which ignores the name under that parent.
        type.registerDependencyCondition(new ChildOperatorParameterCondition(this, WriteJSONOperator.class, false, true, true));
        types.add(type);

        types.add(new ParameterTypeCategory(PARAMETER_ARRAY_TYPE,
                "Select whether the array contains scalar values, complex objects or if it is an array of arrays.", ARRAY_MODES, 1, false));

        // Attribute choices come from the example set metadata of data context port 0, the same
        // data set the array iterates.
        types.add(type = new ParameterTypeAttribute(PARAMETER_ID_ATTRIBUTE_NAME, "The name of the attribute identifying the same array entry.",
                new PortExtenderBasedMetaDataProvider(dataContextExtender, 0, JSONWriterDataContextMetaData::extractExampleSetMetaData), true, Ontology.ATTRIBUTE_VALUE));

        types.add(new ParameterTypeEnumeration(PARAMETER_ID_ATTRIBUTE_NAME_LIST, "If more than one attribute identifies the same array entry, they can be added to this list.",
                new ParameterTypeAttribute(PARAMETER_ID_ATTRIBUTE_NAME, "The name of the attribute identifying the same array entry.",
                        new PortExtenderBasedMetaDataProvider(dataContextExtender, 0, JSONWriterDataContextMetaData::extractExampleSetMetaData), true, Ontology.ATTRIBUTE_VALUE)));

        // Every parameter, inherited ones included, is shown as non-expert.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;

    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
