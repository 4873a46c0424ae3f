/*
 * Renders attribute weights as text for the shared writer base, which saves it to the
 * attribute_weights_file parameter's file.
 */
package com.solrevex.extension.legacy.operator.io;

import com.solrevex.example.AttributeWeights;
import com.solrevex.operator.OperatorDescription;

/** Writes attribute weights, one "name = weight" line per attribute. */
public class AttributeWeightsWriter extends TextFileWriter<AttributeWeights> {

	public AttributeWeightsWriter(OperatorDescription description) {
		super(description, AttributeWeights.class, "attribute_weights_file", "wgt");
	}

	@Override
	String toText(AttributeWeights weights) {
		StringBuilder text = new StringBuilder();
		// One line per name from getAttributeNames, e.g. age = 0.5, and no weights give an empty
		// file.
		for (String name : weights.getAttributeNames()) {
			text.append(name).append(" = ").append(weights.getWeight(name)).append('\n');
		}
		return text.toString();
	}
}
