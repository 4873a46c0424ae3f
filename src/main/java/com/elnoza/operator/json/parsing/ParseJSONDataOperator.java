/*
 * Parses a JSON string held in a nominal attribute of each input row and emits the example sets
 * built by the connected parse specifications, one output per specification input. The constructor
 * starts the port extender and adds a meta data rule that forwards each connected specification's
 * example set definition. doWork reads the specifications, builds creators through JSONTools, and
 * can extend the first creator with the input's other attributes. It then parses every row with
 * its own parser, passing the same creators to each call. The creators are reset after each row,
 * and the map returned for the last row is the one delivered.
 */
package com.elnoza.operator.json.parsing;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParseJSONDataOperator extends LicensedOperator {

    private static final String PARAMETER_ATTRIBUTE = "attribute";
    private static final String PARAMETER_KEEP_EXAMPLE_SET = "keep_example_set";
    /**
     * A single shared factory, from which each row gets its own parser.
     */
    private static JsonFactory JSON_FACTORY = new JsonFactory();

	private InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);

	/**
	 * Each pair couples a parse specification input with an example set output, and the output
	 * order follows the specification order.
	 */
	private NamedOneToOneExtender parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set", getInputPorts(), getOutputPorts());

	public ParseJSONDataOperator(OperatorDescription description) {
		super(description);

		parseSpecificationExtender.start();
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
					if (pair.getInputPort().isConnected()) {
						MetaData metaData = pair.getInputPort().getMetaData();
						// Unconnected pairs get no meta data. Connected ones get a clone of the
						// specification's definition, or empty example set meta data when the
						// input carries no specification meta data.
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
		// Without a license nothing is read or delivered.
		if (isLicensed == false) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

        ExampleSet dataSet = exampleSetInputPort.getData(ExampleSet.class);
        List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);
        String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE);
        boolean keepExampleSet = getParameterAsBoolean(PARAMETER_KEEP_EXAMPLE_SET);

        // The attribute is looked up by name, so a renamed or dropped attribute fails here with
        // its name in the error.
        Attribute jsonAttribute = dataSet.getAttributes().get(attributeName);
        if (jsonAttribute == null) {
            throw new UserError(this, "web_automation.json.attribute_missing", attributeName);
        }
        if (!jsonAttribute.isNominal()) {
            throw new UserError(this, "web_automation.json.source_attribute_must_be_nominal", attributeName);
        }
        // Creators are kept in insertion order, so the first entry taken below is the first
        // specification's creator.
        LinkedHashMap<Integer, ExampleSetCreator> creators = JSONTools.createCreators(parserSpecifications);
        ExampleSetCreator firstCreator = null;

        // With no creators there is nothing to extend, firstCreator stays null and rows are not
        // copied.
        if (keepExampleSet && !creators.isEmpty()) {
            // The arrays get one slot per attribute except the JSON one, and the loop must skip it
            // exactly once to fill them. For example, 5 attributes including the JSON one give 4
            // slots.
            String[] additionalNames = new String[dataSet.getAttributes().allSize() - 1];
            int[] additionalTypes = new int[additionalNames.length];
            Iterator<Attribute> additionalAttributes = dataSet.getAttributes().allAttributes();
            int i = 0;
            while (additionalAttributes.hasNext()) {
                Attribute additionalAttribute = additionalAttributes.next();
                // Reference comparison is enough here because jsonAttribute came from this same
                // attribute set.
                if (additionalAttribute == jsonAttribute) {
                    continue;
                }
                additionalNames[i] = additionalAttribute.getName();
                additionalTypes[i] = additionalAttribute.getValueType();
                i++;
            }

            Map.Entry<Integer, ExampleSetCreator> firstEntry = creators.entrySet().iterator().next();
            Integer key = firstEntry.getKey();
            // The first creator is swapped for an extended instance whose extra columns take the
            // names and value types gathered above. replace keeps its key and its place in the
            // ordered map.
            firstCreator = firstEntry.getValue().getExtendedInstance(additionalNames, additionalTypes);
            creators.replace(key, firstCreator);
        }

        // Stays null when the input has no rows, and in that case nothing is delivered.
        LinkedHashMap<Integer, ExampleSet> sets = null;
        for (Example dataExample : dataSet) {
            // The non-JSON values of this row are set on the first creator before its JSON is
            // parsed.
            if (firstCreator != null) {
                Iterator<Attribute> attributesIterator = dataExample.getAttributes().allAttributes();
                while (attributesIterator.hasNext()) {
                    Attribute copyAttribute = attributesIterator.next();
                    if (copyAttribute == jsonAttribute) {
                        continue;
                    }
                    double exampleValue = dataExample.getValue(copyAttribute);

                    // Missing values go in as NaN, nominal values by their string, and all others
                    // by their numeric value.
                    if (Double.isNaN(exampleValue)) {
                        firstCreator.setValue(copyAttribute.getName(), Double.NaN);
                    } else if (copyAttribute.isNominal()) {
                        firstCreator.setValue(copyAttribute.getName(), dataExample.getValueAsString(copyAttribute));
                    } else {
                        firstCreator.setValue(copyAttribute.getName(), exampleValue);
                    }
                }
            }
            // This reads the raw JSON text, which is valid because the attribute was checked to be
            // nominal above.
            String jsonString = dataExample.getNominalValue(jsonAttribute);
            try (JsonParser jsonParser = JSON_FACTORY.createParser(jsonString)) {
                // Each row overwrites sets, so only the map returned for the last row reaches the
                // outputs.
                sets = JSONTools.parseJSON(parserSpecifications, jsonParser, creators);

                // Every creator is reset after each row so that the next row starts without this
                // row's pending values.
                for (Map.Entry<Integer, ExampleSetCreator> entry : creators.entrySet()) {
                    entry.getValue().resetRow();
                }

            } catch (JsonParseException e) {
                throw new OperatorException("web_automation.illegal_json", null, new Object[0]);
            } catch (IOException e) {
                throw new OperatorException("web_automation.io_error", null, new Object[0]);
            } catch (UserError e) {
                e.setOperator(this);
                throw e;
            }
        }
        if (sets != null) {
            // The sets are delivered in map order, which matches the order of the specification
            // ports.
            parseSpecificationExtender.deliver(new LinkedList<ExampleSet>(sets.values()));
        }

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

        // Only nominal attributes of the example set input can be chosen, which matches the check
        // in doWork.
        ParameterTypeAttribute type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE,
                "The attribute containing the JSON fragments that shall be imported.", exampleSetInputPort, false,
                Ontology.NOMINAL);
		type.setExpert(false);
		types.add(type);

        // Defaults to true and is not an expert setting, so the first output carries the input
        // columns unless it is turned off.
        types.add(new ParameterTypeBoolean(PARAMETER_KEEP_EXAMPLE_SET,
                "If checked the first delivered example set will contain the original, data set, with the exception of the JSON attribute..",
                true, false));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
	}
}
