/*
 * Reads PDF documents and turns each table found in them into an example set, delivering all of
 * them as one collection on the output port. A category parameter picks the source: a single file,
 * a single URL, or an input example set whose chosen attribute holds one path or URL per example.
 * doWork first runs checkMetaData to validate the source, then hands the path or paths to
 * getCollectionFromPath or getCollectionFromExampleSet. These build a PdfDataTableExtractor from
 * the tuning parameters and pass each extracted string grid to createTable. createTable makes
 * nominal attributes from the first row and data from the rest, and can drop row-less tables and,
 * through removeEmptyAttributes, all-blank columns.
 */
package com.solrevex.extension.pdftableextraction.operator;

import com.google.common.collect.Lists;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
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
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfsToExampleSetOperator extends Operator {

	private static final String PARAMETER_FILENAME = "filename";

	private static final String PARAMETER_URL = "url";

	/**
	 * Key of the path attribute parameter; it equals the literal "attribute" used when that
	 * parameter is declared in getParameterTypes, so doWork reads that parameter through this
	 * constant.
	 */
	public static final String PARAMETER_EXAMPLESET = "attribute";

	public static final String PARAMETER_TUNE_EXTRACTION_CRITERIA = "tune extraction criteria";

	public static final String PARAMETER_TUNE_EDGE_DETECTION_CRITERIA = "tune edge detection criteria";

	public static final String PARAMETER_REMOVE_ZERO_EXAMPLES = "discard tables with no rows";

	public static final String PARAMETER_REMOVE_EMPTY_ATTRIBUTE = "discard empty attributes";

	public static final String PARAMETER_SPLIT_ON_DELIMITER = "split columns on delimiter";

	public static final String PARAMETER_GRAYSCALE_INTENSITY_THRESHOLD = "grayscale intensity threshold";

	public static final String PARAMETER_HORIZONTAL_EDGE_WIDTH_MINIMUM = "minimum width of horizontal edge";

	public static final String PARAMETER_VERTICAL_EDGE_HEIGHT_MINIMUM = "minimum height of vertical edge";

	public static final String PARAMETER_CELL_CORNER_DISTANCE_MAXIMUM = "maximum cell corner distance";

	public static final String PARAMETER_POINT_SNAP_DISTANCE_THRESHOLD = "point snap distance threshold";

	public static final String PARAMETER_TABLE_PADDING_AMOUNT = "table padding amount";

	public static final String PARAMETER_REQUIRED_TEXT_LINES_FOR_EDGE = "required text lines for edge";

	public static final String PARAMETER_REQUIRED_CELLS_FOR_TABLE = "required cells for table";

	public static final String PARAMETER_IDENTICAL_TABLE_OVERLAP_RATIO = "identical table overlap ratio";

	public static final String PARAMETER_HEURISTIC_NUMBER = "heuristic ratio for table content";

	/**
	 * Display labels of the source category; the position of each label is the index stored under
	 * PARAMETER_SOURCE_TYPE, so their order must match SOURCE_TYPE_FILE, SOURCE_TYPE_URL and
	 * SOURCE_TYPE_EXAMPLESET (0, 1, 2).
	 */
	private static final String[] SOURCE_TYPES = { "file", "URL", "example set" };

	private static final String PARAMETER_SOURCE_TYPE = "resource_type";

	private static final int SOURCE_TYPE_FILE = 0;

	private static final int SOURCE_TYPE_URL = 1;

	/**
	 * The same index is passed to the extractor as its source type, so in example set mode the
	 * extractor receives 2 for every path.
	 */
	public static final int SOURCE_TYPE_EXAMPLESET = 2;

	/**
	 * Read only when the source type is example set; it also supplies the choices of the path
	 * attribute parameter.
	 */
	private InputPort exampleSetInputPort = getInputPorts().createPort("input example set");

	/**
	 * Prepended to the offending path when a malformed URL is reported, both in the raised error
	 * and in the log.
	 */
	private final String ERROR_PREFIX = "Please check that the protocol is specified in the url: ";

	/**
	 * doWork delivers to this port on every run, even when the collection is empty.
	 */
	private OutputPort exampleSetCollectionOutput = getOutputPorts()
			.createPort("collection of pdf data tables as example sets");

	private static Logger LOGGER = LogService.getRoot();

	public PdfsToExampleSetOperator(OperatorDescription description) {

		super(description);

		// Declares the output metadata as a collection, so downstream operators see its type
		// before the operator runs.
		getTransformer().addGenerationRule(exampleSetCollectionOutput, IOObjectCollection.class);

	}

	@Override
	public void transformMetaData() {
		super.transformMetaData();
	}

	/**
	 * Validates only the selected source before extraction. The file case raises error 301 when
	 * the file does not exist and 302 when it cannot be read. The URL case raises 313 when
	 * java.net.URL rejects the string, as with a missing protocol. An undefined parameter is only
	 * logged as a warning, not thrown, so doWork still proceeds.
	 */
	protected void checkMetaData() throws UserError {

		int type;
		try {
			type = getParameterAsInt(PARAMETER_SOURCE_TYPE);

			switch (type) {
			case SOURCE_TYPE_FILE:
				File file = getParameterAsFile(PARAMETER_FILENAME);
				if (!file.exists()) {
					throw new UserError(this, "301", new Object[] { file });
				}
				if (!file.canRead()) {
					throw new UserError(this, "302", new Object[] { file, "" });
				}
				break;
			case SOURCE_TYPE_URL:
				try {
					new URL(getParameterAsString(PARAMETER_URL));
				} catch (MalformedURLException e) {
					throw new UserError(this, e, "313", new Object[] { getParameterAsString(PARAMETER_URL) });
				}
				break;
			case SOURCE_TYPE_EXAMPLESET:
				try {
					// Fetching the data lets a port error surface as the UserError rethrown below;
					// the set itself is read again in getCollectionFromExampleSet.
					if (exampleSetInputPort.isConnected()) {
						ExampleSet inputExampleSet = exampleSetInputPort.getDataOrNull(ExampleSet.class);
					}
				} catch (UserError e) {
					throw e;

				}
				break;
			}
		} catch (UndefinedParameterError e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		}

	}

	/**
	 * Declares the parameters in display order. The three path parameters depend on the source
	 * category, so only the one matching the chosen source is shown. The two tune checkboxes each
	 * gate a group of optional settings that appear only while the box is ticked.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeCategory resourceTypeParameter = new ParameterTypeCategory(PARAMETER_SOURCE_TYPE, "Open pdf document from a file, a URL or pass in an ExampleSet contining file or URL paths", SOURCE_TYPES, SOURCE_TYPE_FILE, false);

		types.add(resourceTypeParameter);

		// File parameter with no extension filter, optional, and shown only for the file source.
		ParameterTypeFile parameterTypeFile = new ParameterTypeFile(PARAMETER_FILENAME, "File to open", null, true,
				false);
		parameterTypeFile.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES,
				true, new int[] { SOURCE_TYPE_FILE }));
		types.add(parameterTypeFile);

		ParameterTypeString parameterTypeUrl = new ParameterTypeString(PARAMETER_URL, "URL to open", true, false);
		parameterTypeUrl.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES,
				true, new int[] { SOURCE_TYPE_URL }));
		types.add(parameterTypeUrl);

		// Attribute chooser bound to the input port, so its options come from the connected
		// example set; shown only for the example set source.
		ParameterTypeAttribute resourceAttribute = new ParameterTypeAttribute("attribute", "The attribute having the path of pdf document. It could be a file path or a URL.", exampleSetInputPort, true, false);
		resourceAttribute.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES, true, new int[] { SOURCE_TYPE_EXAMPLESET }));
		types.add(resourceAttribute);

		ParameterTypeBoolean tuneExtractionParameter = new ParameterTypeBoolean(PARAMETER_TUNE_EXTRACTION_CRITERIA,
				"Tune extraction by adding filters. This will increase processing time.", false, true);
		types.add(tuneExtractionParameter);

		ParameterTypeBoolean removeEmptyExamplesParameter = new ParameterTypeBoolean(PARAMETER_REMOVE_ZERO_EXAMPLES,
				"Remove ExampleSet with no Examples", false);
		removeEmptyExamplesParameter.setOptional(true);
		removeEmptyExamplesParameter.setExpert(true);
		removeEmptyExamplesParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EXTRACTION_CRITERIA, true, true));
		types.add(removeEmptyExamplesParameter);

		ParameterTypeBoolean removeEmptyAttributesParameter = new ParameterTypeBoolean(PARAMETER_REMOVE_EMPTY_ATTRIBUTE,
				"Remove empty Attributes from ExampleSets. If all Attributes are empty, no ExampleSet will be returned.",
				false);
		removeEmptyAttributesParameter.setOptional(true);
		removeEmptyAttributesParameter.setExpert(true);
		removeEmptyAttributesParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EXTRACTION_CRITERIA, true, true));
		types.add(removeEmptyAttributesParameter);

		// Bounded to 0.4 to 0.9 with default 0.65; it reaches the extractor through
		// setMAGIC_HEURISTIC_NUMBER rather than through the constructor.
		ParameterTypeDouble heuristicNumberParameter = new ParameterTypeDouble(PARAMETER_HEURISTIC_NUMBER,
				"Ratio of line-defined vs line-undefined columns and rows on the detected table.", 0.4, 0.9,
				0.65, true);
		heuristicNumberParameter.setOptional(true);
		heuristicNumberParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EXTRACTION_CRITERIA, false, true));
		types.add(heuristicNumberParameter);

		ParameterTypeBoolean tuneEdgeDetectionParameter = new ParameterTypeBoolean(
				PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, "Tune edge detection criteria.", false, true);
		types.add(tuneEdgeDetectionParameter);

		// The integer settings below follow the same order of lower bound, upper bound and
		// default, here 15, 35 and 25. They stay hidden until tune edge detection criteria is
		// checked.
		ParameterTypeInt grayscaleIntensityThresholdParameter = new ParameterTypeInt(
				PARAMETER_GRAYSCALE_INTENSITY_THRESHOLD,
				"Change in grayscale color along a straight line of a certain length.", 15, 35,
				25);
		grayscaleIntensityThresholdParameter.setOptional(true);
		grayscaleIntensityThresholdParameter.setExpert(true);
		grayscaleIntensityThresholdParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(grayscaleIntensityThresholdParameter);

		ParameterTypeInt minimumHorizontalEdgeWidthParameter = new ParameterTypeInt(
				PARAMETER_HORIZONTAL_EDGE_WIDTH_MINIMUM, "Minimum width of the horizontal edge of a line.", 40, 60,
				50, true);
		minimumHorizontalEdgeWidthParameter.setOptional(true);
		minimumHorizontalEdgeWidthParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(minimumHorizontalEdgeWidthParameter);

		ParameterTypeInt minimumVerticalEdgeHeightParameter = new ParameterTypeInt(
				PARAMETER_VERTICAL_EDGE_HEIGHT_MINIMUM, "Minimum height of the vertical edge of a line.", 5, 15,
				10, true);
		minimumVerticalEdgeHeightParameter.setOptional(true);
		minimumVerticalEdgeHeightParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(minimumVerticalEdgeHeightParameter);

		ParameterTypeInt maximumCellCornerDistanceParameter = new ParameterTypeInt(
				PARAMETER_CELL_CORNER_DISTANCE_MAXIMUM,
				"Maximum distance between the corner of the cells that are part of detected table (rectangular area).", 5,
				15, 10, true);
		maximumCellCornerDistanceParameter.setOptional(true);
		maximumCellCornerDistanceParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(maximumCellCornerDistanceParameter);

		ParameterTypeInt requiredTextLinesForEdgeParameter = new ParameterTypeInt(PARAMETER_REQUIRED_TEXT_LINES_FOR_EDGE,
				"Required number of lines that extend uninterrupted within the edges of text detected as content of a table.",
				2, 6, 4, true);
		requiredTextLinesForEdgeParameter.setOptional(true);
		requiredTextLinesForEdgeParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(requiredTextLinesForEdgeParameter);

		ParameterTypeInt requiredCellsForTableParameter = new ParameterTypeInt(PARAMETER_REQUIRED_CELLS_FOR_TABLE,
				"Cells required in a potential table (rectangular area) for it to be considered a table.", 2,
				6, 4, true);
		requiredCellsForTableParameter.setOptional(true);
		requiredCellsForTableParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(requiredCellsForTableParameter);

		// Snap distance from 4.0 to 12.0 with default 8.0; like the other fractional settings it
		// is narrowed to float before reaching the extractor.
		ParameterTypeDouble pointSnapDistanceThresholdParameter = new ParameterTypeDouble(
				PARAMETER_POINT_SNAP_DISTANCE_THRESHOLD, "Distance threshold to snap edge endpoints to a grid.",
				4.0, 12.0, 8.0);
		pointSnapDistanceThresholdParameter.setOptional(true);
		pointSnapDistanceThresholdParameter.setExpert(true);
		pointSnapDistanceThresholdParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(pointSnapDistanceThresholdParameter);

		ParameterTypeDouble tablePaddingAmountParameter = new ParameterTypeDouble(PARAMETER_TABLE_PADDING_AMOUNT,
				"Amount of padding space in table's width and height.", 0.5, 2.0, 1.0, true);
		tablePaddingAmountParameter.setOptional(true);
		tablePaddingAmountParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(tablePaddingAmountParameter);

		// Overlap ratio bounded to 0.5 to 2.0 with default 0.9.
		ParameterTypeDouble identicalTableOverlapRatioParameter = new ParameterTypeDouble(
				PARAMETER_IDENTICAL_TABLE_OVERLAP_RATIO, "The overlap ratio to eliminate duplicate detection of tables.", 0.5,
				2.0, 0.9, true);

		identicalTableOverlapRatioParameter.setOptional(true);
		identicalTableOverlapRatioParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_TUNE_EDGE_DETECTION_CRITERIA, false, true));
		types.add(identicalTableOverlapRatioParameter);

		return types;
	}

	/**
	 * Dispatches on the source type, which it reads up to three times; each branch replaces the
	 * empty collection created here. If any parameter is undefined, the warning is logged and
	 * whatever collection exists at that point is still delivered, possibly empty.
	 */
	public void doWork() throws UserError {
		checkMetaData();
		IOObjectCollection<ExampleSet> collection = new IOObjectCollection<ExampleSet>();
		String path = "";
		String attributeName = null;
		try {

			if (getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_FILE) {
				path = getParameterAsString(PARAMETER_FILENAME);
				collection = getCollectionFromPath(path);
			}

			else if (getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_URL) {
				path = getParameterAsString(PARAMETER_URL);
				collection = getCollectionFromPath(path);
			}

			else if (getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_EXAMPLESET) {	
				attributeName = getParameterAsString(PARAMETER_EXAMPLESET);
				collection = getCollectionFromExampleSet(attributeName);
			}
		} catch (UndefinedParameterError e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		}

		
			// Delivery sits outside the try, so the port is fed even after a logged parameter
			// problem.
			exampleSetCollectionOutput.deliver(collection);
		

	}

	/**
	 * Extracts every table from one file or URL. All tuning values are read whether or not the
	 * tune checkboxes are set, narrowed from double to float where needed, and handed to a fresh
	 * extractor. Any extraction failure stops the operator: a MalformedURLException becomes error
	 * 313 with ERROR_PREFIX before the path, and anything else becomes read_pdf.2001.
	 */
	private IOObjectCollection<ExampleSet> getCollectionFromPath(String path) throws UserError {
		List<String[][]> listOfTables = null;
		IOObjectCollection<ExampleSet> collection = new IOObjectCollection<ExampleSet>();

		int GRAYSCALE_INTENSITY_THRESHOLD = getParameterAsInt(PARAMETER_GRAYSCALE_INTENSITY_THRESHOLD);

		int HORIZONTAL_EDGE_WIDTH_MINIMUM = getParameterAsInt(PARAMETER_HORIZONTAL_EDGE_WIDTH_MINIMUM);

		int VERTICAL_EDGE_HEIGHT_MINIMUM = getParameterAsInt(PARAMETER_VERTICAL_EDGE_HEIGHT_MINIMUM);

		int CELL_CORNER_DISTANCE_MAXIMUM = getParameterAsInt(PARAMETER_CELL_CORNER_DISTANCE_MAXIMUM);

		float POINT_SNAP_DISTANCE_THRESHOLD = new Double(getParameterAsDouble(PARAMETER_POINT_SNAP_DISTANCE_THRESHOLD))
				.floatValue();

		float TABLE_PADDING_AMOUNT = new Double(getParameterAsDouble(PARAMETER_TABLE_PADDING_AMOUNT)).floatValue();

		int REQUIRED_TEXT_LINES_FOR_EDGE = getParameterAsInt(PARAMETER_REQUIRED_TEXT_LINES_FOR_EDGE);

		int REQUIRED_CELLS_FOR_TABLE = getParameterAsInt(PARAMETER_REQUIRED_CELLS_FOR_TABLE);

		float IDENTICAL_TABLE_OVERLAP_RATIO = new Double(
				getParameterAsDouble(PARAMETER_IDENTICAL_TABLE_OVERLAP_RATIO)).floatValue();

		float MAGIC_HEURISTIC_NUMBER = new Double(getParameterAsDouble(PARAMETER_HEURISTIC_NUMBER)).floatValue();

		PdfDataTableExtractor pdfDataTableExtractor = new PdfDataTableExtractor(GRAYSCALE_INTENSITY_THRESHOLD,
				HORIZONTAL_EDGE_WIDTH_MINIMUM, VERTICAL_EDGE_HEIGHT_MINIMUM, CELL_CORNER_DISTANCE_MAXIMUM,
				POINT_SNAP_DISTANCE_THRESHOLD, TABLE_PADDING_AMOUNT, REQUIRED_TEXT_LINES_FOR_EDGE,
				REQUIRED_CELLS_FOR_TABLE, IDENTICAL_TABLE_OVERLAP_RATIO);
		pdfDataTableExtractor.setMAGIC_HEURISTIC_NUMBER(MAGIC_HEURISTIC_NUMBER);

		try {
			// The source-type index goes along with the path, so the extractor receives the same
			// mode the user chose, 0 for a file or 1 for a URL here.
			listOfTables = pdfDataTableExtractor.decideAndExtract(path, getParameterAsInt(PARAMETER_SOURCE_TYPE));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error extracting data: " + e.getMessage());
			if (e instanceof MalformedURLException) {
				throw new UserError(this, (MalformedURLException) e, "313",
						new Object[] { ERROR_PREFIX + path });

			}

			throw new UserError(this, "read_pdf.2001");
		}
		// A null or empty list yields an empty collection rather than an error.
		if (listOfTables != null && listOfTables.size() > 0) {
			for (String[][] table : listOfTables) {

				ExampleSet exampleSet = createTable(table);
				// createTable returns null when the row or attribute filters drop a table, so such
				// tables are skipped.
				if (exampleSet != null) {

					// Each table is annotated with the path it came from, so tables from several
					// documents stay distinguishable in the collection.
					Annotations annotations = new Annotations();
					annotations.setAnnotation("Source Document", path);
					exampleSet.getAnnotations().addAll(annotations);

					// createTable makes every column nominal, so value-type guessing re-types
					// them. If guessing fails, the warning is logged and the all-nominal set is
					// kept.
					GuessValueTypes valueGuesser = new GuessValueTypes(getOperatorDescription());
					try {
						exampleSet = valueGuesser.apply(exampleSet);
					} catch (OperatorException e) {
						LOGGER.log(Level.WARNING, "Error  : " + e.getMessage());
					}
					collection.add(exampleSet);
				}

			}
		}

		return collection;

	}

	/**
	 * Runs extraction once per example of the input set, reading the path from the chosen
	 * attribute. A missing input set or attribute stops the operator with a UserError. A failure
	 * on one path is only logged and that example is skipped, so one unreadable document does not
	 * lose the tables of the rest.
	 */
	private IOObjectCollection<ExampleSet> getCollectionFromExampleSet(String attributeName) throws UserError {
		IOObjectCollection<ExampleSet> collection = new IOObjectCollection<ExampleSet>();
		ExampleSet inputExampleSet = null;
		try {
			// A port error is logged here and leaves the set null, which the check below turns
			// into a UserError.
			inputExampleSet = exampleSetInputPort.getDataOrNull(ExampleSet.class);
		} catch (UserError e1) {
			LOGGER.log(Level.WARNING, "Error : " + e1.getMessage());
		}
		if (inputExampleSet == null) {
			LOGGER.log(Level.WARNING, "Provided ExampleSet was null ");
			throw new UserError(this, "The provided table is empty or invalid");
		}

		Attribute selectedAttribute = inputExampleSet.getAttributes().get(attributeName);
		if (selectedAttribute == null) {
			LOGGER.log(Level.WARNING, "Selected path attribute not found: " + attributeName);
			throw new UserError(this, "The selected path attribute is not set or not present in the provided table");
		}

		for (Example example : inputExampleSet) {
			// Each value is used as given; the extractor receives source type 2 for every one,
			// whether it holds a file path or a URL.
			String path = example.getValueAsString(selectedAttribute);
			List<String[][]> listOfTables = null;

			// Tuning values are re-read and a new extractor is built for every example, so each
			// document starts from a freshly built extractor.
			int GRAYSCALE_INTENSITY_THRESHOLD = getParameterAsInt(PARAMETER_GRAYSCALE_INTENSITY_THRESHOLD);

			int HORIZONTAL_EDGE_WIDTH_MINIMUM = getParameterAsInt(PARAMETER_HORIZONTAL_EDGE_WIDTH_MINIMUM);

			int VERTICAL_EDGE_HEIGHT_MINIMUM = getParameterAsInt(PARAMETER_VERTICAL_EDGE_HEIGHT_MINIMUM);

			int CELL_CORNER_DISTANCE_MAXIMUM = getParameterAsInt(PARAMETER_CELL_CORNER_DISTANCE_MAXIMUM);

			float POINT_SNAP_DISTANCE_THRESHOLD = new Double(
					getParameterAsDouble(PARAMETER_POINT_SNAP_DISTANCE_THRESHOLD)).floatValue();

			float TABLE_PADDING_AMOUNT = new Double(getParameterAsDouble(PARAMETER_TABLE_PADDING_AMOUNT)).floatValue();

			int REQUIRED_TEXT_LINES_FOR_EDGE = getParameterAsInt(PARAMETER_REQUIRED_TEXT_LINES_FOR_EDGE);

			int REQUIRED_CELLS_FOR_TABLE = getParameterAsInt(PARAMETER_REQUIRED_CELLS_FOR_TABLE);

			float IDENTICAL_TABLE_OVERLAP_RATIO = new Double(
					getParameterAsDouble(PARAMETER_IDENTICAL_TABLE_OVERLAP_RATIO)).floatValue();

			float MAGIC_HEURISTIC_NUMBER = new Double(getParameterAsDouble(PARAMETER_HEURISTIC_NUMBER)).floatValue();

			PdfDataTableExtractor pdfDataTableExtractor = new PdfDataTableExtractor(GRAYSCALE_INTENSITY_THRESHOLD,
					HORIZONTAL_EDGE_WIDTH_MINIMUM, VERTICAL_EDGE_HEIGHT_MINIMUM, CELL_CORNER_DISTANCE_MAXIMUM,
					POINT_SNAP_DISTANCE_THRESHOLD, TABLE_PADDING_AMOUNT, REQUIRED_TEXT_LINES_FOR_EDGE,
					REQUIRED_CELLS_FOR_TABLE, IDENTICAL_TABLE_OVERLAP_RATIO);
			pdfDataTableExtractor.setMAGIC_HEURISTIC_NUMBER(MAGIC_HEURISTIC_NUMBER);

			try {
				listOfTables = pdfDataTableExtractor.decideAndExtract(path,
						getParameterAsInt(PARAMETER_SOURCE_TYPE));
			} catch (Exception e) {
				// Malformed URLs get ERROR_PREFIX in the log to point at the protocol; continue
				// then moves on to the next example.
				if (e instanceof MalformedURLException) {
					LOGGER.log(Level.WARNING, ((MalformedURLException) e).getMessage() + "\n " + ERROR_PREFIX + path);
				} else {
					LOGGER.log(Level.WARNING, e.getMessage());
				}
				continue;
			}
			if (listOfTables != null && listOfTables.size() > 0) {
				for (String[][] table : listOfTables) {

					// Same per-table handling as in getCollectionFromPath: skip nulls, annotate
					// with the source path, then guess value types.
					ExampleSet exampleSet = createTable(table);
					if (exampleSet != null) {

						Annotations annotations = new Annotations();
						annotations.setAnnotation("Source Document", path);
						exampleSet.getAnnotations().addAll(annotations);

						GuessValueTypes valueGuesser = new GuessValueTypes(getOperatorDescription());
						try {
							exampleSet = valueGuesser.apply(exampleSet);
						} catch (OperatorException e) {
							LOGGER.log(Level.WARNING, "Error  : " + e.getMessage());
						}
						collection.add(exampleSet);
					}

				}
			}
		}

		return collection;
	}

	/**
	 * Builds one example set from a string grid whose first row is the header. Every column is
	 * nominal and the width comes from row 0, so each later row must have at least that many
	 * cells. For a header of Year, blank, Year, Year the attributes become Year, Attribute 2,
	 * Year-1 and Year-2.
	 */
	private ExampleSet createTable(String[][] extractedTable) throws UserError {

		int rows = extractedTable.length;
		int col = extractedTable[0].length;
		List<Attribute> listOfAttributes = new LinkedList<Attribute>();
		ExampleSetBuilder exampleSetBuilder = null;
		Map<String, Integer> mapOfAttributeNames = new HashMap<String, Integer>();
		boolean hasAtleastOneRow = false;

		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			if (rowIndex == 0) {
				String header = "";
				for (int columnIndex = 0; columnIndex < col; columnIndex++) {
					String attributeName = "";
					Attribute tableAttribute = null;
					// Null or blank header cells get a 1-based positional name, so a blank third
					// column becomes Attribute 3.
					if (extractedTable[rowIndex][columnIndex] == null || extractedTable[rowIndex][columnIndex].trim().length() == 0) {
						attributeName = "Attribute " + (columnIndex + 1);
						header = header + attributeName + "";

						tableAttribute = AttributeFactory.createAttribute(attributeName, Ontology.NOMINAL);

					} else {
						String columnName = extractedTable[rowIndex][columnIndex];
						// The map counts repeats per header text. The first occurrence stores 0
						// and keeps its name; each later one increments the count and appends it,
						// giving name-1, then name-2.
						if (mapOfAttributeNames.containsKey(columnName)) {
							int countOfAttributeWithSameName = mapOfAttributeNames.get(columnName).intValue();

							countOfAttributeWithSameName++;
							mapOfAttributeNames.put(columnName, new Integer(countOfAttributeWithSameName));

							columnName = columnName + "-" + countOfAttributeWithSameName;

						} else {
							mapOfAttributeNames.put(columnName, new Integer(0));
						}

						header = extractedTable[rowIndex][columnIndex] + " ";
						tableAttribute = AttributeFactory.createAttribute(columnName, Ontology.NOMINAL);
					}

					listOfAttributes.add(tableAttribute);
				}

				// The builder exists only after the header row, so the data rows below rely on row
				// 0 having been processed first.
				exampleSetBuilder = ExampleSets.from(listOfAttributes);

			} else {

				// Each cell is stored as the index that mapString returns from the column's
				// nominal mapping, which adds the string when it is new, so repeated strings share
				// one index.
				double[] doubleArray = new double[listOfAttributes.size()];
				String row = "";
				for (int columnIndex = 0; columnIndex < col; columnIndex++) {

					row = row + extractedTable[rowIndex][columnIndex] + " ";

					doubleArray[columnIndex] = listOfAttributes.get(columnIndex).getMapping()
							.mapString(extractedTable[rowIndex][columnIndex]);
				}

				// Set by any data row, even one whose cells are all blank; it is what the discard
				// tables with no rows option checks.
				hasAtleastOneRow = true;

				exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

			}

		}
		ExampleSet exampleSet = null;
		// With the discard option, a header-only table gives null; without it, the table is built
		// with zero examples.
		if (getParameterAsBoolean(PARAMETER_REMOVE_ZERO_EXAMPLES)) {
			if (hasAtleastOneRow) {

				exampleSet = exampleSetBuilder.build();
			}
		} else {
			exampleSet = exampleSetBuilder.build();
		}
		if (exampleSet != null) {
			// Empty-attribute removal runs only on a built set and may itself return null.
			if (getParameterAsBoolean(PARAMETER_REMOVE_EMPTY_ATTRIBUTE)) {
				exampleSet = removeEmptyAttributes(exampleSet);
			}
		}

		return exampleSet;

	}

	/**
	 * Removes every attribute whose value is null or blank in all examples, working on the given
	 * set itself, and returns null when none remain. For columns A and B where B is blank in every
	 * row, only A survives; if both were blank, the whole set would be dropped.
	 */
	private ExampleSet removeEmptyAttributes(ExampleSet exampleSet) {
		ExampleSet workingExampleSet = exampleSet;
		if (workingExampleSet != null) {
			// allAttributes includes special attributes, so they are checked and counted the same
			// way as regular ones.
			Iterator<Attribute> attributeIterator = workingExampleSet.getAttributes().allAttributes();

			List<Attribute> listOfAttributes = Lists.newArrayList(attributeIterator);

			// Every attribute starts in this map as presumed empty until a non-blank value proves
			// otherwise.
			Map<Attribute, Integer> mapOfEmptyAttributes = new HashMap<Attribute, Integer>();

			int index = 0;

			for (Attribute attribute : listOfAttributes) {

				mapOfEmptyAttributes.put(attribute, index++);

			}

			// attributes that have a non-blank value in any example are no longer considered empty
			for (Example example : workingExampleSet) {
				String cellValuePlaceHolder = "";

				for (Attribute attribute : listOfAttributes) {

					// Attributes already proven non-empty are skipped, so each one is read only
					// until its first non-blank value.
					if (mapOfEmptyAttributes.containsKey(attribute)) {
						cellValuePlaceHolder = example.getValueAsString(attribute);

						if (cellValuePlaceHolder != null && cellValuePlaceHolder.trim().length() > 0) {
							mapOfEmptyAttributes.remove(attribute);
						}
					}

				}

			}

			// Removal waits until every example has been scanned, so an attribute is dropped only
			// when it is blank in all of them.
			Iterator<Attribute> attIterator = mapOfEmptyAttributes.keySet().iterator();

			while (attIterator.hasNext()) {
				workingExampleSet.getAttributes().remove(attIterator.next());
			}

			// Zero remaining attributes means every column was blank; returning null lets the
			// callers of createTable skip this table.
			if (workingExampleSet.getAttributes().allSize() == 0) {
				workingExampleSet = null;
			}
		}

		return workingExampleSet;

	}

}
