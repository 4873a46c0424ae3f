/*
 * Translates each candidate table of a data-search collection into the row and column layout of
 * the target schema, then scores how well candidate values agree across tables. doWork maps target
 * attribute names to candidate column names from the schema correspondences and copies the target
 * schema once per candidate. It then uses the instance correspondences to fill extension-attribute
 * cells of a target row from a candidate row, converting between numeric, date and text types and
 * recording provenance. Tables with no filled extension cell are dropped. addMetrics then writes
 * per-row Levenshtein, Jaro-Winkler and fuzzy means across tables, and addMeanOfMetrics folds them
 * into table metadata and collection statistics, so these two must run in that order.
 */
package com.solrevex.extension.datasearch.operator;

import com.google.common.collect.Lists;
import com.solrevex.BreakpointListener;
import com.solrevex.Process;
import com.solrevex.ProcessStateListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Operator that takes a collection of tables (data-search example-set), and correspondences (schema
 * and instance level), and translates the alternate tables into the schema of the query table. A
 * table is containing an extension attribute if any of its attributes is part of the correspondence
 * between candidate tables and query table. An entire table is a no go for the next operator if
 * there is not at least a single extension attribute in that table.
 *
 */
public class TranslateOperator extends Operator {

	/**
	 * The collection port receives the collection in the form of a list of example sets of tables
	 * matching the data source.
	 */
	private InputPort exampleSetCollection = getInputPorts().createPort("collection of data search example sets",
			DataSearchOperatorCollection.class);

	/** The correspondences that relate the tables defining the data source. */
	private InputPort exampleSetSchemaCorrespondences = getInputPorts().createPort("schema level correspondences",
			ExampleSet.class);

	/**
	 * The correspondences that relate the tables defining the data source, instance level
	 * correspondences
	 */
	private InputPort exampleSetInstanceCorrespondences = getInputPorts().createPort("instance level correspondences",
			ExampleSet.class);

	/**
	 * The outPort yields the collection of translated tables.
	 */
	private OutputPort exampleSetCollectionOut = getOutputPorts()
			.createPort("collection of translated example sets");

	/**
	 * The outPort yields the instance level correspondences.
	 */
	private OutputPort exampleSetInstanceCorrespondencesOut = getOutputPorts()
			.createPort("instance level correspondences");

	/**
	 * Delivers the target schema taken from the incoming collection, the same object that every
	 * translated table is copied from.
	 */
	private OutputPort exampleSetTargetSchemaOut = getOutputPorts().createPort("target schema");

	/**
	 * Upper bound on the characters of a table name used as a table's source label; a 45-character
	 * name shows only its first 30 characters.
	 */
	private static final int MAX_LENGTH_OF_TABLE_NAME_IN_TREE = 30;

	/**
	 * Key of the boolean parameter declared in getParameterTypes; when it is true, doWork pauses
	 * after this operator and the stop listener clears that breakpoint again.
	 */
	private static final String PARAMETER_CONTROL = "apply manual refinements";

	/**
	 * Shared root logger, used for the save warning and for the iteration count in addMetrics.
	 */
	private static final Logger LOGGER = LogService.getRoot();

	/**
	 * Listener registered by the latest doWork run; it is kept so the next run can remove it
	 * before adding a new one, leaving at most one such listener from this operator on the
	 * process.
	 */
	private ProcessStateListener processStateListener;

	/**
	 * Names of the three nominal per-row columns that addMetrics adds to each translated table and
	 * addMeanOfMetrics reads back; each cell holds a number as text, such as "0.167".
	 */
	public static final String LEVENSHTEIN_CROSS_DISTANCE_MEAN = "levenshteinCrossDistanceMean";

	public static final String JARO_WINKLER_CROSS_DISTANCE_MEAN = "jaroWinklerCrossDistanceMean";

	public static final String FUZZY_CROSS_DISTANCE_MEAN = "fuzzyCrossDistanceMean";

	/**
	 * Name and special role of the nominal column that records, per target row, which candidate
	 * table and column supplied a value.
	 */
	public static final String PROVENANCE_ATTRIBUTE_NAME = "provenance";

	public static final String PROVENANCE_ATTRIBUTE_ROLE = "Provenance_Attribute";

