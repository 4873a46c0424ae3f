/*
 * Turns an example set into text for the shared text writer base, which saves it to the
 * attribute_constructions_file parameter's file and passes the set on.
 */
package com.solrevex.extension.legacy.operator.io;

import java.util.Iterator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;

/** Writes the constructions of an example set's attributes, one "name = construction" line per attribute. */
public class AttributeConstructionsWriter extends TextFileWriter<ExampleSet> {

	public AttributeConstructionsWriter(OperatorDescription description) {
		super(description, ExampleSet.class, "attribute_constructions_file", "att");
	}

	@Override
	String toText(ExampleSet exampleSet) {
		StringBuilder text = new StringBuilder();
		// Lines follow the order allAttributes yields, and an example set without attributes gives
		// an empty file.
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			Attribute attribute = i.next();
			text.append(attribute.getName()).append(" = ").append(attribute.getConstruction()).append('\n');
		}
		return text.toString();
	}
}
