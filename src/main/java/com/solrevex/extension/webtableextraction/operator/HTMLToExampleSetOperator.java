package com.solrevex.extension.webtableextraction.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.webdatacommons.webtables.extraction.ExtendedBasicExtractionAlgorithm;
import org.webdatacommons.webtables.extraction.model.DocumentMetadata;
import org.webdatacommons.webtables.extraction.stats.HashMapStatsData;
import org.webdatacommons.webtables.tools.data.Dataset;

public class HTMLToExampleSetOperator extends Operator {

	public static final String PARAMETER_FILENAME = "filename";
	public static final String PARAMETER_URL = "url";
	public static final String[] SOURCE_TYPES = { "file", "URL" };
	public final static String PARAMETER_SOURCE_TYPE = "resource_type";

	public final static int SOURCE_TYPE_FILE = 0;
	public final static int SOURCE_TYPE_URL = 1;
	
	private static Logger LOGGER = LogService.getRoot();
	private ExtendedBasicExtractionAlgorithm extendedBasicExtractionAlgorithm;

	private static int NUM_RUNS = 1;

	private OutputPort exampleSetCollectionOutput = getOutputPorts()
			.createPort("collection of html data tables as example sets");

	public HTMLToExampleSetOperator(OperatorDescription description) {
		super(description);
		// Declares that the port yields a collection, so metadata is available downstream before
		// execution.
		getTransformer().addGenerationRule(exampleSetCollectionOutput, IOObjectCollection.class);
		extendedBasicExtractionAlgorithm = new ExtendedBasicExtractionAlgorithm(new HashMapStatsData(), true, null);
	}

	/**
	 * adds the parameters to the user interface to choose a file or a url as the
	 * source of the html document
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeCategory resourceParameterTypeCategory = new ParameterTypeCategory(PARAMETER_SOURCE_TYPE,
				"Choose whether to open a file or a URL.", SOURCE_TYPES, SOURCE_TYPE_FILE, true);
		resourceParameterTypeCategory.setExpert(false);
		types.add(resourceParameterTypeCategory);
		ParameterTypeFile parameterTypeFile = new ParameterTypeFile(PARAMETER_FILENAME, "File to open", null, true,
				false);
		// The file chooser is shown only when "file" is selected and the URL field only when "URL"
		// is selected.
		parameterTypeFile.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES,
				true, new int[] { SOURCE_TYPE_FILE }));
		types.add(parameterTypeFile);
		ParameterTypeString parameterTypeUrl = new ParameterTypeString(PARAMETER_URL, "URL to open", true, false);
		parameterTypeUrl.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES,
				true, new int[] { SOURCE_TYPE_URL }));
		types.add(parameterTypeUrl);

		return types;
	}

	/**
	 * checks that the chosen file is readable or the chosen url is well-formed,
	 * if there is an error an exception is thrown
	 */
	protected void checkMetaData() throws UserError {

		try {
			// A missing file and an unreadable file raise different user errors. A URL is only
			// checked for form here, not opened.
			switch (getParameterAsInt(PARAMETER_SOURCE_TYPE)) {
			case SOURCE_TYPE_FILE:
				File file = getParameterAsFile(PARAMETER_FILENAME);
				if (!file.exists()) {
					throw new UserError(this, "301", new Object[] { file });
				} else {
					if (!file.canRead()) {
						throw new UserError(this, "302", new Object[] { file, "" });
					}
				}
				break;
			case SOURCE_TYPE_URL:
				try {
					new URL(getParameterAsString(PARAMETER_URL));
				} catch (MalformedURLException e) {
					throw new UserError(this, e, "313", new Object[] { getParameterAsString(PARAMETER_URL) });
				}
				break;
			}
		} catch (UndefinedParameterError e) {
			// nothing to check while the parameters are not set
		}

	}

