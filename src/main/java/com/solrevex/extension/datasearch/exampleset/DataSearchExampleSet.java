package com.solrevex.extension.datasearch.exampleset;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.ExampleTable;

import java.util.HashMap;
import java.util.Map;

/**
 * A table found by the data search: a {@link TranslateExampleSet} (its meta data table and correspondence flags)
 * not yet translated to the target schema.
 */
public class DataSearchExampleSet extends TranslateExampleSet {

	private static final long serialVersionUID = 1L;

	public DataSearchExampleSet(ExampleTable exampleTable) {
		super(exampleTable);
	}

	/**
	 * @param specialAttributes
	 *            the roles of special attributes by attribute name
	 */
	public DataSearchExampleSet(ExampleTable exampleTable, Map<String, String> specialAttributes) {
		super(exampleTable, byAttribute(exampleTable, specialAttributes));
	}

	private static Map<Attribute, String> byAttribute(ExampleTable exampleTable, Map<String, String> roles) {
		Map<Attribute, String> specialAttributes = new HashMap<>();
		for (Attribute attribute : exampleTable.getAttributes()) {
			if (roles.containsKey(attribute.getName())) {
				specialAttributes.put(attribute, roles.get(attribute.getName()));
			}
		}
		return specialAttributes;
	}
}
