package com.solrevex.extension.operator.text_processing.modelling;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.text.Document;
import com.solrevex.tools.Ontology;

/**
 * A model that is applied to a collection of text documents and gives one example per document.
 */
public abstract class AbstractDocumentModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** One example per document, in the order of the collection. */
	public abstract ExampleSet applyOnDocuments(IOObjectCollection<Document> docs);

	/** The attribute that holds the model's prediction, or null if it predicts none. */
	public abstract Attribute generatePredictionAttribute();

	/** Sets further parameters (key and value pairs) of the model. */
	public abstract void setAdvancedParameters(List<String[]> parameters);

	/** Whether the documents must be tokenized before the model is learned or applied. */
	public boolean requieresTokenization() {
		return true;
	}

	/**
	 * Adds the meta data of the documents to the example set that applyOnDocuments made (one example per
	 * document): one attribute per meta data key, of the value type the documents give it.
	 */
	protected ExampleSet addMetaData(ExampleSet exampleSet, IOObjectCollection<Document> docs) {
		List<Document> documents = docs.getObjects();
		Map<String, Attribute> attributes = new LinkedHashMap<>();
		for (Document document : documents) {
			for (String key : document.getMetaDataKeys()) {
				if (!attributes.containsKey(key) && exampleSet.getAttributes().get(key) == null) {
					int type = document.getMetaDataType(key);
					attributes.put(key, AttributeFactory.createAttribute(key, type < 0 ? Ontology.NOMINAL : type));
				}
			}
		}
		for (Attribute attribute : attributes.values()) {
			exampleSet.getExampleTable().addAttribute(attribute);
			exampleSet.getAttributes().addRegular(attribute);
		}
		for (int i = 0; i < documents.size() && i < exampleSet.size(); i++) {
			Document document = documents.get(i);
			for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
				Object value = document.getMetaDataValue(entry.getKey());
				Attribute attribute = entry.getValue();
				double raw;
				if (value == null) {
					raw = Double.NaN;
				} else if (attribute.isNominal()) {
					raw = attribute.getMapping().mapString(value.toString());
				} else if (value instanceof Number number) {
					raw = number.doubleValue();
				} else if (value instanceof java.util.Date date) {
					raw = date.getTime();
				} else {
					raw = Double.parseDouble(value.toString());
				}
				exampleSet.getExample(i).setValue(attribute, raw);
			}
		}
		return exampleSet;
	}
}