	/**
	 * Reads the configured source once, then runs extraction NUM_RUNS times; the collection is
	 * delivered even when nothing could be read or extracted, so downstream operators always
	 * receive an output, possibly empty.
	 */
	public void doWork() {

		// collection to store the example sets
		IOObjectCollection<ExampleSet> collection = new IOObjectCollection<ExampleSet>();
		ExampleSet exampleSet = null;
		String url = "";
		File file = null;
		InputStream inputStream = null;

		try {
			if (getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_FILE) {
				url = getParameterAsString(PARAMETER_FILENAME);
				file = new File(url);
				LOGGER.log(Level.INFO, " Got Path = " + url);
			} else {
				if (getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_URL) {
					url = getParameterAsString(PARAMETER_URL);
					// The URL stream is opened here, before the loop, and is closed in the finally
					// block after the first run.
					inputStream = new URL(url).openStream();
				}
			}
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			LOGGER.log(Level.WARNING,
					"Error accessing the given url. Please check internet connection." + e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Error connecting to the given url " + e.getMessage());
		}

		long startTime = System.nanoTime();
		for (int i = 0; i < NUM_RUNS; i++) {
			Document doc = null;
			DocumentMetadata dm = new DocumentMetadata(0, 0, "", "", "");
			List<Dataset> result = null;
			try {
				if (inputStream != null) {
					doc = Jsoup.parse(inputStream, null, "");
				} else if (file != null) {
					doc = Jsoup.parse(file, null, "");
				}

				// Table detection and splitting are left to the WebDataCommons extractor; every
				// Dataset it returns becomes one example set.
				result = extendedBasicExtractionAlgorithm.extract(doc, dm);

			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Error accessing the given url " + e.getMessage());
			} catch (InterruptedException e) {
				LOGGER.log(Level.WARNING, "Error extracting data from the given url " + e.getMessage());
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LOGGER.log(Level.WARNING, "Error closing the input stream" + e.getMessage());
						inputStream = null;
					}
				} else if (file != null) {
					file = null;
				}
			}

			

			if (result != null) {
				for (Dataset dataSet : result) {
					// create example set
					exampleSet = createTable(dataSet);
					GuessValueTypes valueGuesser = new GuessValueTypes(this.getOperatorDescription());
					try {
						// Every attribute is built as STRING and converted here. If guessing
						// fails, the unconverted string set is still added.
						exampleSet = valueGuesser.apply(exampleSet);
					} catch (OperatorException e) {
						e.printStackTrace();
					}
					// add example set to the collection
					collection.add(exampleSet);
				}

			} else {
				LOGGER.log(Level.WARNING, "Could not retrieve results form given url");
			}
		}

		long endTime = System.nanoTime();
		// Average seconds per run: 2,500,000,000 ns over 1 run logs 2.5.
		LOGGER.log(Level.INFO, "Total processing time (sec): " + ((float) (endTime - startTime) / NUM_RUNS)
				/ 1000000000);

