/*
 * Builds on a JSON parse specification so that an inner subprocess works inside an array, then
 * steps back out of that array in every specification the subprocess returns. doWork takes the
 * incoming specification, or a fresh one, and pushes path elements for an optional property name
 * and for the chosen array type. It can register an integer ID attribute and a constant attribute
 * holding the property name, each with an action at the current path and reset hooks on leaving
 * enclosing scopes. A clone of the attribute builder, taken before the subprocess runs, lets
 * attributes added inside be found by difference. After execution the pushed path elements are
 * popped in reverse so each returned specification ends at its starting path.
 */
package com.elnoza.operator.json.parsing.specifications;

import com.elnoza.json.actions.CreateIDParseAction;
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.Collections;
import java.util.List;

public class ProcessJSONArrayOperator extends OrderedPortOperatorChain {


    public static final String PARAMETER_PROPERTY_NAME = "property_name";
    public static final String PARAMETER_ARRAY_TYPE = "array_type";
    public static final String PARAMETER_CREATE_ID = "create_id_attribute";
    public static final String PARAMETER_ID_ATTRIBUTE_NAME = "id_attribute_name";
    public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";

    // the constant int values for the array_type param
    private static final int ARRAY_TYPE_SCALAR_ARRAY = 0;
    /**
     * Each constant equals the index of its label in the array_type category built in
     * getParameterTypes: "scalar values" is 0, "objects" is 1 and "arrays" is 2.
     */
    private static final int ARRAY_TYPE_OBJECT_ARRAY = 1;
    private static final int ARRAY_TYPE_NESTED_ARRAY = 2;

