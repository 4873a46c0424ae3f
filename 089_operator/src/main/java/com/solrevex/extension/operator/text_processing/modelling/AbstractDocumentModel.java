package com.solrevex.extension.operator.text_processing.modelling;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.text.Document;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model that is applied to a collection of documents and gives one example per document.
 */
public abstract class AbstractDocumentModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Applies the model to the documents: one example per document, in collection order.
	 */
	public abstract ExampleSet applyOnDocuments(IOObjectCollection<Document> docs);

	/**
	 * The attribute that holds the model's prediction, or null if the model predicts nothing.
	 */
	public abstract Attribute generatePredictionAttribute();

	/**
	 * Takes the advanced parameters of the application as key/value pairs.
	 */
	public abstract void setAdvancedParameters(List<String[]> parameters);

	/**
	 * Whether the documents must be tokenized before the model is learned or applied.
	 */
	public boolean requieresTokenization() {
		return true;
	}

	/**
	 * Adds one attribute per meta data key of the documents to the result, whose example i belongs
	 * to document i. The first document with a key decides the attribute's type.
	 */
	protected ExampleSet addMetaData(ExampleSet resultSet, IOObjectCollection<Document> docs) {
		Map<String, Attribute> metaAtts = new LinkedHashMap<>();
		for (Document doc : docs.getObjects()) {
			for (String key : doc.getMetaDataKeys()) {
				if (!metaAtts.containsKey(key) && resultSet.getAttributes().get(key) == null) {
					metaAtts.put(key, AttributeFactory.createAttribute(key, doc.getMetaDataType(key)));
				}
			}
		}
		for (Attribute att : metaAtts.values()) {
			resultSet.getExampleTable().addAttribute(att);
			resultSet.getAttributes().addRegular(att);
		}
		int i = 0;
		for (Example example : resultSet) {
			Document doc = docs.getElement(i++, false);
			for (Attribute att : metaAtts.values()) {
				Object value = doc.getMetaDataValue(att.getName());
				if (value == null) {
					example.setValue(att, Double.NaN);
				} else if (att.isNominal()) {
					example.setValue(att, att.getMapping().mapString(value.toString()));
				} else if (value instanceof Date) {
					example.setValue(att, ((Date) value).getTime());
				} else {
					example.setValue(att, ((Number) value).doubleValue());
				}
			}
		}
		return resultSet;
	}
}
