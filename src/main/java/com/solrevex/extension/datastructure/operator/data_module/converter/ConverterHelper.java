/*
 * Builds an example set with ten nominal columns and one row per attribute properties of the
 * schema. Each property becomes the mapping index of its text in its column, and a missing value
 * stands for null. A schema without attributes gives the columns and no rows.
 */
package com.solrevex.extension.datastructure.operator.data_module.converter;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datastructure.data_requirement.schema.AttributeProperties;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/** Turns a data schema into an example set with one row per attribute properties. */
public final class ConverterHelper {

	/**
	 * The order must match the values array in convert, since value i goes into column i.
	 */
	private static final String[] COLUMNS = {"Name", "Role", "Type", "Description", "Optional", "Missings Policy",
			"Replace Method", "Representation Type", "Statistics Acceptance Policy", "Statistics"};

	private ConverterHelper() {
	}

	public static ExampleSet convert(DataSchema schema) {
		List<Attribute> attributes = new ArrayList<>();
		for (String column : COLUMNS) {
			// Every column is polynominal, so booleans, enums and statistics values are all stored
			// as their String.valueOf text.
			attributes.add(AttributeFactory.createAttribute(column, Ontology.POLYNOMINAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (AttributeProperties properties : schema.getAttributes()) {
			Object[] values = {properties.getName(), properties.getRole(), properties.getType(),
					properties.getDescription(), properties.isOptional(), properties.getMissingsPolicy(),
					properties.getReplaceMethod(), properties.getRepresentationType(),
					properties.getStatisticsAcceptancePolicy(),
					properties.getStatistics() == null ? null : properties.getStatistics().getValues()};
			double[] row = new double[values.length];
			for (int i = 0; i < values.length; i++) {
				// A null property becomes NaN, the missing value, and any other becomes its
				// mapping index. For example, isOptional false is stored as the index of "false".
				row[i] = values[i] == null ? Double.NaN : attributes.get(i).getMapping().mapString(String.valueOf(values[i]));
			}
			builder.addRow(row);
		}
		return builder.build();
	}
}
