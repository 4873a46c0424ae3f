/*
 * Turns the text parameter into an example set delivered at the output port. doWork reads the
 * text, and create parses it in three passes. The first pass splits the lines and checks field
 * counts, the second chooses each column's value type from its non-empty fields, and the third
 * converts every field into a row of doubles for the builder. The first line names the attributes
 * and every later line is one example.
 */
package com.solrevex.extension.utility.operator.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates an example set from comma separated text: a header line with the attribute names, then one line per
 * example. A column holding only whole numbers becomes an integer attribute, one holding only numbers a real one, any
 * other a nominal one; an empty field is missing.
 */
public class CreateExampleSet extends Operator {

	public static final String PARAMETER_GENERATOR_TYPE = "generator_type";
	public static final String PARAMETER_INPUT_CSV_TEXT = "input_csv_text";
	public static final String[] GENERATOR_TYPES = {"comma separated text"};

	private final OutputPort output = getOutputPorts().createPort("output");

	public CreateExampleSet(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		output.deliver(create(getParameterAsString(PARAMETER_INPUT_CSV_TEXT)));
	}

	private ExampleSet create(String text) throws UserError {
		// Trimming first drops blank lines at both ends, so a trailing newline adds no empty row;
		// both \n and \r\n line ends split.
		String[] lines = text.trim().split("\\r?\\n");
		// The limit -1 keeps trailing empty fields, so "a,b," has three fields and a row whose
		// last field is empty still matches the header count.
		String[] names = lines[0].split(",", -1);
		List<String[]> rows = new ArrayList<>();
		for (int i = 1; i < lines.length; i++) {
			String[] fields = lines[i].split(",", -1);
			if (fields.length != names.length) {
				throw new UserError(this, "csv_format_error", i + 1, lines[i]);
			}
			rows.add(fields);
		}
		List<Attribute> attributes = new ArrayList<>();
		for (int column = 0; column < names.length; column++) {
			boolean numbers = true;
			boolean whole = true;
			for (String[] row : rows) {
				String field = row[column].trim();
				if (field.isEmpty()) {
					continue;
				}
				try {
					double value = Double.parseDouble(field);
					// whole stays true only while every parsed value has no fraction: "3" and
					// "2.0" keep it, while "1.5" clears it. A column whose fields are all empty
					// keeps both flags and becomes integer.
					whole &= value == Math.rint(value);
				} catch (NumberFormatException e) {
					numbers = false;
				}
			}
			attributes.add(AttributeFactory.createAttribute(names[column].trim(),
					!numbers ? Ontology.POLYNOMINAL : whole ? Ontology.INTEGER : Ontology.REAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (String[] row : rows) {
			double[] values = new double[names.length];
			for (int column = 0; column < names.length; column++) {
				String field = row[column].trim();
				Attribute attribute = attributes.get(column);
				// A nominal field is stored as the index its attribute's mapping gives the string,
				// a numeric one as its parsed double, and an empty one as NaN. Parsing here cannot
				// fail, because a column is numeric only if every non-empty field parsed above.
				values[column] = field.isEmpty() ? Double.NaN
						: attribute.isNominal() ? attribute.getMapping().mapString(field) : Double.parseDouble(field);
			}
			builder.addRow(values);
		}
		return builder.build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_GENERATOR_TYPE, "How the example set is given.", GENERATOR_TYPES, 0));
		types.add(new ParameterTypeText(PARAMETER_INPUT_CSV_TEXT, "The comma separated text.", TextType.PLAIN, false));
		return types;
	}
}
