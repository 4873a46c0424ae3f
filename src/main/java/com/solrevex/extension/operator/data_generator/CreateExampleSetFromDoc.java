/*
 * Turns CSV text typed into a parameter into an example set. The text is split into lines, and the
 * first line gives the column names. Each column becomes a string attribute. Each later line is
 * split with the separator parameter, and its cells are stored as nominal mapping indices in a
 * double row. The finished set goes through a GuessValueTypes operator, which sets the column
 * types from the values.
 */
package com.solrevex.extension.operator.data_generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Builds an example set from CSV text entered as a parameter. The first line
 * holds the column names; the value types are guessed afterwards.
 */

public class CreateExampleSetFromDoc extends AbstractExampleSource {

	private static final String INPUT_FREEFORM_CSV = "Input Csv";

	private static final String COLUMN_SEPARATOR = "Column Separator";

	private final static Logger LOGGER = Logger.getLogger(CreateExampleSetFromDoc.class.getName());

	public CreateExampleSetFromDoc(OperatorDescription description) {
		super(description);
		LOGGER.fine("Inside Create Exampleset constructor");
	}

	public ExampleSet createExampleSet() throws OperatorException {
		LOGGER.fine("Inside Create Exampleset");
		String inputString = getParameterAsString(INPUT_FREEFORM_CSV);
		String seperator = getParameterAsString(COLUMN_SEPARATOR);
		// The text splits only on line feeds. String.split drops trailing empty strings, so blank
		// lines at the end yield no rows.
		String[] rows = inputString.split("\n");
		// String.split reads the separator as a regular expression, not as a literal string.
		String[] columns = rows[0].split(seperator);
		List<Attribute> attributes = new ArrayList<Attribute>();
		// create attributes
		for (int col = 0; col < columns.length; col++) {
			// Every column starts as a string so that any cell text can be stored through the
			// nominal mapping. Real types are only assigned by the guessing step below.
			Attribute attr = AttributeFactory.createAttribute(columns[col], Ontology.STRING);
			attributes.add(attr);
		}
		ExampleSet exampleSet = null;
		LOGGER.fine("After Attributes created");
		ExampleSetBuilder examplesetBuilder = ExampleSets.from(attributes);
		LOGGER.fine("After Builder created");
		for (int row = 1; row < rows.length; row++) {
			String[] currentcells = rows[row].split(seperator);
			// The array is sized by the header. A shorter row leaves its remaining values missing. A
			// longer row is reported as an error.
			if (currentcells.length > columns.length) {
				throw new OperatorException("Row " + row + " has more cells than the header line.");
			}
			double[] values = new double[columns.length];
			// NaN marks a missing value. With header "a,b,c" and the line "1,2", the row holds two
			// mapping indices followed by NaN for c.
			Arrays.fill(values, Double.NaN);
			for (int cell = 0; cell < currentcells.length; cell++) {
				// mapString returns the cell's index in that attribute's nominal mapping, so equal
				// strings in one column share one index.
				values[cell] = attributes.get(cell).getMapping().mapString(currentcells[cell]);
			}
			examplesetBuilder.addDataRow(new DoubleArrayDataRow(values));
		}
		exampleSet = examplesetBuilder.build();
		String decimalPointCharacter = ".";
		LOGGER.fine("After rows added");
		try {
			GuessValueTypes guessValuesTypes = OperatorService.createOperator(GuessValueTypes.class);
			// With "." as the decimal point, a cell such as "3.5" can be read as a number.
			guessValuesTypes.setParameter("decimal_point_character", decimalPointCharacter);
			// The set that comes out of type guessing is what the method returns.
			exampleSet = guessValuesTypes.apply(examplesetBuilder.build());
		} catch (OperatorCreationException e) {
			// A failure to create the helper operator is reported as an OperatorException, with
			// the cause kept.
			throw new OperatorException("Cannot create GuessValueTypes: " + e, e);
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();
		// The separator parameter defaults to a comma.
		types.add(new ParameterTypeString(COLUMN_SEPARATOR,
				"Provide your column separator", ",", false));
		types.add(new ParameterTypeText(INPUT_FREEFORM_CSV,
				"Enter your CSV here", TextType.PLAIN));
		return types;
	}
}
