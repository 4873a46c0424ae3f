/*
 * Turns a nested subprocess of JSON specification operators into a JSON document, delivered as an
 * in-memory file object. Each outer input port is mirrored to an inner source. Example sets
 * arriving there are wrapped as data context objects, numbered by port position, and passed in.
 * The subprocess then runs, and its inner sink must yield one writer specification. Only after
 * that are the same example sets registered in a WriteContext under the same numbers and the
 * writer's function invoked, so the JSON is produced here and not while the inner operators run.
 */
package com.elnoza.operator.json.writing;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.elnoza.json.WriteContext;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONWriterDataContextObject;
import com.elnoza.objects.JSONWriterSpecificationObject;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class WriteJSONOperator extends LicensedOperatorChain {

    public static final String PARAMETER_HUMAN_READABLE_JSON = "write_human_readable_json";
    /**
     * Pairs each outer input port one to one with an inner source; the list it yields in doWork
     * has one entry per port, and entries may be null, which doWork handles.
     */
    private OneToOneExtender dataExtender = new OneToOneExtender("data contexts", getInputPorts(), getSubprocess(0).getInnerSources());
    private InputPort writerInputPort = getSubprocess(0).getInnerSinks().createPort("writer specification");

    private OutputPort fileObjectOutputPort = getOutputPorts().createPort("file object");

    public WriteJSONOperator(OperatorDescription description) {
        super(description, "Specification");

        dataExtender.start();

        // Inner sources get context metadata built from the outer example set metadata, or from
        // empty example set metadata when the source carries anything else.
        getTransformer().addRule(dataExtender.makeTransformationRule(sourceMetaData -> {
            if (sourceMetaData instanceof ExampleSetMetaData) {
                return new JSONWriterDataContextMetaData((ExampleSetMetaData) sourceMetaData);
            }
            return new JSONWriterDataContextMetaData(new ExampleSetMetaData());
        }));
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

        getTransformer().addGenerationRule(fileObjectOutputPort, FileObject.class);

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        List<ExampleSet> sets = dataExtender.getDataOrNull(ExampleSet.class);

        List<JSONWriterDataContextObject> contextSpecs = new LinkedList<>();
        // The index counts every port, including those with null data, so a context's data set id
        // is its port position; e.g. data on ports 0 and 2 gives [context 0, null, context 2].
        int i = 0;
        for (ExampleSet set : sets) {
            if (set != null) {
                contextSpecs.add(new JSONWriterDataContextObject(i, new LinkedList<>(), new ExampleSetMetaData(set, true, false)));
            } else {
                contextSpecs.add(null);
            }
            i++;
        }

        dataExtender.deliver(contextSpecs);
        getSubprocess(0).execute();

        WriteContext context = new WriteContext();

        i = 0;
        // Registration reuses the same index scheme as the contexts above, so the data set ids
        // captured by inner write functions resolve to the matching example set.
        for (ExampleSet set : sets) {
            if (set != null) {
                context.registerData(i, set);
            }
            i++;
        }

        JSONWriterSpecificationObject writerSpec = writerInputPort.getData(JSONWriterSpecificationObject.class);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            JsonFactory factory = new JsonFactory();
            JsonGenerator out = factory.createGenerator(outputStream);
            if (getParameterAsBoolean(PARAMETER_HUMAN_READABLE_JSON)) {
                out.useDefaultPrettyPrinter();
            }
            // True marks the root element, so the top-level array or object is written without a
            // property name.
            writerSpec.getWriteFunction().write(out, context, true);
            // The generator buffers its output; flushing before toByteArray makes the bytes hold
            // the whole document.
            out.flush();

            fileObjectOutputPort.deliver(new BufferedFileObject(outputStream.toByteArray()));
        } catch (IOException e) {
            throw new OperatorException("Error during write.", e);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Off by default; when on, doWork switches the generator to its default pretty printer.
        types.add(new ParameterTypeBoolean(PARAMETER_HUMAN_READABLE_JSON, "If selected the written JSON will be human readable using intendation. Disable for machine to machine communication to reduce overhead.", false, false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }
}
