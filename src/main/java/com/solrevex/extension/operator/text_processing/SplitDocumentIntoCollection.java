/*
 * Splits the token text of one input document on a split string and returns the pieces twice, in
 * split order: as a collection of new documents, and as an example set with one string attribute
 * named Token and one row per piece. The metadata rules mirror this, wrapping the input document's
 * metadata in collection metadata and declaring the single Token column. Progress is reported in
 * units of 1000 pieces.
 */
package com.solrevex.extension.operator.text_processing;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.LinkedList;
import java.util.List;

public class SplitDocumentIntoCollection extends Operator {

	private InputPort documentInputPort = getInputPorts().createPort("document", Document.class);

	private OutputPort collectionOutputPort = getOutputPorts().createPort("collection");
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

	public static final String PARAMETER_SPLIT_STRING = "split_string";

	static {
		// Registers the spaced key "split string" with the filter together with the underscore
		// parameter key, so both names are tied to this operator's parameter.
		ParameterReplacementProcessXMLFilter.registerReplacement(SplitDocumentIntoCollection.class, "split string", PARAMETER_SPLIT_STRING);
	}

	public SplitDocumentIntoCollection(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new MDTransformationRule() {
			@Override
			public void transformMD() {
				MetaData md = documentInputPort.getMetaData();
				collectionOutputPort.deliverMD(new CollectionMetaData((md)));
			}
		});

		getTransformer().addRule(new MDTransformationRule() {
			@Override
			public void transformMD() {
				ExampleSetMetaData md = new ExampleSetMetaData();
				md.addAttribute(new AttributeMetaData("Token", Ontology.STRING));
				exampleSetOutputPort.deliverMD(md);
			}
		});
	}

	public void doWork() throws OperatorException {
		String split = getParameterAsString(PARAMETER_SPLIT_STRING);
		Document inputDocument = documentInputPort.getData(Document.class);
		List<Attribute> listOfAtts = new LinkedList<>();
		Attribute tokenAttribute = AttributeFactory.createAttribute("Token", Ontology.STRING);
		listOfAtts.add(tokenAttribute);
		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);

		String inputText = inputDocument.getTokenText();
		IOObjectCollection<Document> outputCollection = new IOObjectCollection<>();
		// String.split treats the parameter as a regular expression and drops trailing empty
		// pieces; an empty text still yields one empty piece, so one document and one row are
		// produced.
		String[] splittedText = inputText.split(split);
		// One unit per full 1000 pieces plus one, e.g. 2500 pieces give 3 units: steps after
		// pieces 1000 and 2000, then complete closes the rest.
		getProgress().setTotal((splittedText.length / 1000) + 1);
		int stringCounter = 0;
		for (String s : splittedText) {
			Document document = new Document(s);
			outputCollection.add(document);
			double[] row = new double[1];
			// Rows are numeric, so the string is stored as the value its attribute mapping returns
			// for it.
			row[0] = tokenAttribute.getMapping().mapString(s);
			exampleSetBuilder.addRow(row);
			
			if ((stringCounter+1) % 1000 == 0) {
				getProgress().step();
			}
			stringCounter++;
		}

		collectionOutputPort.deliver(outputCollection);
		exampleSetOutputPort.deliver(exampleSetBuilder.build());
		getProgress().complete();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The default splits on newline, so each line becomes its own document.
		types.add(new ParameterTypeString(
				PARAMETER_SPLIT_STRING,
				"String on which the input Document is splitted. The split string is not included in the resulting Documents.",
				"\n", false));
		return types;
	}
}
