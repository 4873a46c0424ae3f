/*
 * Configures JSON parser specifications to copy a list of JSON properties into typed example set
 * attributes. At design time the metadata rule clones each incoming specification metadata and
 * adds one attribute per configured property. At run time each specification object gets, per
 * property, a column in its example set builder, a value action chosen by the attribute type, and
 * reset leave actions on every prefix of its current path. All date actions share one DateFormat
 * built from the date pattern and time zone parameters. The extended objects are then passed on to
 * the paired outputs.
 */
package com.elnoza.operator.json.parsing.specifications;

import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.json.actions.ResetScopeParseAction;
import com.elnoza.json.actions.SetDateValueParseAction;
import com.elnoza.json.actions.SetNominalValueParseAction;
import com.elnoza.json.actions.SetNumericValueParseAction;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreatorBuilder;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ExtractJSONPropertiesOperator extends LicensedOperator {

    /**
     * Each list entry pairs a property name with an encoded tuple string holding the target
     * attribute's name and value-type name.
     */
    private static final String PARAMETER_PROPERTIES = "extract_properties";

    public static final String PARAMETER_DATE_FORMAT = "date_format";

    /**
     * Holds an index into Tools.getAllTimeZones(), which doWork checks before use.
     */
    private static final String PARAMETER_TIME_ZONE = "time zone";

    private OneToOneExtender parseSpecificationExtender = new OneToOneExtender("parse specifications", getInputPorts(), getOutputPorts());

    public ExtractJSONPropertiesOperator(final OperatorDescription description) {
        super(description);

        parseSpecificationExtender.start();
        // Predicts output metadata without running: each connected input's specification metadata
        // is cloned, and the copy, not the input's object, is extended and delivered.
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                for (OneToOneExtender.PortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        if (metaData instanceof JSONParserSpecificationMetaData) {
                            JSONParserSpecificationMetaData specMD = ((JSONParserSpecificationMetaData) metaData.clone());
                            try {
                                for (String[] propertyTupel : getParameterList(PARAMETER_PROPERTIES)) {
                                    // Entry index 1 is the encoded tuple; decoding it yields the
                                    // attribute name at index 0 and the value-type name at index
                                    // 1, which mapName turns into an Ontology value-type constant.
                                    String[] attributeTupel = ParameterTypeTupel.transformString2Tupel(propertyTupel[1]);
                                    String attributeName = attributeTupel[0];
                                    int attributeValueType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(attributeTupel[1]);
                                    specMD.addAttribute(attributeName, attributeValueType);
                                }
                            } catch (UndefinedParameterError e) {
                                // ignore
                            }
                            pair.getOutputPort().deliverMD(specMD);
                        } else {
                            // Metadata of any other kind only raises a warning, and this rule
                            // delivers nothing on the paired output.
                            pair.getInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, pair.getInputPort(), "wrong_type"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        List<JSONParserSpecificationObject> parserObjects = parseSpecificationExtender.getDataOrNull(JSONParserSpecificationObject.class);

        // One DateFormat is built per run and shared by every date action created below, across
        // all objects and properties.
        DateFormat dateFormat;

        // SimpleDateFormat rejects a malformed pattern with IllegalArgumentException, which is
        // reported as a user error with the pattern and the exception message.
        try {
            dateFormat = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT));
        } catch (IllegalArgumentException e) {
            throw new UserError(this, "invalid_date_format", new Object[] { getParameterAsString(PARAMETER_DATE_FORMAT), e.getMessage() });
        }
        int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);
        // The parameter is an index, so anything outside 0 to the number of known zones minus one
        // is rejected before the zone lookup.
        if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
            throw new UserError(this, 205, new Object[] { PARAMETER_TIME_ZONE });
        }
        dateFormat.setTimeZone(Tools.getTimeZone(timeZone));

        for (JSONParserSpecificationObject parserObject : parserObjects) {
            if (parserObject != null) {
                // Each property adds a column to this object's builder and registers the actions
                // that fill and reset it.
                ExampleSetCreatorBuilder setBuilder = parserObject.getExampleSetCreatorBuilder();
                for (String[] propertyTupel : getParameterList(PARAMETER_PROPERTIES)) {
                    String propertyName = propertyTupel[0];

                    String[] attributeTupel = ParameterTypeTupel.transformString2Tupel(propertyTupel[1]);
                    String attributeName = attributeTupel[0];
                    int attributeValueType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(attributeTupel[1]);

                    setBuilder.addAttribute(attributeName, attributeValueType);

                    // The specification object builds the action's path from the property element
                    // and the value element.
                    PathElement[] path = parserObject.getPath(new PathElement(propertyName), PathElement.VALUE_ELEMENT);
                    ParseAction setValueAction = null;
                    // Integer and other numerical types both get the numeric action, nominal gets
                    // the nominal action, and date-time gets the date action with the shared
                    // format.
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.NOMINAL)) {
                        setValueAction = new SetNominalValueParseAction(attributeName, path);
                    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.INTEGER)) {
                        setValueAction = new SetNumericValueParseAction(attributeName, path);
                    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.NUMERICAL)) {
                        setValueAction = new SetNumericValueParseAction(attributeName, path);
                    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeValueType, Ontology.DATE_TIME)) {
                        setValueAction = new SetDateValueParseAction(attributeName, dateFormat, path);
                    }
                    // TODO add else section with rather general string parser
                    parserObject.addAction(setValueAction);

                    // A reset leave action is registered for every prefix of the current path,
                    // each pointing at the same value action: for a current path [a, b, c] the
                    // hooks are [a], [a, b] and [a, b, c], so three leave actions per property; an
                    // empty current path adds none.
                    PathElement[] currentPath = parserObject.getCurrentPath();
                    for (int i = 0; i < currentPath.length; i++) {
                        PathElement[] hookPath = new PathElement[i + 1];
                        System.arraycopy(currentPath, 0, hookPath, 0, i + 1);
                        parserObject.addLeaveAction(new ResetScopeParseAction(hookPath, setValueAction));
                    }
                }
            }
        }
        // The objects extended above are forwarded on the paired outputs.
        parseSpecificationExtender.passDataThrough();
    }

    /**
     * Declares the property list, the date pattern defaulting to yyyy-MM-dd HH:mm:ss and the time
     * zone category defaulting to the preferred zone, then marks every parameter, inherited ones
     * included, as non-expert.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeList(PARAMETER_PROPERTIES,
                "The list of properties that are read from json and then put into the attribute with the specified name and type.",
                new ParameterTypeString("property", "The property to extract"),
                new ParameterTypeTupel("attribute_name_and_type", "The name and type of the attribute.",
                        new ParameterType[] { new ParameterTypeString("attribute_name", "The name of the attribute"), //
                                new ParameterTypeCategory("attribute_type", "The attribute value type", Ontology.VALUE_TYPE_NAMES, 7) }),
                false));
        types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));
        types.add(new ParameterTypeCategory(PARAMETER_TIME_ZONE, "The time zone used for the date objects if not specified in the date string itself.", Tools.getAllTimeZones(), Tools.getPreferredTimeZoneIndex()));
        for(ParameterType typeI : types){
            typeI.setExpert(false);
        }
        return types;
    }

    /**
     * All three operators in this package return the same extension-wide product information.
     */
    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
