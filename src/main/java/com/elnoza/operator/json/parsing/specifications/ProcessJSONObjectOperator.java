/*
 * Builds on a JSON parse specification so that an inner subprocess works inside a JSON object,
 * then steps back out of it in every specification the subprocess returns. With an incoming
 * specification, doWork pushes a property name element and then an object element. Without one, it
 * starts a fresh specification at the root object and pushes only the object element. An optional
 * constant attribute holding the property name is registered with reset hooks. After the
 * subprocess runs, attributes it added get a row reset (but not for a fresh specification), and
 * the pushed elements are popped.
 */
package com.elnoza.operator.json.parsing.specifications;

import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.json.actions.ResetRowParseAction;
import com.elnoza.json.actions.ResetScopeParseAction;
import com.elnoza.json.actions.SetNominalConstantParseAction;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.OrderedPortOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.SubprocessesTransformationRule;
import com.elnoza.tools.ExampleSetCreatorBuilder;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.Collections;
import java.util.List;

public class ProcessJSONObjectOperator extends OrderedPortOperatorChain {

    public static final String PARAMETER_PROPERTY_NAME = "property_name";
    public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";

    /**
     * Forwards any number of outer inputs unchanged to matching inner sources of the subprocess.
     */
    private OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(), getSubprocess(0).getInnerSources()).startAndReturn();

    private InputPort parserObjectInput = getInputPorts().createPort("parse specification");
    private OutputPort innerParserObjectSource = getSubprocess(0).getInnerSources().createPort("parse specification");

    /**
     * Collects the specifications from the inner sinks and exposes them as the outer outputs; it
     * is started in the constructor.
     */
    private OneToOneExtender parseSpecificationExtender = new OneToOneExtender("parse specifications", getSubprocess(0).getInnerSinks(), getOutputPorts());

    public ProcessJSONObjectOperator(OperatorDescription description) {
        super(description, "Process Object");
        parseSpecificationExtender.start();

        // a parser specification is optional
        parserObjectInput.addPrecondition(new SimplePrecondition(parserObjectInput, new JSONParserSpecificationMetaData(), false));

        // pass the meta data to the inner places
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                MetaData metaData = parserObjectInput.getMetaData();
                // Without an incoming specification, empty metadata is used, matching the fresh
                // specification doWork creates.
                if (metaData == null) {
                    metaData = new JSONParserSpecificationMetaData();
                }

                // set the new metadata
                innerParserObjectSource.deliverMD(metaData);
            }
        });

        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessesTransformationRule(this));
        getTransformer().addRule(parseSpecificationExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        JSONParserSpecificationObject parserObject = parserObjectInput.getDataOrNull(JSONParserSpecificationObject.class);

        boolean initial = false;
        // initial marks the root case: no property element is pushed, and later only one element
        // is popped and no added-attribute reset is made.
        if (parserObject == null) {
            parserObject = new JSONParserSpecificationObject();
            initial = true;
        } else {
            // The property element is pushed whenever an incoming specification exists, without
            // checking the parameter's value.
            parserObject.pushContextPathElement(new PathElement(getParameterAsString(PARAMETER_PROPERTY_NAME)));
        }
        parserObject.pushContextPathElement(PathElement.OBJECT_ELEMENT);
        String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
        if (attributeName != null && !attributeName.isEmpty()) {
            parserObject.getExampleSetCreatorBuilder().addAttribute(attributeName, Ontology.POLYNOMINAL);
            ParseAction setValueAction = new SetNominalConstantParseAction(attributeName, parserObject.getCurrentPath(),
                    getParameterAsString(PARAMETER_PROPERTY_NAME));
            parserObject.addAction(setValueAction);
            PathElement[] currentPath = parserObject.getCurrentPath();
            // The hooks skip the full path: [p, OBJECT] gets one hook at [p], while the root path
            // [OBJECT] gets none.
            for (int i = 0; i < currentPath.length - 1; i++) {
                // If the attribute name is filled, then whenever this scope is left, the value must be reseted to missing (for the next iteration). 
                PathElement[] hookPath = new PathElement[i + 1];
                System.arraycopy(currentPath, 0, hookPath, 0, i + 1);
                parserObject.addLeaveAction(new ResetScopeParseAction(hookPath, setValueAction));
            }
        }
        // Snapshot taken after the constant attribute is added, so the later difference lists only
        // attributes created inside the subprocess.
        ExampleSetCreatorBuilder originalBuilder = parserObject.getExampleSetCreatorBuilder().clone();

        // pass the data from inputs to the subprocess
        inputExtender.passDataThrough();
        innerParserObjectSource.deliver(parserObject);
        getSubprocess(0).execute();

        // leave the object context again in every returned specification
        List<JSONParserSpecificationObject> specifications = parseSpecificationExtender.getDataOrNull(JSONParserSpecificationObject.class);
        for (JSONParserSpecificationObject specification : specifications) {
            if (specification != null) {
                if (!initial) {
                    // Attributes added by the subprocess are reset at the object path, before it
                    // is popped.
                    List<String> addedAttributes = ExampleSetCreatorBuilder.computeDifference(originalBuilder, specification.getExampleSetCreatorBuilder());
                    if (!addedAttributes.isEmpty()) {
                        specification.addAction(new ResetRowParseAction(specification.getCurrentPath(), addedAttributes));
                    }
                }
                // The first pop removes OBJECT_ELEMENT; the second, only when not initial, removes
                // the property element pushed at the start.
                specification.popContextPathElement();
                if (!initial) {
                    specification.popContextPathElement();
                }
                if (attributeName != null && !attributeName.isEmpty()) {
                    // Bound to the path outside the object, because the pops have already
                    // happened.
                    specification.addAction(new ResetRowParseAction(specification.getCurrentPath(), Collections.singletonList(attributeName)));
                }
            }
        }

        parseSpecificationExtender.deliver(specifications);
        parseSpecificationExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeString(PARAMETER_PROPERTY_NAME,
                "The property name of the object that shall be processed.", true);
        // Its applicability depends on the connection state of the parse specification input, with
        // different condition flags than attribute_name below.
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> parserObjectInput, true, true));
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME,
                "If filled, the name of this property will be placed into the attribute. That can be used if data of different properties can be stored into one table to differenciate where they are taken from.",
                true);
        type.setExpert(false);
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> parserObjectInput, false, true));
        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