		// Deliver the collection to the output port
		exampleSetCollectionOutput.deliver(collection);

	}

	/**
	 * 
	 * @param dataSet the dataset retrieved from the html table
	 * @return example set to be used in the data mining process in solrevex
	 */
	private ExampleSet createTable(Dataset dataSet) {
		// get a table from the Dataset and convert it to an example set to be used in
		// the data mining process

		String[][] table = dataSet.relation;
		// The relation is column-major, table[column][row], so table[0] must exist and its length
		// is the row count.
		int rows = table[0].length;
		int columns = table.length;
		boolean hasHeader = dataSet.getHasHeader();

		// Without a header, row 0 is treated as data and header names are not used.
		int headerRowIndex = hasHeader ? dataSet.getHeaderRowIndex() : 0;
		String subjectColumn = dataSet.getKeyColumnIndex() + "";

		// Prepare the column headers
		List<Attribute> listOfAttributes = new LinkedList<Attribute>();
		int attIndex = 0;

		/*
		 * Column headers may appear more than once within a dataset, prepare numbered
		 * column headers to distinguish between repeated column headers.
		 */
		Map<String, Integer> mapOfAttributeNames = new HashMap<String, Integer>();

		// Repeated header names get a running suffix. The first keeps its name and is stored with
		// 0, so "Price", "Price", "Price" become "Price", "Price-1", "Price-2". Empty names are
		// never recorded.
		for (int columnIndex = 0; columnIndex < columns; columnIndex++) {

			String columnName = table[columnIndex][headerRowIndex];

			// Check if the attribute is already there
			if (mapOfAttributeNames.containsKey(columnName)) {
				int countOfAttributeWithSameName = mapOfAttributeNames.get(columnName).intValue();
				countOfAttributeWithSameName++;
				mapOfAttributeNames.put(columnName, new Integer(countOfAttributeWithSameName));
				columnName += "-" + countOfAttributeWithSameName;
			} else if (columnName != null && !columnName.isEmpty()) {
				mapOfAttributeNames.put(columnName, new Integer(0));
			}

			if (hasHeader && (columnName != null) && (!columnName.isEmpty())) {
				Attribute tableAttribute = AttributeFactory.createAttribute(columnName, Ontology.STRING);
				listOfAttributes.add(tableAttribute);
			} else {
				// Columns without a usable header are named by their 1-based position, e.g. the
				// third column becomes "Attribute 3".
				Attribute tableAttribute = AttributeFactory.createAttribute("Attribute " + (attIndex + 1),
						Ontology.STRING);
				if ((dataSet.getHasKeyColumn()) && (subjectColumn.equals(columnName))) {
					subjectColumn = "Attribute " + (attIndex + 1);
				}
				listOfAttributes.add(tableAttribute);
			}
			attIndex++;

		}

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

		/*
		 * Have a value row including the column fields and the data.
		 */
		int rowIndex = hasHeader ? headerRowIndex + 1 : 0;
		for (; rowIndex < rows; rowIndex++) {
			String cellValue = "";
			double[] doubleArray = new double[listOfAttributes.size()];

			for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
				cellValue = table[columnIndex][rowIndex];
				// There is one attribute per column, in column order, so the column index also
				// indexes the attribute list. mapString adds the text to the nominal mapping and
				// returns its index, which is the stored double.
				doubleArray[columnIndex] = listOfAttributes.get(columnIndex).getMapping().mapString(cellValue);
			}
			exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
		}

		// Set annotation to the current table in the dataset
		Annotations annotations = new Annotations();
		// The table's own title is used when non-empty, otherwise the page title.
		annotations.setAnnotation("Table or Page Title",
				dataSet.getTitle().length() > 0 ? dataSet.getTitle() : dataSet.getPageTitle());
		ExampleSet exampleSet = exampleSetBuilder.build();
		exampleSet.getAnnotations().addAll(annotations);
		return exampleSet;

	}

	/**
	 * Determines the data type of a cell.
	 * 
	 * @param value the content of the cell
	 * @return always Ontology.STRING
	 */
	private int determineDataType(String value) {
		return Ontology.STRING;
	}

	/**
	 * Detects the data type of a particular value
	 * 
	 * @param value the cell content
	 * @return the value as the first fitting number type, a Character or the
	 *         String itself
	 */
	private Object getPrimitive(String value) {
		try {
			return Byte.valueOf(value);
		} catch (NumberFormatException ex) {
			/* no byte */
		}
		try {
			return Short.valueOf(value);
		} catch (NumberFormatException ex) {
			/* no short */
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException ex) {
			/* no integer */
		}
		try {
			return Float.valueOf(value);
		} catch (NumberFormatException ex) {
			/* no float */
		}
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException ex) {
			/* no double */
		}
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException ex) {
			/* no long */
		}
		try {
			return new BigInteger(value);
		} catch (NumberFormatException ex) {
			/* no BigInteger */
		}
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException ex) {
			/* no BigDecimal */
		}
		// next test if this is a single character
		if (value.length() == 1) {
			return Character.valueOf(value.charAt(0));
		}
		// otherwise return value as string
		return value;
	}

}
