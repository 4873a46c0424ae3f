/*
 * Configures JSON parser specifications to copy the value at their current path into one typed
 * example set attribute named by the parameters. The metadata rule adds that attribute to a clone
 * of each incoming specification metadata. At run time each specification object gets the
 * attribute in its builder, a value action chosen by type, and reset leave actions on every prefix
 * of its current path, using one DateFormat built from the date pattern and time zone. The objects
 * are then passed on to the paired outputs.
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
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ExtractJSONValueOperator extends LicensedOperator {

    /**
     * Holds the name of an Ontology value type; mapName turns it into the type constant in both
     * the metadata rule and doWork.
     */
    public static final String PARAMETER_ATTRIBUTE_TYPE = "attribute_type";

    public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";

    public static final String PARAMETER_DATE_FORMAT = "date_format";

    public static final String PARAMETER_TIME_ZONE = "time_zone";

    private OneToOneExtender parseSpecificationExtender = new OneToOneExtender("parse specifications", getInputPorts(), getOutputPorts());

    public ExtractJSONValueOperator(final OperatorDescription description) {
        super(description);

        parseSpecificationExtender.start();
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                // Each connected input's specification metadata is cloned, and the copy gains the
                // configured attribute before it is delivered on the paired output.
                for (OneToOneExtender.PortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        if (metaData instanceof JSONParserSpecificationMetaData) {
                            JSONParserSpecificationMetaData specMD = ((JSONParserSpecificationMetaData) metaData.clone());
                            try {
                                String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
                                int attributeValueType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(getParameterAsString(PARAMETER_ATTRIBUTE_TYPE));
                                specMD.addAttribute(attributeName, attributeValueType);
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

        // A single format instance serves the date actions of every object in this run; a
        // malformed pattern surfaces as IllegalArgumentException and becomes a user error.
        DateFormat dateFormat;

        try {
            dateFormat = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT));
        } catch (IllegalArgumentException e) {
            throw new UserError(this, "invalid_date_format", new Object[] { e, getParameterAsString(PARAMETER_DATE_FORMAT), e.getMessage() });
        }
        // The time zone is an index into Tools.getAllTimeZones(), so values below 0 or at least
        // the number of zones are rejected before the lookup.
        int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);
        if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
            throw new UserError(this, 205, new Object[] { PARAMETER_TIME_ZONE });
        }
        dateFormat.setTimeZone(Tools.getTimeZone(timeZone));

        for (JSONParserSpecificationObject parserObject : parserObjects) {
            if (parserObject != null) {
                // Unlike property extraction, the value is read at the current path itself rather
                // than at a path built from a property element.
                PathElement[] path = parserObject.getCurrentPath();
                ExampleSetCreatorBuilder setBuilder = parserObject.getExampleSetCreatorBuilder();

                // Name and type are read again for each object, so every object gets the same
                // attribute.
                String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
                int attributeValueType = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(getParameterAsString(PARAMETER_ATTRIBUTE_TYPE));

                setBuilder.addAttribute(attributeName, attributeValueType);

                ParseAction setValueAction = null;
                // Integer and other numerical types both get the numeric action, nominal gets the
                // nominal action, and date-time gets the date action with the shared format.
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

                // One reset leave action per prefix of the current path, all pointing at the same
                // value action: for [a, b] the hooks are [a] and [a, b]; an empty path adds none.
                PathElement[] currentPath = parserObject.getCurrentPath();
                for (int i = 0; i < currentPath.length; i++) {
                    PathElement[] hookPath = new PathElement[i + 1];
                    System.arraycopy(currentPath, 0, hookPath, 0, i + 1);
                    parserObject.addLeaveAction(new ResetScopeParseAction(hookPath, setValueAction));
                }
            }
        }
        // The objects extended above are forwarded on the paired outputs.
        parseSpecificationExtender.passDataThrough();
    }

    /**
     * Declares attribute name, attribute type, date pattern defaulting to yyyy-MM-dd HH:mm:ss and
     * the time zone defaulting to the preferred zone, then marks all parameters, inherited ones
     * included, as non-expert.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The name of the attribute", false, false));
        types.add(new ParameterTypeCategory(PARAMETER_ATTRIBUTE_TYPE, "The attribute value type", Ontology.VALUE_TYPE_NAMES, 7, false));
        types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));
        types.add(new ParameterTypeCategory(PARAMETER_TIME_ZONE, "The time zone used for the date objects if not specified in the date string itself.", Tools.getAllTimeZones(), Tools.getPreferredTimeZoneIndex()));
        for(ParameterType typeI : types){
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
