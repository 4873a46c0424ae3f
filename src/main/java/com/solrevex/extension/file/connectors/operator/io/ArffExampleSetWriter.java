/*
 * Writes the header and then one data line per example; both loops walk allAttributes() so each
 * value lines up with its @ATTRIBUTE line. Names and nominal values go through quote, while type
 * and datePattern decide how each attribute is declared and printed. An I/O failure becomes user
 * error 303 naming the file.
 */
package com.solrevex.extension.file.connectors.operator.io;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.Ontology;

/**
 * Writes an example set to an ARFF file: the relation, one attribute line per attribute (numeric, date or the
 * nominal values) and the data lines, "?" for a missing value.
 */
public class ArffExampleSetWriter extends AbstractWriter<ExampleSet> {

	public static final String PARAMETER_EXAMPLE_SET_FILE = "example_set_file";

	public ArffExampleSetWriter(OperatorDescription description) {
		super(description, ExampleSet.class);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		File file = getParameterAsFile(PARAMETER_EXAMPLE_SET_FILE, true);
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			out.println("@RELATION " + quote(getName()));
			out.println();
			for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
				Attribute attribute = i.next();
				out.println("@ATTRIBUTE " + quote(attribute.getName()) + " " + type(attribute));
			}
			out.println();
			out.println("@DATA");
			for (Example example : exampleSet) {
				StringBuilder line = new StringBuilder();
				for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
					Attribute attribute = i.next();
					double value = example.getValue(attribute);
					// A comma goes before each value except the first on the line, decided by
					// whether anything has been appended yet.
					line.append(line.length() == 0 ? "" : ",");
					// Missing values (NaN) print as '?'. A date value is taken as milliseconds
					// since the epoch and formatted with the same pattern that the header
					// declares, then quoted if needed.
					line.append(Double.isNaN(value) ? "?"
							: attribute.isNumerical() ? Example.format(attribute, value)
							: attribute.isDateTime() ? quote(new SimpleDateFormat(datePattern(attribute)).format(new Date((long) value)))
							: quote(example.getValueAsString(attribute)));
				}
				out.println(line);
			}
		} catch (IOException e) {
			throw new UserError(this, e, 303, file, e.getMessage());
		}
		return exampleSet;
	}

	private static String type(Attribute attribute) {
		// Numerical is checked first and nominal is the fallback, so any attribute that is neither
		// numerical nor date-time is declared by its mapping's values in braces, e.g. {a,'b c'}.
		if (attribute.isNumerical()) {
			return "NUMERIC";
		} else if (attribute.isDateTime()) {
			return "DATE \"" + datePattern(attribute) + "\"";
		}
		List<String> values = attribute.getMapping().getValues();
		return values.stream().map(ArffExampleSetWriter::quote).collect(Collectors.joining(",", "{", "}"));
	}

	private static String datePattern(Attribute attribute) {
		return attribute.getValueType() == Ontology.DATE ? "yyyy-MM-dd"
				: attribute.getValueType() == Ontology.TIME ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
	}

	/** Quotes a name or value holding a space or a character that ARFF reserves. */
	static String quote(String text) {
		// Text stays as it is unless it is empty or holds whitespace or one of , { } ' " % ? \. In
		// that case it is wrapped in single quotes with backslashes and quotes escaped, so it's
		// becomes 'it\'s', and an empty text is quoted too.
		if (!text.isEmpty() && text.chars().noneMatch(c -> Character.isWhitespace(c) || ",{}'\"%?\\".indexOf(c) >= 0)) {
			return text;
		}
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_EXAMPLE_SET_FILE, "The ARFF file to write the example set to.", "arff", false));
		return types;
	}
}