	/**
	 * The constructor of {@link TranslateOperator}.
	 *
	 * @param description
	 *            The operator description.
	 */
	public TranslateOperator(final OperatorDescription description) {
		super(description);

		// Metadata rules: the collection output is announced as a TranslateOperatorCollection and
		// the target schema output as a plain ExampleSet, so later operators see these types
		// before the process runs.
		getTransformer().addGenerationRule(exampleSetCollectionOut, TranslateOperatorCollection.class);

		// The instance correspondences pass through with their metadata returned as is and an
		// equal set relation, since doWork forwards the same data it read from the input port.
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInstanceCorrespondences,
				exampleSetInstanceCorrespondencesOut, SetRelation.EQUAL) {

			@Override
			public ExampleSetMetaData modifyExampleSet(final ExampleSetMetaData emd) throws UndefinedParameterError {
				return emd;
			}

		});
		getTransformer().addGenerationRule(exampleSetTargetSchemaOut, ExampleSet.class);

	}

	/**
	 * Processes the collection of tables and correspondences, aligning all data to the target schema.
	 *
	 * @throws OperatorException
	 *             if the execution goes wrong, e.g. if required inputs are missing.
	 */
	@Override
	public void doWork() throws OperatorException {

		// The breakpoint is set before any work is done, so with the parameter on, execution
		// pauses once this operator has delivered its output and the user can refine it.
		if (getParameterAsBoolean(PARAMETER_CONTROL)) {
			setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, true);
		}

		// The listener of an earlier run is replaced, so each stop saves the process once.
		if (processStateListener != null) {
			getProcess().removeProcessStateListener(processStateListener);
		}
		// On stop, the listener clears the breakpoint if the parameter is still on, then saves the
		// root process and tells the main frame. A failed save is only logged, so stopping never
		// fails because of it.
		getProcess().addProcessStateListener(processStateListener = new ProcessStateListener() {

			@Override
			public void started(Process process) {
			}

			@Override
			public void resumed(Process process) {
			}

			@Override
			public void paused(Process process) {
			}

			@Override
			public void stopped(Process process) {
				// reset
				if (getParameterAsBoolean(PARAMETER_CONTROL)) {
					setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, false);
				}
				try {
					getRoot().getProcess().save();
					SolreVexGUI.getMainFrame().processHasBeenSaved();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Problem saving process");
				}

			}

		});

		// All three inputs are read with getDataOrNull; a missing input is checked below and
		// turned into a user error.
		DataSearchOperatorCollection dataSearchCollection = exampleSetCollection
				.getDataOrNull(DataSearchOperatorCollection.class);

		ExampleSet schemaCorrespondences = exampleSetSchemaCorrespondences.getDataOrNull(ExampleSet.class);

		ExampleSet instanceCorrespondences = exampleSetInstanceCorrespondences.getDataOrNull(ExampleSet.class);

		TranslateOperatorCollection translatedCollection = new TranslateOperatorCollection();

		// Without a collection there is nothing to translate, so error translate.6002 is raised
		// before the target schema is read.
		if (dataSearchCollection == null) {
			throw new UserError(this, "translate.6002");
		}

		ExampleSet targetSchema = dataSearchCollection.getTargetSchema();

		// The target schema is stored on the output collection before its null check; when it is
		// null, the run ends with error translate.6001.
		translatedCollection.setTargetSchema(targetSchema);

		if (targetSchema == null) {
			throw new UserError(this, "translate.6001");
		} else {

			// Both correspondence sets are needed; if either one is missing, error translate.6001
			// is raised in the matching else branch.
			if (schemaCorrespondences != null && instanceCorrespondences != null) {

				if (dataSearchCollection != null) {

					// Each collection element is cast to DataSearchExampleSet, and its table-name
					// user data must be present, since toString is called on it.
					for (Object exampleSetObject : dataSearchCollection.getObjects()) {

						DataSearchExampleSet exampleSet = (DataSearchExampleSet) exampleSetObject;

						// Maps a target-schema attribute name to the candidate column name, so the
						// copy step can find the source column for each extension attribute.
						Map<String, String> nameMapping = new HashMap<String, String>();

						String tableName = exampleSet.getUserData("table-name").toString();

						// Every schema correspondence row is scanned. Only rows whose table column
						// equals this table's name count, and a pair is kept only if the named
						// column exists in the candidate table. If two rows map the same target
						// name, the later row wins, because HashMap.put replaces the earlier
						// value.
						Iterator<Example> iterator = schemaCorrespondences.iterator();

						while (iterator.hasNext()) {

							Example example = iterator.next();

							String tableNameExample = example
									.getNominalValue(schemaCorrespondences.getAttributes().get("table"));

							if (tableNameExample.equals(tableName)) {

								// In a correspondence row, attribute names the candidate column
								// and targetSchema names the query-table column.
								String attributeNameInCorrespondenceTable = example.getNominalValue(
										schemaCorrespondences.getAttributes().get("attribute"));

								String attributeNameInQueryTable = example.getNominalValue(
										schemaCorrespondences.getAttributes().get("targetSchema"));

								Iterator<Attribute> iteratorAtt = exampleSet.getAttributes().allAttributes();
								while (iteratorAtt.hasNext()) {

									Attribute attribute = iteratorAtt.next();

									if (attributeNameInCorrespondenceTable.equals(attribute.getName())) {
										nameMapping.put(attributeNameInQueryTable, attributeNameInCorrespondenceTable);

									}
								}
							}

						}

						// The translated table starts as a full copy of the target schema, so it
						// has the target's columns and rows, and row i stands for target row i.
						// Candidate values are written into it below.
						TranslateExampleSet newTable = materializeTranslateExampleSet(targetSchema);

						// The candidate's metadata carries over to the translated table, because
						// the table statistics registered below are read from it.
						newTable.setMetaData(exampleSet.getMetaData());

						// The extension-attribute list is read from the target schema's user data
						// and set on the new table. It must be present, because it is iterated for
						// every instance correspondence.
						List<String> extensionAttributes = (List<String>) targetSchema
								.getUserData("extension-attributes");

						newTable.setUserData("extension-attributes", extensionAttributes);

						newTable.setUserData("table-name", tableName);

						// For example, a 45-character table name becomes a 30-character source
						// label; shorter names are used whole.
						int maxLengthOfNameToShow = tableName.length() > MAX_LENGTH_OF_TABLE_NAME_IN_TREE
								? MAX_LENGTH_OF_TABLE_NAME_IN_TREE
								: tableName.length();

						newTable.setSource(tableName.substring(0, maxLengthOfNameToShow));

						// Each correspondence flag is copied only when the candidate has it set.
						if (exampleSet.isBothCorrespondending()) {
							newTable.setBothCorrespondending(true);
						}

						if (exampleSet.isSchemaCorrespondending()) {
							newTable.setSchemaCorrespondending(true);
						}

						if (exampleSet.isInstanceCorrespondending()) {
							newTable.setInstanceCorrespondending(true);
						}

						// Provenance is a nominal attribute that is added to the underlying
						// example table and then given the provenance special role.
						Attribute provenanceAttributeFromCandidateTable = AttributeFactory
								.createAttribute(PROVENANCE_ATTRIBUTE_NAME, Ontology.NOMINAL);

						newTable.getExampleTable().addAttribute(provenanceAttributeFromCandidateTable);

						newTable.getAttributes().setSpecialAttribute(provenanceAttributeFromCandidateTable,
								PROVENANCE_ATTRIBUTE_ROLE);

						// Each instance correspondence row for this table pairs a candidate row
						// with a target row. The cells of every extension attribute in that target
						// row are filled from that candidate row.
						Iterator<Example> instanceCorrespondencesIterator = instanceCorrespondences.iterator();
						while (instanceCorrespondencesIterator.hasNext()) {

							Example example = instanceCorrespondencesIterator.next();

							String tableNameExample = example.getNominalValue(
									instanceCorrespondences.getAttributes().get("table"));

							if (tableNameExample.equals(tableName)) {

								// instance numbers in the correspondences are 1-based, example
								// indices are 0-based, so subtract 1.
								int instanceNo = Integer.parseInt(example.getNominalValue(
										instanceCorrespondences.getAttributes().get("instance"))) - 1;

								// For example, instance "3" with instanceFromTargetSchema "7"
								// gives candidate index 2 and target index 6. The cells are read
								// as text, so a non-numeric entry makes Integer.parseInt throw
								// NumberFormatException.
								int targetSchemaInstance = (Integer.parseInt(example.getNominalValue(instanceCorrespondences
										.getAttributes().get("instanceFromTargetSchema")))) - 1;

								// An extension attribute is copied only when its mapped column is
								// found in the candidate table; otherwise nothing is written for
								// it.
								for (String extensionAttributeName : extensionAttributes) {
									String nameOfSourceAttributeFromCandidateTable = nameMapping
											.get(extensionAttributeName);

									Attribute destinationAttributeBeingExtendedInNewTable = newTable.getAttributes()
											.get(extensionAttributeName);

									Attribute sourceAttributeFromCandidateTable = exampleSet.getAttributes()
											.get(nameOfSourceAttributeFromCandidateTable);

									if (sourceAttributeFromCandidateTable != null) {

										try {
											// Provenance is rewritten for each copied attribute.
											// When several extension attributes are filled for one
											// row, the entry names the column of the last one
											// copied, such as Table=[ t1 ] , Column=[ price ].
											newTable.getExample(targetSchemaInstance).setValue(
													provenanceAttributeFromCandidateTable,
													"Table=[ " + tableNameExample + " ] , Column=[ "
															+ nameOfSourceAttributeFromCandidateTable + " ]");
											// The conversion depends first on the destination type
											// (numeric, date, or any other type such as nominal)
											// and then on the source type. Type codes are compared
											// for exact equality, so subtypes that are not listed
											// fall into the text branches.
											switch (destinationAttributeBeingExtendedInNewTable.getValueType()) {

											case Ontology.NUMERICAL:
											case Ontology.REAL:
											case Ontology.INTEGER:
												// Numeric to numeric copies the double as is,
												// including NaN for a missing value.
												if (sourceAttributeFromCandidateTable.getValueType() == Ontology.NUMERICAL
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.REAL
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.INTEGER) {

													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															exampleSet.getExample(instanceNo).getNumericalValue(
																	sourceAttributeFromCandidateTable));

												} else if (sourceAttributeFromCandidateTable
														.getValueType() == Ontology.DATE_TIME
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.TIME
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.DATE) {

													// A date becomes its epoch milliseconds in the
													// numeric column; a missing date becomes NaN.
													java.util.Date date = exampleSet.getExample(instanceNo)
															.getDateValue(sourceAttributeFromCandidateTable);

													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															(date != null ? date.getTime() : Double.NaN));

												} else {
													// For a text source, the missing marker "?" writes
													// null and other text is written as a string. A
													// NumberFormatException while writing leaves the
													// cell null.
													final String value = exampleSet.getExample(instanceNo)
															.getValueAsString(sourceAttributeFromCandidateTable);
													try {
														newTable.getExample(targetSchemaInstance).setValue(
																destinationAttributeBeingExtendedInNewTable,
																value.trim().equals("?") ? null : value);
													} catch (NumberFormatException e) {
														newTable.getExample(targetSchemaInstance).setValue(
																destinationAttributeBeingExtendedInNewTable, null);
													}
												}
												break;

											case Ontology.DATE_TIME:
											case Ontology.TIME:
											case Ontology.DATE:
												if (sourceAttributeFromCandidateTable.getValueType() == Ontology.NUMERICAL
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.REAL
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.INTEGER) {

													// A number is written as the date's stored value;
													// NaN is passed as null.
													final double value = exampleSet.getExample(instanceNo)
															.getNumericalValue(sourceAttributeFromCandidateTable);

													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															Double.isNaN(value) ? null : value);

												} else if (sourceAttributeFromCandidateTable
														.getValueType() == Ontology.DATE_TIME
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.TIME
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.DATE) {

													// A date is written as epoch milliseconds; a missing
													// date is passed as null.
													Date value = exampleSet.getExample(instanceNo)
															.getDateValue(sourceAttributeFromCandidateTable);

													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															(value != null ? value.getTime() : null));
												} else {
													// Text is read as a date; text that cannot be read
													// leaves the cell missing.
													final String value = exampleSet.getExample(instanceNo)
															.getValueAsString(sourceAttributeFromCandidateTable);

													try {
														// DateFormat.getDateInstance() uses the default
														// style and the JVM's default locale, so which texts
														// parse depends on that locale. The text "?" gives
														// NaN without parsing.
														newTable.getExample(targetSchemaInstance).setValue(
																destinationAttributeBeingExtendedInNewTable,
																value.trim().equals("?") ? Double.NaN
																		: DateFormat.getDateInstance().parse(value).getTime());
													} catch (ParseException e) {
														newTable.getExample(targetSchemaInstance).setValue(
																destinationAttributeBeingExtendedInNewTable, Double.NaN);
													}
												}

												break;
											// Any other destination type receives text: numbers go
											// through Double.toString (3 becomes "3.0"), dates
											// through Date.toString, and text as is. Missing
											// values become null.
											default:
												if (sourceAttributeFromCandidateTable.getValueType() == Ontology.NUMERICAL
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.REAL
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.INTEGER) {

													final double value = exampleSet.getExample(instanceNo)
															.getNumericalValue(sourceAttributeFromCandidateTable);

													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															Double.isNaN(value) ? null : Double.toString(value));

												} else if (sourceAttributeFromCandidateTable
														.getValueType() == Ontology.DATE_TIME
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.TIME
														|| sourceAttributeFromCandidateTable
																.getValueType() == Ontology.DATE) {

													java.util.Date date = exampleSet.getExample(instanceNo)
															.getDateValue(sourceAttributeFromCandidateTable);
													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															(date != null ? date.toString() : null));
												} else {

													String value = exampleSet.getExample(instanceNo)
															.getValueAsString(sourceAttributeFromCandidateTable);

													newTable.getExample(targetSchemaInstance).setValue(
															destinationAttributeBeingExtendedInNewTable,
															(value.trim().equals("?") ? null : value));
												}

												break;
											}
											// Statistics of the destination column are recomputed
											// after each write, so they reflect the cells copied
											// so far.
											newTable.recalculateAttributeStatistics(
													destinationAttributeBeingExtendedInNewTable);

										} catch (IndexOutOfBoundsException e) {
											// An instance number beyond either table's row count
											// raises IndexOutOfBoundsException. It is logged, and
											// only the current attribute is skipped, so the
											// remaining attributes and correspondences still run.
											// If only the candidate row is out of range,
											// provenance has already been written for the target
											// row.
											LogService.getRoot().warning("The correspondence between table "
													+ tableName + " instance " + instanceNo + " and the target schema"
													+ " instance " + targetSchemaInstance
													+ " is wrong. One of the values"
													+ " is not available.");
										}
									}

								}
							}
						}
						// Each translated table is registered with five of its metadata figures.
						// The filter below builds a new collection and registers the kept tables
						// again with eight figures.
						translatedCollection.add(newTable);
						translatedCollection.addTableStatistics(tableName, newTable.getMetaData().getCoverage(),
								newTable.getMetaData().getRatio(), newTable.getMetaData().getTrust(),
								newTable.getMetaData().getEmptyValues(), newTable.getMetaData().getTableScore());

					}

					// Filtering runs before the metrics, so tables with no filled extension cell
					// are neither scored nor used as comparison partners.
					translatedCollection = getNonEmptyTranslatedTables(translatedCollection);

					translatedCollection.setSource("Translated Collection");

					// The process, statistics and correspondences are set on the filtered
					// collection, because the filter returns a new collection that carries only
					// the target schema and the kept tables.
					translatedCollection.setProcess(getProcess());
					translatedCollection.calculateCollectionStatistics();
					translatedCollection.setCorrespondencesInstanceLevel(instanceCorrespondences);
					translatedCollection.createOrUpdateCorrespondenceCounts();
					translatedCollection.setListOfExtendedAttributes(dataSearchCollection.getListOfExtendedAttributes());

					// addMetrics writes the per-row cross-distance columns and addMeanOfMetrics
					// averages them into table metadata, so this nesting order must stay. Both
					// methods return the collection they receive.
					exampleSetCollectionOut.deliver(addMeanOfMetrics(addMetrics(translatedCollection)));
					exampleSetTargetSchemaOut.deliver(targetSchema);
					// The instance correspondences are read again from the input port and
					// forwarded.
					exampleSetInstanceCorrespondencesOut
							.deliver(exampleSetInstanceCorrespondences.getDataOrNull(ExampleSet.class));
				} else {
					throw new UserError(this, "translate.6002");
				}
			} else {
				throw new UserError(this, "translate.6001");
			}
		}
	}

	/**
	 * This method creates a new example set by copying and loading each data row into memory. This
	 * removes possible chains of example set mappings.
	 * 
	 * @param exampleSet
	 *            the example set to copy
	 * @param dataManagement
	 *            the data management type used for the created rows
	 * @return the materialized copy
	 */
	@Deprecated
	public TranslateExampleSet materializeTranslateExampleSet(final ExampleSet exampleSet, int dataManagement)
			throws UndefinedParameterError {

		// New attributes are built in the order of allAttributeRoles, while rows are filled in the
		// order of allAttributes. The counter below pairs the two by position, so both iterations
		// must give the same order.
		final List<Attribute> attributes = new ArrayList<>(exampleSet.getAttributes().allSize());
		final Map<Attribute, String> specialAttributes = new HashMap<Attribute, String>();
		final Iterator<AttributeRole> attributeRoles = exampleSet.getAttributes().allAttributeRoles();
		while (attributeRoles.hasNext()) {
			AttributeRole role = attributeRoles.next();
			Attribute attribute = role.getAttribute();
			Attribute newAttribute = AttributeFactory.createAttribute(attribute.getName(), attribute.getValueType());

			if (attribute.isNominal()) {
				// Each nominal attribute gets a clone of the source mapping. The copy step below
				// still converts values by string, not by index.
				newAttribute.setMapping((NominalMapping) attribute.getMapping().clone());
			}
			if (role.isSpecial()) {
				specialAttributes.put(newAttribute, role.getSpecialName());
			}
			attributes.add(newAttribute);
		}

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(attributes);
		// Rows come from a DataRowFactory of the given data management type, with '.' as the
		// decimal separator.
		DataRowFactory factory = new DataRowFactory(dataManagement, '.');
		for (Example example : exampleSet) {
			Iterator<Attribute> queryTableAttributesIterator = exampleSet.getAttributes().allAttributes();
			int attributeCounter = 0;
			DataRow row = factory.create(attributes.size());
			while (queryTableAttributesIterator.hasNext()) {
				final Attribute attribute = queryTableAttributesIterator.next();
				double value = example.getValue(attribute);
				Attribute newAttribute = attributes.get(attributeCounter);

				// Only nominal cells that have a value and a non-empty mapping are written. The
				// index is turned into its string in the source mapping and then into an index in
				// the new mapping, and an empty string is not written. Other cells keep the
				// factory row's initial content.
				if ((attribute != null) && (attribute.isNominal()) && !Double.isNaN(value)) {

					if (attribute.getMapping() != null && attribute.getMapping().size() > 0) {
						String nominalValue = attribute.getMapping().mapIndex((int) value);

						value = newAttribute.getMapping().mapString(nominalValue);
						if (nominalValue != null && nominalValue.length() > 0)
							row.set(newAttribute, value);

					}

				}

				attributeCounter++;
			}

			exampleSetBuilder.addDataRow(row);
		}
		// The built table is wrapped in a TranslateExampleSet with the recorded special roles, and
		// the source annotations are added to it.
		final TranslateExampleSet createdSet = new TranslateExampleSet(exampleSetBuilder.build().getExampleTable(),
				specialAttributes);
		createdSet.getAnnotations().addAll(exampleSet.getAnnotations());
		return createdSet;
	}

	/**
	 * This method creates a new example set by copying and loading each data row into memory. This
	 * removes possible chains of example set mappings.
	 * 
	 * @param exampleSet
	 *            the example set to copy
	 * @return the materialized copy
	 */
	public TranslateExampleSet materializeTranslateExampleSet(final ExampleSet exampleSet)
			throws UndefinedParameterError {

		// Old and new attributes are kept in two lists with matching positions, so index i in each
		// row array belongs to both oldAttributeList.get(i) and newAttributeList.get(i).
		Iterator<AttributeRole> oldAttributesIterator = exampleSet.getAttributes().allAttributeRoles();
		List<AttributeRole> oldAttributeRolesList = Lists.newArrayList(oldAttributesIterator);
		List<Attribute> oldAttributeList = new ArrayList<>(oldAttributeRolesList.size());
		List<Attribute> newAttributeList = new ArrayList<>(oldAttributeRolesList.size());
		final Map<Attribute, String> specialAttributesMap = new HashMap<Attribute, String>();

		for (AttributeRole oldAttributeRole : oldAttributeRolesList) {
			Attribute oldAttribute = oldAttributeRole.getAttribute();

			// A new attribute gets only the name and value type. Each nominal value is therefore
			// indexed again through mapString on the new attribute's mapping.
			Attribute newAttribute = AttributeFactory.createAttribute(oldAttribute.getName(),
					oldAttribute.getValueType());

			// Special roles are remembered by role name and restored when the TranslateExampleSet
			// is built.
			if (oldAttributeRole.isSpecial()) {
				specialAttributesMap.put(newAttribute, oldAttributeRole.getSpecialName());
			}
			newAttributeList.add(newAttribute);
			oldAttributeList.add(oldAttribute);
		}

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(newAttributeList);

		for (Example example : exampleSet) {

			// Each row starts as an array of 0.0, so a branch that writes nothing leaves its cell
			// at 0.0.
			double[] values = new double[oldAttributeList.size()];

			for (int index = 0; index < oldAttributeList.size(); index++) {

				Attribute oldAttribute = oldAttributeList.get(index);

				Attribute newAttribute = newAttributeList.get(index);

				String nominalValue = null;
				double doubleValue = Double.NaN;
				Date dateValue = null;

				// The inner if/else, written without braces, belongs to the outer if. The text "?"
				// becomes NaN and any other non-blank text becomes its index in the new mapping;
				// null or blank text writes nothing.
				if (oldAttribute.isNominal()) {

					nominalValue = example.getValueAsString(oldAttribute);
					if (nominalValue != null && nominalValue.trim().length() > 0)
						if (nominalValue.trim().equals("?")) {
							values[index] = Double.NaN;
						} else {
							values[index] = (newAttribute.getMapping().mapString(nominalValue));
						}

				} else if (oldAttribute.isNumerical()) {
					// Numeric cells are copied as doubles, and NaN stays NaN.
					doubleValue = example.getNumericalValue(oldAttribute);
					if (Double.isNaN(doubleValue)) {
						values[index] = Double.NaN;
					} else {
						values[index] = (example.getNumericalValue(oldAttribute));
					}

				} else if (oldAttribute.isDateTime()) {
					// A date cell copies the source's stored double when the date exists;
					// otherwise it becomes NaN.
					dateValue = example.getDateValue(oldAttribute);
					if (dateValue != null) {
						values[index] = example.getValue(oldAttribute);
					} else {
						values[index] = Double.NaN;
					}
				}

			}

			// Each row is backed directly by its double array.
			exampleSetBuilder.addDataRow(new DoubleArrayDataRow(values));

		}

		final TranslateExampleSet translatedExampleSet = new TranslateExampleSet(
				exampleSetBuilder.build().getExampleTable(), specialAttributesMap);
		translatedExampleSet.getAnnotations().addAll(exampleSet.getAnnotations());
		return translatedExampleSet;
	}

	/**
	 * Filter non-empty tables, keep only the ones with at least a single extension column content.
	 */
	public TranslateOperatorCollection getNonEmptyTranslatedTables(
			final TranslateOperatorCollection translatedCollection) {

		// A table is kept as soon as any extension attribute has any cell that is non-null,
		// non-empty and not "?". The inner break ends the row scan and the outer break ends the
		// attribute scan. For example, a table whose extension cells are all "?" is dropped.
		List<String> extensionAttributes = (List<String>) translatedCollection.getTargetSchema()
				.getUserData("extension-attributes");

		// A new collection is returned that holds the same target schema and only the kept tables;
		// no other setting of the input collection is copied here.
		TranslateOperatorCollection filteredTranslatedCollection = new TranslateOperatorCollection();

		filteredTranslatedCollection.setTargetSchema(translatedCollection.getTargetSchema());

		for (Object translatedExampleSetObject : translatedCollection.getObjects()) {
			boolean addToCollection = false;
			TranslateExampleSet translatedExampleSet = (TranslateExampleSet) translatedExampleSetObject;

			for (String extendedAttribute : extensionAttributes) {

				Attribute extendedAttributeColumn = translatedExampleSet.getAttributes().get(extendedAttribute);

				for (int i = 0; i < translatedExampleSet.size(); i++) {

					Example currentExample = translatedExampleSet.getExample(i);
					String cellValue = currentExample.getValueAsString(extendedAttributeColumn);
					if (cellValue != null && cellValue.length() > 0 && !cellValue.equals("?")) {
						addToCollection = true;
						break;
					}
				}
				if (addToCollection) {
					break;
				}
			}
			if (addToCollection) {
				filteredTranslatedCollection.add(translatedExampleSet);
				// Kept tables are registered with eight metadata figures, including the three
				// cross-distance values taken from their metadata.
				filteredTranslatedCollection.addTableStatistics(
						translatedExampleSet.getUserData("table-name").toString(),
						translatedExampleSet.getMetaData().getCoverage(),
						translatedExampleSet.getMetaData().getRatio(), translatedExampleSet.getMetaData().getTrust(),
						translatedExampleSet.getMetaData().getEmptyValues(),
						translatedExampleSet.getMetaData().getTableScore(),
						translatedExampleSet.getMetaData().getLevensteinCrossDistanceDissimilarityMistrust(),
						translatedExampleSet.getMetaData().getJaroWinklerCrossDistanceSimilarityTrust(),
						translatedExampleSet.getMetaData().getFuzzyCrossDistanceSimilarityTrust());
			}
		}
		return filteredTranslatedCollection;
	}

	/**
	 * Deliver the result, the translated tables of the examples.
	 */
	public void deliverProcessedExampleSetCollection(TranslateOperatorCollection tableCollection) {

		// Sends a given collection to the same output that doWork uses for the translated tables.
		exampleSetCollectionOut.deliver(tableCollection);
	}

	/**
	 * Deliver the instance correspondences of the processed tabled.
	 */
	public void deliverProcessedInstanceCorrespondences(ExampleSet updatedInstanceCorrrespondencesExampleSet) {

		// Sends a given instance-correspondence set to the same output that doWork forwards the
		// input to.
		exampleSetInstanceCorrespondencesOut.deliver(updatedInstanceCorrrespondencesExampleSet);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The superclass parameter list is extended with one boolean, off by default, which doWork
		// reads to set the breakpoint.
		List<ParameterType> types = super.getParameterTypes();
		String hint = "Select to apply manual refinements on the output of the operator during process execution";
		ParameterType pt = new ParameterTypeBoolean(PARAMETER_CONTROL, hint, false);
		types.add(pt);

		return types;
	}

	/**
	 * Adds three nominal columns to every table and fills them, per row, with the mean distance
	 * between that row's extension values and the same row in every other table. The input
	 * collection is changed in place and returned.
	 */
	public TranslateOperatorCollection addMetrics(final TranslateOperatorCollection translatedCollectionWithoutMetrics) {
		// The outer and inner loops run over the same list. Tables are told apart by trimmed table
		// name, not by identity, so tables with equal names are never compared.
		List<TranslateExampleSet> listOfTranslatedTablesOuter = translatedCollectionWithoutMetrics.getObjects();
		List<TranslateExampleSet> listOfTranslatedTablesInner = translatedCollectionWithoutMetrics.getObjects();

		// Counts inner-table visits for the log line, whether or not the inner cell could be
		// compared.
		int iterationCounter = 0;

		// The extension-attribute names come from the target schema's user data, the same list
		// that doWork copies into each table.
		List<String> extensionAttributeNames = (List<String>) translatedCollectionWithoutMetrics.getTargetSchema()
				.getUserData("extension-attributes");

		// For example, 0.16666 formats as "0.167" and 0.5 as "0.5", since # drops trailing zeros.
		final DecimalFormat df = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.ENGLISH));
		df.setRoundingMode(RoundingMode.HALF_UP);

		for (TranslateExampleSet outerExampleSet : listOfTranslatedTablesOuter) {

			final Attribute levensteinCrossDistanceAttribute = AttributeFactory
					.createAttribute(LEVENSHTEIN_CROSS_DISTANCE_MEAN, Ontology.NOMINAL);

			final Attribute jaroWinklerCrossDistanceAttribute = AttributeFactory
					.createAttribute(JARO_WINKLER_CROSS_DISTANCE_MEAN, Ontology.NOMINAL);

			final Attribute fuzzyCrossDistanceAttribute = AttributeFactory.createAttribute(FUZZY_CROSS_DISTANCE_MEAN,
					Ontology.NOMINAL);

			// The columns are added to the table's example table and then given the special roles
			// Derived MetaData 1 to 3.
			outerExampleSet.getExampleTable().addAttribute(levensteinCrossDistanceAttribute);

			outerExampleSet.getExampleTable().addAttribute(jaroWinklerCrossDistanceAttribute);

			outerExampleSet.getExampleTable().addAttribute(fuzzyCrossDistanceAttribute);

			outerExampleSet.getAttributes().setSpecialAttribute(levensteinCrossDistanceAttribute,
					"Derived MetaData 1");

			outerExampleSet.getAttributes().setSpecialAttribute(jaroWinklerCrossDistanceAttribute,
					"Derived MetaData 2");

			outerExampleSet.getAttributes().setSpecialAttribute(fuzzyCrossDistanceAttribute,
					"Derived MetaData 3");

			// comparisons already averaged into each row by earlier extension attributes
			int[] comparisonsPerRow = new int[outerExampleSet.size()];

			// Extension attributes are processed one after another for the same row, and
			// comparisonsPerRow carries each row's comparison count between them. The final value
			// is therefore the mean over every comparison of every extension attribute.
			for (String extendedAttributeNameOuterTable : extensionAttributeNames) {

				final Attribute extendedAttributeOuterTable = outerExampleSet.getAttributes()
						.get(extendedAttributeNameOuterTable);

				Iterator<Example> examplesIteratorOuterTable = outerExampleSet.iterator();

				int outerTableExampleIndex = 0;

				int sizeOfOuterExampleSet = outerExampleSet.size();

				while (examplesIteratorOuterTable.hasNext()) {

					Example currentExampleOuterTable = examplesIteratorOuterTable.next();

					// Setting NaN on these nominal columns marks the cell missing, so
					// getValueAsString returns "?". The checks below read "?" as meaning no
					// comparison has been stored yet. Rows whose own cell is empty keep this
					// missing value, unless an earlier extension attribute gave the row a mean.
					if (comparisonsPerRow[outerTableExampleIndex] == 0) {
						currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, Double.NaN);

						currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, Double.NaN);

						currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.NaN);
					}

					String cellValueOfCurrentExampleOuterTable = currentExampleOuterTable
							.getValueAsString(extendedAttributeOuterTable);

					if (cellValueOfCurrentExampleOuterTable != null
							&& cellValueOfCurrentExampleOuterTable.trim().length() > 0
							&& !cellValueOfCurrentExampleOuterTable.equals("?")) {

						// For example, an earlier attribute left a mean of 0.2 from 2 comparisons.
						// It becomes the sum 0.4, a new comparison adds 0.1 to give 0.5, and 0.5 /
						// 3 = 0.167 is stored with a count of 3.
						int distanceMeasureComparisonsCounter = comparisonsPerRow[outerTableExampleIndex];

						// A mean from earlier extension attributes is turned back into its sum, so
						// that the comparisons of this attribute are added to it.
						if (distanceMeasureComparisonsCounter > 0) {
							currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute, Double.parseDouble(
									currentExampleOuterTable.getValueAsString(levensteinCrossDistanceAttribute))
									* distanceMeasureComparisonsCounter + "");
							currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute, Double.parseDouble(
									currentExampleOuterTable.getValueAsString(jaroWinklerCrossDistanceAttribute))
									* distanceMeasureComparisonsCounter + "");
							currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.parseDouble(
									currentExampleOuterTable.getValueAsString(fuzzyCrossDistanceAttribute))
									* distanceMeasureComparisonsCounter + "");
						}

						double levensteinCrossDistanceValueWithInnerTable = -1d;

						double jaroWinklerCrossDistanceValueWithInnerTable = -1d - 0.1d;

						double fuzzyCrossDistanceValueWithInnerTable = -1d;

						for (TranslateExampleSet innerExampleSet : listOfTranslatedTablesInner) {

							if (innerExampleSet.getUserData("table-name").toString().trim()
									.equals(outerExampleSet.getUserData("table-name").toString()
											.trim()))
								continue;

							// Rows are paired by index. Every translated table is a copy of the
							// same target schema, so row i of each table stands for the same
							// target row.
							Example currentExampleInnerTable = innerExampleSet.getExample(outerTableExampleIndex);

							Attribute extendedAttributeInnerTable = innerExampleSet.getAttributes()
									.get(extendedAttributeNameOuterTable);

							String cellValueOfCurrentExampleInnerTable = currentExampleInnerTable
									.getValueAsString(extendedAttributeInnerTable);

							if (cellValueOfCurrentExampleInnerTable != null
									&& cellValueOfCurrentExampleInnerTable.trim().length() > 0
									&& !cellValueOfCurrentExampleInnerTable.equals("?")) {

								// The Levenshtein edit count is divided by the longer string's
								// length. For example, "Berlin" against "Berlyn" is 1 edit over 6
								// characters, which is 0.167 after rounding.
								int levensteinCrossDistanceCellValue = StringUtils.getLevenshteinDistance(
										cellValueOfCurrentExampleOuterTable, cellValueOfCurrentExampleInnerTable);

								Double levensteinRelativeCrossDistanceCellValue = new Double(
										levensteinCrossDistanceCellValue) / new Double(
												Math.max(cellValueOfCurrentExampleOuterTable.length(),
														cellValueOfCurrentExampleInnerTable.length()));

								// Values are rounded to three decimals, half up, by formatting and
								// parsing back. The formatter uses English symbols, so '.' is
								// the decimal separator.
								levensteinRelativeCrossDistanceCellValue = Double
										.parseDouble(df.format(levensteinRelativeCrossDistanceCellValue));

								// This is the Jaro-Winkler value from commons-lang3, rounded like
								// the others.
								double jaroRelativeWinklerCrossDistanceCellValue = StringUtils.getJaroWinklerDistance(
										cellValueOfCurrentExampleOuterTable, cellValueOfCurrentExampleInnerTable);

								jaroRelativeWinklerCrossDistanceCellValue = Double
										.parseDouble(df.format(jaroRelativeWinklerCrossDistanceCellValue));

								// The fuzzy score is computed in both directions. The stored
								// figure is the first score's share of their sum, or 0 if either
								// score is 0. For example, scores 4 and 4 give 0.5, and scores 6
								// and 2 give 0.75.
								int fuzzyCrossDistanceCellValue = StringUtils.getFuzzyDistance(
										cellValueOfCurrentExampleOuterTable, cellValueOfCurrentExampleInnerTable,
										Locale.ENGLISH);

								int fuzzyCrossDistanceCellValue2 = StringUtils.getFuzzyDistance(
										cellValueOfCurrentExampleInnerTable, cellValueOfCurrentExampleOuterTable,
										Locale.ENGLISH);

								int sumOfBothFuzzyMatches = fuzzyCrossDistanceCellValue + fuzzyCrossDistanceCellValue2;

								Double fuzzyRelativeCrossDistanceCellValue = null;
								if (fuzzyCrossDistanceCellValue > 0 && fuzzyCrossDistanceCellValue2 > 0) {
									fuzzyRelativeCrossDistanceCellValue = new Double(fuzzyCrossDistanceCellValue)
											/ new Double(sumOfBothFuzzyMatches);
								} else {
									fuzzyRelativeCrossDistanceCellValue = 0.0;
								}

								fuzzyRelativeCrossDistanceCellValue = Double
										.parseDouble(df.format(fuzzyRelativeCrossDistanceCellValue));

								// Each column holds a running sum for this row, and "?" means no
								// comparison yet. The first value is stored directly; later values
								// are added to the parsed sum and rounded again.
								String levensteinCellValueSoFar = currentExampleOuterTable
										.getValueAsString(levensteinCrossDistanceAttribute);

								String jaroWinklerCellValueSoFar = currentExampleOuterTable
										.getValueAsString(jaroWinklerCrossDistanceAttribute);

								String fuzzyCellValueSoFar = currentExampleOuterTable
										.getValueAsString(fuzzyCrossDistanceAttribute);

								if (levensteinCellValueSoFar != null && "?".equals(levensteinCellValueSoFar)) {

									currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute,
											Double.parseDouble(df.format(levensteinRelativeCrossDistanceCellValue))
													+ "");

								} else if (levensteinCellValueSoFar != null && !"?".equals(levensteinCellValueSoFar)) {

									levensteinCrossDistanceValueWithInnerTable = Double
											.parseDouble(levensteinCellValueSoFar)
											+ levensteinRelativeCrossDistanceCellValue;

									levensteinCrossDistanceValueWithInnerTable = Double
											.parseDouble(df.format(levensteinCrossDistanceValueWithInnerTable));

									currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute,
											levensteinCrossDistanceValueWithInnerTable + "");
								}

								if (jaroWinklerCellValueSoFar != null && "?".equals(jaroWinklerCellValueSoFar)) {

									currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute,
											Double.parseDouble(df.format(jaroRelativeWinklerCrossDistanceCellValue))
													+ "");

								} else if (jaroWinklerCellValueSoFar != null
										&& !"?".equals(jaroWinklerCellValueSoFar)) {

									jaroWinklerCrossDistanceValueWithInnerTable = Double
											.parseDouble(jaroWinklerCellValueSoFar)
											+ jaroRelativeWinklerCrossDistanceCellValue;

									jaroWinklerCrossDistanceValueWithInnerTable = Double
											.parseDouble(df.format(jaroWinklerCrossDistanceValueWithInnerTable));

									currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute,
											jaroWinklerCrossDistanceValueWithInnerTable + "");
								}

								if (fuzzyCellValueSoFar != null && "?".equals(fuzzyCellValueSoFar)) {

									currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute,
											Double.parseDouble(df.format(fuzzyRelativeCrossDistanceCellValue)) + "");

								} else if (fuzzyCellValueSoFar != null && !"?".equals(fuzzyCellValueSoFar)) {

									fuzzyCrossDistanceValueWithInnerTable = Double.parseDouble(fuzzyCellValueSoFar)
											+ fuzzyRelativeCrossDistanceCellValue;

									fuzzyCrossDistanceValueWithInnerTable = Double
											.parseDouble(df.format(fuzzyCrossDistanceValueWithInnerTable));

									currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute,
											fuzzyCrossDistanceValueWithInnerTable + "");
								}

								// Only compared cells raise the count that later divides the sums.
								distanceMeasureComparisonsCounter++;
							}
							iterationCounter++;
						}

						// The sums become rounded means; for example, a sum of 0.5 over 3
						// comparisons gives 0.167. If no other table had a value for this row, the
						// text "NaN" is stored, which addMeanOfMetrics parses and then leaves out.
						if (distanceMeasureComparisonsCounter > 0) {

							String levensteinCellValueCosolidatedSoFar = currentExampleOuterTable
									.getValueAsString(levensteinCrossDistanceAttribute);

							final double meanLevensteinCrossDistanceValue = Double
									.parseDouble(levensteinCellValueCosolidatedSoFar) / distanceMeasureComparisonsCounter;

							currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute,
									Double.parseDouble(df.format(meanLevensteinCrossDistanceValue)) + "");

							String jaroWinklerCellValueConsolidatedSoFar = currentExampleOuterTable
									.getValueAsString(jaroWinklerCrossDistanceAttribute);

							final double meanJaroWinklerCrossDistanceValue = Double
									.parseDouble(jaroWinklerCellValueConsolidatedSoFar)
									/ distanceMeasureComparisonsCounter;

							currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute,
									Double.parseDouble(df.format(meanJaroWinklerCrossDistanceValue)) + "");

							String fuzzyCellValueConsolidatedSoFar = currentExampleOuterTable
									.getValueAsString(fuzzyCrossDistanceAttribute);

							final double meanFuzzyCrossDistanceValue = Double
									.parseDouble(fuzzyCellValueConsolidatedSoFar) / distanceMeasureComparisonsCounter;

							currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute,
									Double.parseDouble(df.format(meanFuzzyCrossDistanceValue)) + "");

						} else {
							currentExampleOuterTable.setValue(levensteinCrossDistanceAttribute,
									Double.toString(Double.NaN));
							currentExampleOuterTable.setValue(jaroWinklerCrossDistanceAttribute,
									Double.toString(Double.NaN));
							currentExampleOuterTable.setValue(fuzzyCrossDistanceAttribute, Double.toString(Double.NaN));
						}
						// The stored count, including 0, decides what the next extension attribute
						// does. A count of 0 resets the row to missing, and a positive count turns
						// the mean back into a sum.
						comparisonsPerRow[outerTableExampleIndex] = distanceMeasureComparisonsCounter;

					}

					outerTableExampleIndex++;
				}
			}

		}

		// The total is one count per other table visited, for each outer row and extension
		// attribute with a filled cell.
		LOGGER.log(Level.INFO,
				"Total iterations performed for cross-distance calculation for each comparable cell"
						+ " of each table in collection = " + iterationCounter);

		return translatedCollectionWithoutMetrics;

	}

	/**
	 * Turns each table's per-row cross-distance columns into three table-level means and a share
	 * of empty cells. It stores them in the table metadata, registers them with the collection and
	 * recalculates the collection statistics. It relies on the columns added by addMetrics.
	 */
	public TranslateOperatorCollection addMeanOfMetrics(final TranslateOperatorCollection translateOperatorCollection) {

		List<TranslateExampleSet> listOfTranslatedTables = translateOperatorCollection.getObjects();

		List<String> extensionAttributeNames = (List<String>) translateOperatorCollection.getTargetSchema()
				.getUserData("extension-attributes");

		for (TranslateExampleSet exampleSet : listOfTranslatedTables) {

			// Number of rows with a usable Levenshtein value. It divides all three sums, because
			// addMetrics always writes the three columns together.
			int sizeOfExampleSetWithDistanceMetrics = 0;

			// A value of -1 marks a sum that has no value yet, so the first value replaces it
			// instead of being added to it.
			double levensteinCrossDistanceDissimilarityMistrust = -1d;

			double jaroWinklerCrossDistanceSimilarityTrust = -1d;

			double fuzzyCrossDistanceSimilarityTrust = -1d;

			// Starts at the row count and drops by one for each filled cell of the first extension
			// attribute; the other extension attributes are not counted. An empty extension list
			// makes get(0) throw IndexOutOfBoundsException.
			double emptyValues = exampleSet.size();

			String extendedAttributeName = extensionAttributeNames.get(0);

			Attribute extendedAttribute = exampleSet.getAttributes().get(extendedAttributeName);

			Attribute levensteinCrossDistanceAttribute = exampleSet.getAttributes()
					.get(LEVENSHTEIN_CROSS_DISTANCE_MEAN);

			Attribute jaroWinklerCrossDistanceAttribute = exampleSet.getAttributes()
					.get(JARO_WINKLER_CROSS_DISTANCE_MEAN);

			Attribute fuzzyCrossDistanceAttribute = exampleSet.getAttributes().get(FUZZY_CROSS_DISTANCE_MEAN);

			Iterator<Example> examplesIterator = exampleSet.iterator();

			while (examplesIterator.hasNext()) {

				Example example = examplesIterator.next();

				// The metric values are read as text, because addMetrics stores them as strings in
				// nominal columns.
				String levensteinOfExample = example.getValueAsString(levensteinCrossDistanceAttribute);

				String jaroWinklerOfExample = example.getValueAsString(jaroWinklerCrossDistanceAttribute);

				String fuzzyOfExample = example.getValueAsString(fuzzyCrossDistanceAttribute);

				String extendedAttributeValue = example.getValueAsString(extendedAttribute);

				if (extendedAttributeValue != null && extendedAttributeValue.length() > 0
						&& !extendedAttributeValue.equals("?")) {

					emptyValues--;
				}

				// A value counts only if it is present and not NaN. The text "NaN" written by
				// addMetrics parses to NaN and is skipped.
				if (levensteinOfExample != null && levensteinOfExample.length() > 0 && !levensteinOfExample.equals("?")
						&& !Double.isNaN(Double.parseDouble(levensteinOfExample))) {

					if (levensteinCrossDistanceDissimilarityMistrust == -1d) {
						levensteinCrossDistanceDissimilarityMistrust = Double.parseDouble(levensteinOfExample);
					} else {
						levensteinCrossDistanceDissimilarityMistrust += Double.parseDouble(levensteinOfExample);
					}

					sizeOfExampleSetWithDistanceMetrics++;
				}

				if (jaroWinklerOfExample != null && jaroWinklerOfExample.length() > 0
						&& !jaroWinklerOfExample.equals("?")
						&& !Double.isNaN(Double.parseDouble(jaroWinklerOfExample))) {

					if (jaroWinklerCrossDistanceSimilarityTrust == -1d) {
						jaroWinklerCrossDistanceSimilarityTrust = Double.parseDouble(jaroWinklerOfExample);
					} else {
						jaroWinklerCrossDistanceSimilarityTrust += Double.parseDouble(jaroWinklerOfExample);
					}
				}

				if (fuzzyOfExample != null && fuzzyOfExample.length() > 0 && !fuzzyOfExample.equals("?")
						&& !Double.isNaN(Double.parseDouble(fuzzyOfExample))) {

					if (fuzzyCrossDistanceSimilarityTrust == -1d) {
						fuzzyCrossDistanceSimilarityTrust = Double.parseDouble(fuzzyOfExample);
					} else {
						fuzzyCrossDistanceSimilarityTrust += Double.parseDouble(fuzzyOfExample);
					}
				}

			}

			// With no usable row, all three means are NaN. Otherwise, for example, row values 0.2,
			// NaN and 0.4 give (0.2 + 0.4) / 2 = 0.3.
			if (sizeOfExampleSetWithDistanceMetrics == 0) {
				levensteinCrossDistanceDissimilarityMistrust = Double.NaN;
				jaroWinklerCrossDistanceSimilarityTrust = Double.NaN;
				fuzzyCrossDistanceSimilarityTrust = Double.NaN;
			} else {
				levensteinCrossDistanceDissimilarityMistrust = levensteinCrossDistanceDissimilarityMistrust
						/ sizeOfExampleSetWithDistanceMetrics;
				jaroWinklerCrossDistanceSimilarityTrust = jaroWinklerCrossDistanceSimilarityTrust
						/ sizeOfExampleSetWithDistanceMetrics;
				fuzzyCrossDistanceSimilarityTrust = fuzzyCrossDistanceSimilarityTrust
						/ sizeOfExampleSetWithDistanceMetrics;
			}

			// For example, 4 rows with 1 filled cell give 3 / 4 = 0.75, while a table with no rows
			// gives 0 / 0, which is NaN in double arithmetic.
			double relativeEmptyValues = emptyValues / exampleSet.size();

			exampleSet.getMetaData().setLevensteinCrossDistanceDissimilarityMistrust(
					levensteinCrossDistanceDissimilarityMistrust);

			exampleSet.getMetaData().setJaroWinklerCrossDistanceSimilarityTrust(
					jaroWinklerCrossDistanceSimilarityTrust);

			exampleSet.getMetaData().setFuzzyCrossDistanceSimilarityTrust(
					fuzzyCrossDistanceSimilarityTrust);

			exampleSet.getMetaData().setEmptyValues(relativeEmptyValues);

			// The table's statistics entry is registered again, now with all eight figures
			// including the new empty-value share.
			translateOperatorCollection.addTableStatistics(
					exampleSet.getUserData("table-name").toString(),
					exampleSet.getMetaData().getCoverage(), exampleSet.getMetaData().getRatio(),
					exampleSet.getMetaData().getTrust(), relativeEmptyValues,
					exampleSet.getMetaData().getTableScore(), levensteinCrossDistanceDissimilarityMistrust,
					jaroWinklerCrossDistanceSimilarityTrust, fuzzyCrossDistanceSimilarityTrust);

		}

		// Collection statistics are recalculated once every table's figures have been registered.
		translateOperatorCollection.calculateCollectionStatistics();

		return translateOperatorCollection;
	}

}
