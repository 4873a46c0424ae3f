/*
 * Replaces nominal values with phonetic codes: for each nominal attribute chosen by the subset
 * selector it adds a new nominal attribute named "Encoded_" plus the original name and fills it
 * with the encoded string. The encoding algorithm is picked from a category parameter whose index
 * maps to one Apache Commons Codec encoder. The constructor's meta data rules announce the same
 * "Encoded_" attributes on "out" and pass the input unchanged to "ori". doWork first creates all
 * new attributes, then walks the examples and writes one encoded value per selected attribute.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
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
     * Encoder chosen anew at the start of each doWork from the category parameter; it is shared by
     * all values of that run.
     */
    private StringEncoder encoder;

    public static final String PARAMETER_ENCODING_METHOD = "Encoding Method";

    /**
     * The order of these names is the order of the switch cases in doWork: index 0 is BeiderMorse
     * and index 7 is Soundex, which is also the parameter default.
     */
    private static final String[] ENCODINGTYPES = {"BeiderMorse", "Caverphone2", "Cologne Phonetic", "Double Metaphone", "Metaphone", "NYSIIS", "Refined Soundex", "Soundex"};

    private InputPort exampleSetInput = getInputPorts().createPort("exa", ExampleSet.class);
    private OutputPort outputPort = getOutputPorts().createPort("out");
    private OutputPort oriPort = getOutputPorts().createPort("ori");

    /**
     * Only nominal attributes are offered for encoding.
     */
    private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput, new int[]{Ontology.NOMINAL});

    public PhoneticEncoding(OperatorDescription description){
        super(description);

        getTransformer().addPassThroughRule(exampleSetInput, oriPort);

        getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, outputPort, SetRelation.EQUAL) {
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
                // The subset is computed from the incoming meta data, and each selected attribute
                // yields one announced nominal attribute, mirroring the naming in doWork.
                ExampleSetMetaData metaDataSubset = attributeSelector.getMetaDataSubset(metaData, false);
                for (AttributeMetaData a : metaDataSubset.getAllAttributes()) {
                    metaData.addAttribute(new AttributeMetaData("Encoded_" + a.getName(),Ontology.NOMINAL));
                }
                return metaData;
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {

        // Retrieve input from the input port
        ExampleSet input = exampleSetInput.getData(ExampleSet.class);

        // Delivery input as ori
        oriPort.deliver((ExampleSet) input.clone());

        // Category parameters return the index of the chosen entry in ENCODINGTYPES.
        int encodingMethod = getParameterAsInt(PARAMETER_ENCODING_METHOD);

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
        }

        // Retrieve attributes and attribute subset
        Attributes attributes = input.getAttributes();
        // This set is iterated twice below, once to create attributes and once per example to fill
        // them, and the array index i relies on both passes visiting the set in the same order;
        // the set must not change between them.
        Set<Attribute> attributesToConvert = attributeSelector.getAttributeSubset(input,false);

        // Initialized array of attributes to store the new ones
        Attribute[] converted_attributes = new Attribute[attributesToConvert.size()];

        // Begin creation of the new attributes
        // For easy access to the array to store the attributes the loop is done by counting
        int i = 0;
        for (Attribute nominalAttribute : attributesToConvert) {

            String newAttributeName = "Encoded_" + nominalAttribute.getName();

            // For example a selected attribute "surname" produces the nominal attribute
            // "Encoded_surname".
            converted_attributes[i] = AttributeFactory.createAttribute(newAttributeName, Ontology.NOMINAL);
            converted_attributes[i].setTableIndex(attributes.size());
            // Adding to the example table gives the attribute its storage, and adding it as
            // regular makes it visible in the example set.
            input.getExampleTable().addAttribute(converted_attributes[i]);
            attributes.addRegular(converted_attributes[i]);

            i++;
        }

        // The final step is to set the new attributes values
        // In order to access the arrays of attributes properly a counter will be used
        // Every attribute has his value in string at storage location i so it is assured that every attribute will
        // be encoded properly and also the save to the new attribute
        for (Example e: input) {

            // The index restarts for every example so that converted_attributes[i] is the partner
            // of the i-th selected attribute.
            i = 0;
            for (Attribute a : attributesToConvert) {
                String currentValue = e.getValueAsString(a);
                String encodedValue = null;

                try {
                    // Each value is encoded from its string form; with Soundex, for example,
                    // "Robert" becomes "R163".
                    encodedValue = encoder.encode(currentValue);
                } catch (EncoderException e1) {
                    e1.printStackTrace();
                }
                // The encoded string is stored as a nominal value of the new attribute.
                e.setValue(converted_attributes[i],encodedValue);

                i++;
            }
        }

        // Deliver output
        outputPort.deliver(input);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The selector's parameters come first so the user picks the attributes before the
        // encoding method.
        types.addAll(attributeSelector.getParameterTypes());
        // Default index 7 selects Soundex; the final false makes the choice a non-expert
        // parameter.
        types.add(new ParameterTypeCategory(PARAMETER_ENCODING_METHOD,"Encoding method to use",ENCODINGTYPES, 7,false));

        return types;
    }
}
