/*
 * Fetches one sheet of a Google spreadsheet through GoogleSheetsAPIConnector and delivers it as an
 * ExampleSet on a single output port. doWork takes the spreadsheet id from the URL parameter,
 * checks the client secret file, fetches the rows, and passes them to createTable. createTable
 * turns the first row into nominal attribute names and each later row into a data row of mapped
 * string indices. GuessValueTypes then re-types the columns whose values allow it before delivery.
 */
package com.solrevex.extension.spreadsheettableextraction;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSpreadsheetToExampleSetOperator extends Operator {

	public static final String SPREADSHEET_ID = "spreadsheet url";
	public static final String SHEET_NAME = "sheet name";
	public static final String PARAMETER_FILENAME = "client secret file";

	private static Logger LOGGER = LogService.getRoot();

	/**
	 * Created as a field initializer, so the port exists before the constructor registers its
	 * generation rule.
	 */
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("sheet exampleset");

	public GoogleSpreadsheetToExampleSetOperator(OperatorDescription description) {
		super(description);
		// Declares that the port produces an ExampleSet, so downstream operators see that metadata
		// before the process runs.
		getTransformer().addGenerationRule(exampleSetOutputPort, ExampleSet.class);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeString spreadsheetIdParameterTypeString = new ParameterTypeString(SPREADSHEET_ID,
				"URL of Spreadsheet", false, false);
		types.add(spreadsheetIdParameterTypeString);

		ParameterTypeString sheetNameParameterTypeString = new ParameterTypeString(SHEET_NAME, "Name of Sheet", false,
				false);
		types.add(sheetNameParameterTypeString);

		ParameterTypeFile parameterTypeFile = new ParameterTypeFile(PARAMETER_FILENAME,
				"JSON file containing client secret", null, false, false);

		types.add(parameterTypeFile);

		return types;
	}

	@Override
	public void doWork() throws UserError {
		String spreadsheetId = getParameterAsString(SPREADSHEET_ID);
		// the spreadsheet id is the path segment following "/d/" in the sheet URL
		String patternExpression = "(https://docs.google.com/spreadsheets/d/)([a-zA-Z0-9-_]+)";
		Pattern pattern = Pattern.compile(patternExpression);
		Matcher matcher = pattern.matcher(spreadsheetId);
		// find() accepts the prefix anywhere and ignores anything after the id, so
		// ".../spreadsheets/d/ab-1_Z/edit#gid=0" yields "ab-1_Z". With no match the parameter
		// value is passed on unchanged, so a bare id also works.
		if (matcher.find()) {
			spreadsheetId = matcher.group(2);
			LOGGER.log(Level.INFO, "Extracted Spreadsheet ID from URL: " + spreadsheetId);
		} else {
			LOGGER.log(Level.INFO, "Spreadsheet URL does not seem to be valid");
		}

		String sheetName = getParameterAsString(SHEET_NAME);
		File file = getParameterAsFile(PARAMETER_FILENAME);

		// The file checks run before any network call, so a bad path fails with user errors 301 or
		// 302 rather than a connector exception.
		if (!file.exists()) {
			throw new UserError(this, "301", new Object[] { file });
		}

		if (!file.canRead()) {
			throw new UserError(this, "302", new Object[] { file, "" });
		}

		LOGGER.log(Level.INFO, "Secret file exists & is readable. Path = " + file.getAbsolutePath());
		LOGGER.log(Level.INFO, "Sheet Name = " + sheetName);

		List<List<Object>> values = null;
		GoogleSheetsAPIConnector googleSheetsAPIConnector = new GoogleSheetsAPIConnector();
		try {
			values = googleSheetsAPIConnector.getSheet(spreadsheetId, sheetName, file.getAbsolutePath());
			LOGGER.log(Level.INFO, "Retrieved sheet = " + (values == null ? 0 : values.size()));
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Failed to retrieve sheet");
			// Wraps the IOException with the sheet name, spreadsheet id and cause message so the
			// user sees which request failed.
			throw new UserError(this, e, "spreadsheettableextraction.sheet_not_read", sheetName, spreadsheetId, e.getMessage());
		}

		ExampleSet exampleSet = createTable(values);
		// createTable returns null when the sheet has no rows. An example set with no attributes
		// is delivered instead, so the port always carries a result.
		if (exampleSet == null) {
			exampleSet = ExampleSets.from(new LinkedList<Attribute>()).build();
		}
		GuessValueTypes valueGuesser = new GuessValueTypes(getOperatorDescription());
		try {
			// On failure the columns stay nominal and the untyped set is still delivered.
			exampleSet = valueGuesser.apply(exampleSet);
		} catch (OperatorException e) {
			e.printStackTrace();
		}

		exampleSetOutputPort.deliver(exampleSet);
	}

	private ExampleSet createTable(List<List<Object>> values) throws UserError {
		List<Attribute> listOfAttributes = new LinkedList<Attribute>();

		ExampleSetBuilder exampleSetBuilder = null;
		ExampleSet exampleSet = null;

		Map<String, Integer> mapOfAttributeNames = new HashMap<String, Integer>();
		if (values != null && values.size() != 0) {
			LOGGER.log(Level.INFO, " Total Attributes in Spreadsheet = " + values.get(0).size());
			LOGGER.log(Level.INFO, "Total Examples in Spreadsheet = " + values.size());
			int columnCount = 0;
			// Rows can differ in length, so the widest row sets the column count. A header shorter
			// than the data still gets an attribute for every column.
			for (List<Object> valueRow : values) {
				columnCount = Math.max(columnCount, valueRow.size());
			}
			for (int rowIndex = 0; rowIndex < values.size(); rowIndex++) {
				List<Object> row = values.get(rowIndex);
				if (rowIndex == 0) {

					// first row holds the column headers
					for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
						String attributeName = "";
						Attribute tableAttribute = null;
						// Blank or absent headers get 1-based generated names. Header ["a", "",
						// "b"] with a four-cell data row gives a, Attribute 2, b, Attribute 4.
						if (columnIndex >= row.size() || row.get(columnIndex).toString().trim().length() == 0) {
							attributeName = "Attribute " + (columnIndex + 1);
							tableAttribute = AttributeFactory.createAttribute(attributeName, Ontology.NOMINAL);
						} else {
							String columnName = row.get(columnIndex).toString().trim();
							// repeated header names get a numeric suffix
							if (mapOfAttributeNames.containsKey(columnName)) {
								int countOfAttributeWithSameName = mapOfAttributeNames.get(columnName);
								countOfAttributeWithSameName++;
								mapOfAttributeNames.put(columnName, new Integer(countOfAttributeWithSameName));

								columnName = columnName + "-" + countOfAttributeWithSameName;

							} else {
								mapOfAttributeNames.put(columnName, new Integer(0));
							}

							tableAttribute = AttributeFactory.createAttribute(columnName, Ontology.NOMINAL);
						}

						listOfAttributes.add(tableAttribute);
					}

					// The builder exists only once row 0 is processed, and the data branch below
					// depends on that order.
					exampleSetBuilder = ExampleSets.from(listOfAttributes);

				} else {

					// The array is sized to the header count; cells a shorter row lacks (the API
					// leaves out trailing empty cells) are missing.
					double[] doubleArray = new double[listOfAttributes.size()];
					// NaN marks a missing value, so cells past the end of a short row stay
					// missing.
					Arrays.fill(doubleArray, Double.NaN);

					for (int columnIndex = 0; columnIndex < row.size(); columnIndex++) {

						// mapString stores the trimmed cell text in the attribute's nominal
						// mapping and returns its index, which becomes the cell's value. The index
						// never exceeds the array, because columnCount is at least every row's
						// size.
						doubleArray[columnIndex] = listOfAttributes.get(columnIndex).getMapping()
								.mapString(row.get(columnIndex).toString().trim());
					}
					exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
				}

			}

			// A sheet with only a header row yields an example set with attributes and zero
			// examples.
			exampleSet = exampleSetBuilder.build();
		} else {
			LOGGER.log(Level.INFO, "No data found.");

		}
		LOGGER.log(Level.INFO,
				"Target Example Set " + (exampleSet != null ? " created Successfully " : " could not be created"));

		return exampleSet;
	}

	/**
	 * Builds ten rows with a random UUID as ID, a number in [0, 1) and a random long as text. It
	 * shows how nominal values enter a row through the attribute mapping, while numeric values are
	 * stored directly.
	 */
	private ExampleSet createSampleExampleSet() {
		List<Attribute> listOfAttributes = new LinkedList<Attribute>();

		Attribute nominalAttribute = AttributeFactory.createAttribute("ID", Ontology.NOMINAL);
		Attribute numericAttribute = AttributeFactory.createAttribute("Number", Ontology.NUMERICAL);
		Attribute polynominalAttribute = AttributeFactory.createAttribute("VarChar", Ontology.POLYNOMINAL);

		listOfAttributes.add(nominalAttribute);
		listOfAttributes.add(numericAttribute);
		listOfAttributes.add(polynominalAttribute);

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

		Random random = new Random();
		for (int i = 0; i < 10; ++i) {

			double[] doubleArray = new double[listOfAttributes.size()];

			doubleArray[0] = nominalAttribute.getMapping().mapString(UUID.randomUUID().toString());
			doubleArray[1] = Math.random();
			doubleArray[2] = polynominalAttribute.getMapping().mapString(random.nextLong() + "");

			exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
		}

		return exampleSetBuilder.build();
	}

}
