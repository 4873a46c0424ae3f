/*
 * Adds one phonetic-code column for each selected nominal attribute, using an Apache Commons Codec
 * encoder chosen by the encoding_method parameter. doWork delivers a clone of the input on the
 * "ori" port and then chooses the encoder. For every selected attribute it creates a nominal
 * "Encoded_" attribute, registers it in the example table and in the attributes, and then fills it
 * example by example with the encoded string. The constructor's metadata rules mirror this,
 * passing metadata to "ori" unchanged and adding the same "Encoded_" attributes for "out".
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;
import java.util.Set;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Caverphone2;
import org.apache.commons.codec.language.ColognePhonetic;
import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.commons.codec.language.Metaphone;
import org.apache.commons.codec.language.Nysiis;
import org.apache.commons.codec.language.RefinedSoundex;
import org.apache.commons.codec.language.Soundex;
import org.apache.commons.codec.language.bm.BeiderMorseEncoder;

public class PhoneticEncoding extends Operator {

	/**
	 * Set in doWork from the encoding_method index and then used for every value of that run.
	 */
	private StringEncoder encoder;

	public static final String PARAMETER_ENCODING_METHOD = "encoding_method";

	/**
	 * The position in this array is the category index handled by the switch in doWork, so the
	 * order of the names and the cases must match.
	 */
	private static final String[] ENCODINGTYPES = { "BeiderMorse", "Caverphone2", "Cologne Phonetic",
			"Double Metaphone", "Metaphone", "NYSIIS", "Refined Soundex", "Soundex" };

	private InputPort exampleSetInput = getInputPorts().createPort("exa", ExampleSet.class);
	private OutputPort outputPort = getOutputPorts().createPort("out");
	private OutputPort oriPort = getOutputPorts().createPort("ori");
    private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput,
            Ontology.NOMINAL);

    static {
        // Runs once when the class loads, registering the name "Encoding Method" with the process
        // XML filter as a replacement tied to the encoding_method key.
        ParameterReplacementProcessXMLFilter.registerReplacement(PhoneticEncoding.class, "Encoding Method", PARAMETER_ENCODING_METHOD);
    }
	public PhoneticEncoding(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, oriPort);
		getTransformer().addRule(
				new ExampleSetPassThroughRule(exampleSetInput, outputPort, SetRelation.EQUAL) {

					@Override
					public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
						// add one encoded attribute per selected attribute
						ExampleSetMetaData metaDataSubset = attributeSelector.getMetaDataSubset(metaData, false);
						for (AttributeMetaData a: metaDataSubset.getAllAttributes()) {
							// Uses the same "Encoded_" prefix and nominal type as doWork, so the
							// metadata names match the attributes that are actually created.
							metaData.addAttribute(new AttributeMetaData("Encoded_" + a.getName(), Ontology.NOMINAL));
						}
						return metaData;
					}
				});
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet input = exampleSetInput.getData(ExampleSet.class);

		// passes ExampleSet to "ori" port
		oriPort.deliver(input.clone());

		int encodingMethod = this.getParameterAsInt(this.PARAMETER_ENCODING_METHOD);

		// Cases 0 to 7 follow the order of ENCODINGTYPES; the parameter's default of 7 selects
		// Soundex.
		switch (encodingMethod) {
			case 0:
				encoder = new BeiderMorseEncoder();
				break;
			case 1:
				encoder = new Caverphone2();
				break;
			case 2:
				encoder = new ColognePhonetic();
				break;
			case 3:
				encoder = new DoubleMetaphone();
				break;
			case 4:
				encoder = new Metaphone();
				break;
			case 5:
				encoder = new Nysiis();
				break;
			case 6:
				encoder = new RefinedSoundex();
				break;
			case 7:
				encoder = new Soundex();
				break;
			default:
				break;
		}


		Attributes attributes = input.getAttributes();
		Set<Attribute> attributesToConvert  = attributeSelector.getAttributeSubset(input, false);
		// create attribute for encoded values
		Attribute converted_attributes[] = new Attribute[attributesToConvert.size()];
		int i=0;
		for (Attribute nominalAttribute : attributesToConvert) {
			String newAttributeName = "Encoded_" + nominalAttribute.getName();
			converted_attributes[i] = AttributeFactory.createAttribute(newAttributeName, Ontology.NOMINAL);
			// The table index is set before the attribute is added to the example table and to the
			// regular attributes.
			converted_attributes[i].setTableIndex(attributes.size());
			input.getExampleTable().addAttribute(converted_attributes[i]);
			attributes.addRegular(converted_attributes[i]);
			i++;
		}
		// fill attribute with values
		for (Example e : input) {
			// i restarts for each example, so converted_attributes[i] lines up with the set's
			// iteration order, which stays the same because the set is not changed between the two
			// loops.
			i = 0;
			for (Attribute a : attributesToConvert) {

				// for each example;
				String currentValue = e.getValueAsString(a);
				String encodedValue = null;
				try {
					encodedValue = encoder.encode(currentValue);
				} catch (EncoderException ex) {
					ex.printStackTrace();
				}
				e.setValue(converted_attributes[i], encodedValue);
				i++;
			}
		}
		// The same input object gets the new columns and goes to "out", while "ori" holds the
		// earlier clone.
		outputPort.deliver(input);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
        types.addAll(attributeSelector.getParameterTypes());
		// Category default 7 is Soundex; the attribute selector's parameters come before this one
		// in the list.
		types.add(new ParameterTypeCategory(PARAMETER_ENCODING_METHOD, "Encoding method to use.",
				ENCODINGTYPES, 7, false));

		return types;
	}
}
