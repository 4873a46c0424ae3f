/*
 * Parses a JSON document typed into the json parameter and delivers the example sets built by the
 * connected parse specifications on their paired outputs. The constructor starts the port extender
 * and adds a meta data rule that forwards each connected specification's example set definition.
 * doWork reads the specifications from the extender, parses the text with one parser and delivers
 * the resulting sets in order.
 */
package com.elnoza.operator.json.parsing;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.json.Parser;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Operator which emits example sets for a given JSON document
 *
 */
public class ParseJSONOperator extends LicensedOperator {

	private static final String PARAMETER_JSON = "json";
    private static JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Each pair couples a parse specification input with an example set output, and the output
     * order follows the specification order.
     */
    private NamedOneToOneExtender parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set", getInputPorts(), getOutputPorts());

    public ParseJSONOperator(OperatorDescription description) {
        super(description);

        parseSpecificationExtender.start();
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
                    if (pair.getInputPort().isConnected()) {
                        MetaData metaData = pair.getInputPort().getMetaData();
                        // Connected pairs get a clone of the specification's definition, or empty
                        // example set meta data when the input carries no specification meta data.
                        if (metaData != null && metaData instanceof JSONParserSpecificationMetaData) {
                            JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData) metaData.clone();
                            pair.getOutputPort().deliverMD(specMd.getExampleSetDefinition());
                        } else {
                            pair.getOutputPort().deliverMD(new ExampleSetMetaData());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Without a license the json text is never parsed.
        if (isLicensed == false) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);

        String json = getParameterAsString(PARAMETER_JSON);

        // The whole parameter text is one document, so a syntax error anywhere fails the entire
        // run.
        try (JsonParser jsonParser = JSON_FACTORY.createParser(json)) {
            Parser parser = new Parser();
            // The map keeps specification order, and that order decides which output receives
            // which set.
            LinkedHashMap<Integer, ExampleSet> sets = JSONTools.parseJSON(parserSpecifications, jsonParser);
            parseSpecificationExtender.deliver(new LinkedList<ExampleSet>(sets.values()));
        } catch (JsonParseException e) {
            throw new OperatorException("web_automation.illegal_json", e, new Object[0]);
        } catch (IOException e) {
            throw new OperatorException("web_automation.io_error", e, new Object[0]);
        } catch (UserError e) {
            // A UserError raised during parsing is bound to this operator before it is rethrown.
            e.setOperator(this);
            throw e;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeText type = new ParameterTypeText(PARAMETER_JSON, "The json code to read in.", TextType.GROOVY);
        // Not an expert parameter, so the json text is offered by default.
        type.setExpert(false);
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }
}