    /**
     * Forwards any number of outer inputs unchanged to matching inner sources of the subprocess.
     */
    private OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(), getSubprocess(0).getInnerSources()).startAndReturn();

    /**
     * Optional outer input for the specification to extend; its inner counterpart below receives
     * the specification after the array path has been pushed.
     */
    private InputPort parserObjectInput = getInputPorts().createPort("parse specification");
    private OutputPort innerParserObjectSource = getSubprocess(0).getInnerSources().createPort("parse specification");

    /**
     * Collects the specifications from the inner sinks and exposes them as the outer outputs; it
     * is started in the constructor rather than here.
     */
    private OneToOneExtender parseSpecificationExtender = new OneToOneExtender("parse specifications", getSubprocess(0).getInnerSinks(), getOutputPorts());

    public ProcessJSONArrayOperator(OperatorDescription description) {
        super(description, "Process Object");
        parseSpecificationExtender.start();

        // a parser specification is optional
        parserObjectInput.addPrecondition(new SimplePrecondition(parserObjectInput, new JSONParserSpecificationMetaData(), false));

        // pass the meta data to the inner places
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                MetaData metaData = parserObjectInput.getMetaData();
                // When no specification is connected, empty specification metadata is used,
                // matching doWork, which creates a default specification in that case.
                if (metaData == null) {
                    metaData = new JSONParserSpecificationMetaData();
                }

                // set the new metadata
                innerParserObjectSource.deliverMD(metaData);
            }
        });

        // Rules follow the data flow: outer inputs into the subprocess, the subprocess itself,
        // then inner sinks out to the outer outputs.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessesTransformationRule(this));
        getTransformer().addRule(parseSpecificationExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Null when no specification arrives, which selects the default branch below.
        JSONParserSpecificationObject inputSpecification = parserObjectInput.getDataOrNull(JSONParserSpecificationObject.class);

        // create a default specification if there is none yet
        boolean isPropertyOfObject = false;
        // A fresh specification starts at the root, so property_name is ignored and only array
        // elements are pushed.
        if (inputSpecification == null) {
            inputSpecification = new JSONParserSpecificationObject();
        } else {
            // if the specification is not null, then we need to advance the context path
            if (isParameterSet(PARAMETER_PROPERTY_NAME) && !getParameterAsString(PARAMETER_PROPERTY_NAME).trim().isEmpty()) {
                inputSpecification.pushContextPathElement(new PathElement(getParameterAsString(PARAMETER_PROPERTY_NAME)));
                isPropertyOfObject = true;
            }
        }

        boolean isScalar = false;
        // Scalar arrays push ARRAY_ELEMENT and VALUE_ELEMENT, object arrays push ARRAY_ELEMENT and
        // OBJECT_ELEMENT, and nested arrays or any other value push only ARRAY_ELEMENT.
        switch (getParameterAsInt(PARAMETER_ARRAY_TYPE)) {
            case ARRAY_TYPE_SCALAR_ARRAY:
                inputSpecification.pushContextPathElement(PathElement.ARRAY_ELEMENT);
                inputSpecification.pushContextPathElement(PathElement.VALUE_ELEMENT);
                isScalar = true;
                break;
            case ARRAY_TYPE_OBJECT_ARRAY:
                inputSpecification.pushContextPathElement(PathElement.ARRAY_ELEMENT);
                inputSpecification.pushContextPathElement(PathElement.OBJECT_ELEMENT);
                break;
            case ARRAY_TYPE_NESTED_ARRAY:
            default:
                inputSpecification.pushContextPathElement(PathElement.ARRAY_ELEMENT);
                break;
        }
        // The ID action is bound to the full current path, and a reset hook is added for every
        // prefix including the full path: for [p, ARRAY, OBJECT] the hooks sit at [p], [p, ARRAY]
        // and [p, ARRAY, OBJECT].
        if (getParameterAsBoolean(PARAMETER_CREATE_ID)) {
            inputSpecification.getExampleSetCreatorBuilder().addAttribute(getParameterAsString(PARAMETER_ID_ATTRIBUTE_NAME), Ontology.INTEGER);
            CreateIDParseAction idAction = new CreateIDParseAction(getParameterAsString(PARAMETER_ID_ATTRIBUTE_NAME),
                    inputSpecification.getCurrentPath());
            inputSpecification.addAction(idAction);
            PathElement[] currentPath = inputSpecification.getCurrentPath();
            for (int i = 0; i < currentPath.length; i++) {
                PathElement[] hookPath = new PathElement[i + 1];
                System.arraycopy(currentPath, 0, hookPath, 0, i + 1);
                inputSpecification.addLeaveAction(new ResetScopeParseAction(hookPath, idAction));
            }
        }
        // The constant value stored is the property_name parameter. Hooks cover every prefix
        // except the full path (the loop stops at length - 1), so [p, ARRAY, OBJECT] gets hooks at
        // [p] and [p, ARRAY] only.
        String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
        if (attributeName != null && !attributeName.isEmpty()) {
            inputSpecification.getExampleSetCreatorBuilder().addAttribute(attributeName, Ontology.POLYNOMINAL);
            ParseAction setValueAction = new SetNominalConstantParseAction(attributeName, inputSpecification.getCurrentPath(),
                    getParameterAsString(PARAMETER_PROPERTY_NAME));
            inputSpecification.addAction(setValueAction);
            PathElement[] currentPath = inputSpecification.getCurrentPath();
            for (int i = 0; i < currentPath.length - 1; i++) {
                PathElement[] hookPath = new PathElement[i + 1];
                System.arraycopy(currentPath, 0, hookPath, 0, i + 1);
                inputSpecification.addLeaveAction(new ResetScopeParseAction(hookPath, setValueAction));
            }
        }
        // Snapshot taken after the ID and constant attributes are added, so the difference
        // computed later lists only attributes created inside the subprocess.
        ExampleSetCreatorBuilder originalBuilder = inputSpecification.getExampleSetCreatorBuilder().clone();

        // pass the data from inputs to the subprocess
        inputExtender.passDataThrough();
        innerParserObjectSource.deliver(inputSpecification);
        getSubprocess(0).execute();

        // leave the array context again in every returned specification
        List<JSONParserSpecificationObject> specifications = parseSpecificationExtender.getDataOrNull(JSONParserSpecificationObject.class);
        for (JSONParserSpecificationObject specification : specifications) {
            if (specification != null) {
                List<String> addedAttributes = ExampleSetCreatorBuilder.computeDifference(originalBuilder, specification.getExampleSetCreatorBuilder());
                // For non-scalar arrays the attributes added inside are reset at the element path,
                // before it is popped; scalar arrays get no such reset.
                if (!isScalar && !addedAttributes.isEmpty()) {
                    specification.addAction(new ResetRowParseAction(specification.getCurrentPath(), addedAttributes));
                }
                // For the three defined types the pops mirror the pushes made above: two elements
                // for scalar and object arrays, one for nested arrays.
                switch (getParameterAsInt(PARAMETER_ARRAY_TYPE)) {
                    case ARRAY_TYPE_SCALAR_ARRAY:
                        specification.popContextPathElement();
                        specification.popContextPathElement();
                        break;
                    case ARRAY_TYPE_OBJECT_ARRAY:
                        specification.popContextPathElement();
                        specification.popContextPathElement();
                        break;
                    case ARRAY_TYPE_NESTED_ARRAY:
                        specification.popContextPathElement();
                        break;
                }
                if (isPropertyOfObject) {
                    // if the property was an object, we also leave that
                    specification.popContextPathElement();
                }
                // This reset is added after popping, so it is bound to the path outside the array.
                if (attributeName != null && !attributeName.isEmpty()) {
                    specification.addAction(new ResetRowParseAction(specification.getCurrentPath(), Collections.singletonList(attributeName)));
                }
            }
        }

        // The modified specifications are placed on the inner sinks again and then copied to the
        // matching outer outputs.
        parseSpecificationExtender.deliver(specifications);
        parseSpecificationExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeString(PARAMETER_PROPERTY_NAME,
                "The property name of the object that shall be processed.", true);
        // Whether this parameter applies depends on the connection state of the parse
        // specification input.
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> parserObjectInput, false, true));
        type.setExpert(false);
        types.add(type);
        types.add(new ParameterTypeCategory(PARAMETER_ARRAY_TYPE,
                "Select whether the array contains scalar values, complex objects or if it is an array of arrays.",
                new String[] { "scalar values", "objects", "arrays" }, ARRAY_TYPE_OBJECT_ARRAY, false));
        types.add(new ParameterTypeBoolean(PARAMETER_CREATE_ID,
                "If checked an id will be created for every entry of this array. Can be useful if the order and indices inside the array matter.",
                false));
        types.add(type = new ParameterTypeString(PARAMETER_ID_ATTRIBUTE_NAME, "The name of the created id attribute", true));
        // Only relevant when create_id_attribute is true.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_ID, true, true));

        type = new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME,
                "If filled, the name of this property will be placed into the attribute. That can be used if data of different properties can be stored into one table to differenciate where they are taken from.",
                true);
        type.setExpert(false);
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> parserObjectInput, false, true));
        types.add(type);

        // Also clears the expert flag on parameters inherited from the superclass.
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
