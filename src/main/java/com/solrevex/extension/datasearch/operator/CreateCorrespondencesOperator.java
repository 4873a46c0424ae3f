/*
 * Extends a query example set with one new attribute by searching a table collection for tables
 * that have an attribute matching the extended-attribute keyword and a unique subject attribute
 * whose values line up with the query's subject values at the given density, ratio and coverage.
 * doWork calls validate, which fills the shared fields and creates empty growing correspondence
 * tables. It then calls filterCollectionByUserCriteria for keyword, subject and optional schema
 * matching, and finally createDataSearchOutputCollection. Matching appends name pairs and row
 * pairs to the growing tables, which are later copied into the delivered sets. The fields are
 * shared across these steps within a run, so this call order is required.
 */
package com.solrevex.extension.datasearch.operator;

import com.google.common.collect.Lists;
import com.medallia.word2vec.Searcher;
import com.medallia.word2vec.Word2VecModel;
import com.medallia.word2vec.Word2VecTrainerBuilder;
import com.medallia.word2vec.neuralnetwork.NeuralNetworkType;
import com.medallia.word2vec.util.Format;
import com.solrevex.BreakpointListener;
import com.solrevex.ProcessStateListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.GrowingExampleTable;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.json.MetaDataTable;
import com.solrevex.extension.datasearch.substrings.AutomatonMatcher;
import com.solrevex.extension.datasearch.substrings.BoyerMooreWiki;
import com.solrevex.extension.datasearch.substrings.KMP;
import com.solrevex.extension.datasearch.substrings.NGram;
import com.solrevex.extension.datasearch.substrings.RabinKarp;
import com.solrevex.extension.datasearch.substrings.ZMatcher;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Soundex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.CosineDistance;
import org.apache.commons.text.similarity.FuzzyScore;
import org.apache.commons.text.similarity.JaccardSimilarity;
import org.apache.commons.text.similarity.JaroWinklerDistance;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.apache.commons.text.similarity.LongestCommonSubsequenceDistance;

/**
 * Operator with two inputs, a query example set and a collection of candidate example sets, and
 * three outputs: the wrapped accepted tables plus schema-level and instance-level correspondence
 * sets. Most state lives in instance fields that each run of doWork sets again before use.
 */
public class CreateCorrespondencesOperator extends Operator {

	private static final Logger LOGGER = LogService.getRoot();

	/**
	 * Listener registered by the latest run. It is kept so the next run can unregister it before
	 * adding a new one, which keeps a single listener on the process.
	 */
	private ProcessStateListener processStateListener;

	/**
	 * Materialized copy of the collection input, set by validate. Tables whose Source was blank
	 * get one from their Source annotation or a UUID, and that source serves as the table's key in
	 * both correspondence tables.
	 */
	private IOObjectCollection<ExampleSet> inputCollection = null;
	/**
	 * Query table read in validate, where its subject attribute receives a special role.
	 * createDataSearchOutputCollection later adds the extension attribute and replaces this field
	 * with the type-guessed result.
	 */
	private ExampleSet queryTable = null;
	/**
	 * Delivered correspondence sets, built by removeRedundantEntriesFromCorrespondenceTables from
	 * the growing tables below. doWork delivers whatever they hold after filtering has run.
	 */
	private ExampleSet correspondencesSchemaLevel = null;
	private ExampleSet correspondencesInstanceLevel = null;
	/**
	 * Working tables created empty by validate on each run and appended to during matching. The
	 * schema table has the columns table, attribute and targetSchema, and the instance table has
	 * table, instance, content and instanceFromTargetSchema, in that positional order.
	 */
	private GrowingExampleTable correspondencesSchemaLevelGrowingExampleTable = null;
	private GrowingExampleTable correspondencesInstanceLevelGrowingExampleTable = null;
	/**
	 * Name of the query table's subject attribute as chosen in the subject id parameter; set by
	 * validate.
	 */
	private String subjectIdAttributeNameOfQueryTable = null;
	/**
	 * Extension attribute name made unique against the query table's attribute names. It is used
	 * both as the targetSchema value of keyword rows and as the name of the attribute added to the
	 * query table.
	 */
	private String extendedAttributeNameSuffixed = null;

	/**
	 * The subject id parameter is bound to this port, so its attribute choices come from the
	 * metadata of the connected query table.
	 */
	private InputPort queryTableInputPort = getInputPorts().createPort("example set", ExampleSet.class);
	/**
	 * Receives the candidate tables. getDataOrNull yields null when the port is unconnected, which
	 * validate turns into an empty collection.
	 */
	private InputPort collectionInputPort = getInputPorts().createPort("collection of example sets",
			IOObjectCollection.class);

	/**
	 * Outputs in the order doWork delivers them: the wrapped accepted tables, then schema
	 * correspondences, then instance correspondences.
	 */
	private OutputPort exampleSetCollection = getOutputPorts()
			.createPort("collection of data search example sets");
	private OutputPort exampleSetSchemaCorrespondences = getOutputPorts()
			.createPort("schema level correspondences");
	private OutputPort exampleSetInstancesCorrespondences = getOutputPorts()
			.createPort("instance level correspondences");

	/**
	 * Parameter keys. Each string must match exactly between its registration in getParameterTypes
	 * and every lookup.
	 */
	public static final String PARAMETER_EXTENDED_ATTRIBUTE = "extended attribute";
	public static final String PARAMETER_SUBJECT_ID = "subject id";
	public static final String PARAMETER_TABLE_DENSITY = "minimum density";
	public static final String PARAMETER_TABLE_RATIO = "minimum ratio";
	public static final String PARAMETER_TABLE_COVERAGE = "minimum coverage";
	public static final String PARAMETER_APPLY_CORRELATION_FILTER = "apply correlation";
	public static final String PARAMETER_CORRELATION_ATTRIBUTE = "correlation attribute";
	public static final String PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT = "minimum correlation weight";
	public static final String PARAMETER_DECIMAL_POINT_DELIMITER = "decimal point character for type guess";
	/**
	 * Annotation keys that isPrimaryIdentifier reads only to label its log message.
	 */
	public static final String ANNOTATION_TABLE = "Table or Page Title";
	public static final String ANNOTATION_DOCUMENT = "Document Title";
	/**
	 * Category index into SUBJECT_ID_MATCHING_METHODS. The same method is used for keyword names,
	 * subject attribute names and subject values.
	 */
	public static final String PARAMETER_ATTRIBUTE_MATCHING_METHOD = "attribute matching method";
	/**
	 * Lowest share of distinct, non-missing subject values per row that isPrimaryIdentifier
	 * accepts.
	 */
	public static final String PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS = "minimum uniqueness";
	public static final String PARAMETER_SHOW_MATCHED_SUBJECT_IDS = "show detected subject identifier(s)";

	/**
	 * When false, schema matching is skipped and every table that passed subject matching is kept.
	 */
	public static final String PARAMETER_APPLY_SCHEMA_MATCHINGS = "compute schema matchings";
	public static final String PARAMETER_SCHEMA_MATCHING_METHOD = "schema matching method";

	/**
	 * The key ends with a space, so every lookup has to go through this constant rather than a
	 * retyped string.
	 */
	public static final String PARAMETER_CONFLICT_RESOLUTION_METHOD = "conflict resolution ";
	/**
	 * Display names in index order. The category parameter returns the index, which is compared
	 * against the RESOLUTION_METHOD constants below: 0 is Jaccard, 1 is Levenshtein and 2 is
	 * Jaro-Winkler.
	 */
	public static final String CONFLICT_RESOLUTION_METHODS[] = new String[] { "Maximum Jaccard Similarity",
			"Maximum Levenshtein Similarity", "Maximum JaroWinkler Similarity" };
	public static final int RESOLUTION_METHOD_JACCARD = 0;
	public static final int RESOLUTION_METHOD_LEVENSHTEIN = 1;
	public static final int RESOLUTION_METHOD_JAROWINKLER = 2;

	/**
	 * Seventeen display names whose positions are the METHOD_TYPE constants 0 to 16.
	 * subjectIdMatchConfirmed switches on the chosen index, so reordering this array changes which
	 * algorithm a stored choice selects.
	 */
	public static final String SUBJECT_ID_MATCHING_METHODS[] = new String[] { "Equals", "Contains", "Contains Any",
			"Regex Pattern", "Fuzzy Score", "Levenshtein Distance", "N-Gram Distance", "Cosine Distance",
			"Jaro Winkler Similarity", "Jaccard Similarity", "Longest Common Subsequence",
			"English Phonetic Encoding with Levenshtein", "Knuth-Morris-Pratt Algorithm",
			"Finite Automaton Match", "Rabin-Karp Algorithm", "Z Algorithm (Linear Time Pattern Search)",
			"Boyer-Moore Algorithm" };

	/**
	 * Indexes 0 to 2 share their values with METHOD_TYPE_EQUALS, CONTAINS and CONTAINS_ANY.
	 * Indexes 3 and 4 are SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY and
	 * SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY. schemaMatchAcceptable switches on the first four,
	 * and its caller routes the Word2Vec index elsewhere.
	 */
	public static final String SCHEMA_MATCHING_METHODS[] = new String[] { "Equals", "Contains", "Contains Any",
			"Jaccard Similarity", "Word2Vec" };

	/**
	 * Positions in SUBJECT_ID_MATCHING_METHODS; each case in subjectIdMatchConfirmed uses one of
	 * these.
	 */
	public static final int METHOD_TYPE_EQUALS = 0;
	public static final int METHOD_TYPE_CONTAINS = 1;
	public static final int METHOD_TYPE_CONTAINS_ANY = 2;
	public static final int METHOD_TYPE_REGEX_PATTERN = 3;
	public static final int METHOD_TYPE_FUZZY_SCORE = 4;
	public static final int METHOD_TYPE_LEVENSHTEIN_DISTANCE = 5;
	public static final int METHOD_TYPE_NGRAM_DISTANCE = 6;
	public static final int METHOD_TYPE_COSINE_DISTANCE = 7;
	public static final int METHOD_TYPE_JARO_WINKLER_DISTANCE = 8;
	public static final int METHOD_TYPE_JACCARD_SIMILARITY = 9;
	public static final int METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE = 10;
	public static final int METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE = 11;
	public static final int METHOD_TYPE_KMP_ALGORITHM = 12;
	public static final int METHOD_TYPE_FINITE_AUTOMATON_MATCH = 13;
	public static final int METHOD_TYPE_RABIN_KARP_ALGORITHM = 14;
	public static final int METHOD_TYPE_Z_ALGORITHM = 15;
	public static final int METHOD_TYPE_BOYER_MOORE_ALGORITHM = 16;

	/**
	 * Threshold keys for the similarity-based subject methods. Each is registered with a condition
	 * so it only shows when its method is selected, and each is compared with >= against a score
	 * from the helper methods near the end of the class.
	 */
	public static final String SUBJECT_ID_FUZZY_SCORE_MINIMUM = "minimum fuzzy score";
	public static final String SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM = "minimum levenshtein similarity";
	public static final String SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM = "minimum n-gram similarity";
	public static final String SUBJECT_ID_NGRAM_N_VALUE = "n value for n-gram";
	public static final String SUBJECT_ID_COSINE_SIMILARITY_MINIMUM = "minimum cosine similarity";
	public static final String SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM = "minimum jaro winkler similarity";
	public static final String SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM = "minimum jaccard similarity";
	public static final String SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM = "minimum subsequence similarity";
	public static final String SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM = "minimum phonetic levenshtein similarity";

	/**
	 * Thresholds for the mean pairwise schema score of the first four schema methods.
	 */
	public static final String SCHEMA_MATCH_EQUALS_ABOVE = "minimum equals score";
	public static final String SCHEMA_MATCH_CONTAINS_ABOVE = "minimum contains score";
	public static final String SCHEMA_MATCH_CONTAINS_ANY_ABOVE = "minimum contains any score";
	public static final String SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE = "minimum jaccard similarity score";

	public static final String SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE = "type of neural network";
	/**
	 * Category index 0 trains CBOW; any other value trains Skip-Gram.
	 */
	public static final String SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPES[] = new String[] { "CBOW", "Skip-Gram" };
	public static final int SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW = 0;
	public static final int SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_SKIPGRAM = 1;
	/**
	 * Minimum mean of the pairwise Word2Vec values over all pairs of query and candidate attribute
	 * names.
	 */
	public static final String SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE = "minimum table cosine similarity";

	/**
	 * Word2Vec training settings, read only by trainWord2VecModel.
	 */
	public static final String SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY = "minimal vocabulary frequency";
	public static final String SCHEMA_MATCH_WORD2VEC_LAYERSIZE = "size of the generated vector";
	public static final String SCHEMA_MATCH_WORD2VEC_WINDOWSIZE = "size of window";
	public static final String SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES = "number of negative samples";
	public static final String SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE = "down sampling rate for high occurrence words";
	public static final String SCHEMA_MATCH_WORD2VEC_ITERATIONS = "number of iterations";
	public static final String SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE = "initial learning rate";

	/**
	 * Thread count passed to the Word2Vec trainer; no code in this class changes it from 1.
	 */
	private int processors = 1;

	public static final int SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY = 3;
	public static final int SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY = 4;
	/**
	 * Role given in each candidate table to the attribute chosen for the keyword, so that it is
	 * carried over as special when the table is wrapped.
	 */
	public static final String ROLE_ADDITIONAL_ATTRIBUTE_MATCH = "Extension_Attribute_Match";

	/**
	 * When true, a breakpoint after this operator is set so results can be refined by hand, and
	 * the stop listener clears it again.
	 */
	public static final String PARAMETER_CONTROL = "apply manual refinements";

	/**
	 * Table names longer than this are cut to their first 30 characters for the source shown in
	 * the tree. For example, a 45-character name shows only characters 0 to 29.
	 */
	public static final int MAX_LENGTH_OF_TABLE_NAME_IN_TREE = 30;

	/**
	 * Selects the row-mapping direction in subject matching. False maps from query rows. True maps
	 * from candidate rows, but only when the candidate table has fewer rows than the query table.
	 */
	public static final String PARAMETER_BALANCE_COVERAGE_AND_PRECISION = "balance coverage and precision";

	/**
	 * Generation rules tell metadata checks which object type each output port will carry before
	 * the operator has run.
	 */
	public CreateCorrespondencesOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(exampleSetCollection, DataSearchOperatorCollection.class);
		getTransformer().addGenerationRule(exampleSetSchemaCorrespondences, ExampleSet.class);
		getTransformer().addGenerationRule(exampleSetInstancesCorrespondences, ExampleSet.class);
	}

	// Execution start.
	@Override
	public void doWork() throws OperatorException {
		// Must run first: it sets the query table, the materialized collection, the unique
		// extension name and the fresh growing tables that every later step reads.
		validate();
		setBreakPointsAndListenersForManualRefinements();
		// Runs keyword, subject and schema matching. As a side effect it also fills
		// correspondencesSchemaLevel and correspondencesInstanceLevel.
		SetOfCollectionAndList setOfFilteredCollectionAndList = filterCollectionByUserCriteria();
		// Wraps the accepted tables and adds the extension attribute to the query table. The lists
		// inside the set are read by index, so they must stay aligned.
		DataSearchOperatorCollection dataSearchCollection = createDataSearchOutputCollection(
				setOfFilteredCollectionAndList);
		exampleSetCollection.deliver(dataSearchCollection);
		// These fields are only assigned during filtering. Delivering before it would send null on
		// a first run, or the leftovers of an earlier run.
		exampleSetSchemaCorrespondences.deliver(correspondencesSchemaLevel);
		exampleSetInstancesCorrespondences.deliver(correspondencesInstanceLevel);
	}

	private void setBreakPointsAndListenersForManualRefinements() {
		// Read at run time, so toggling the parameter affects the next execution.
		if (getParameterAsBoolean(PARAMETER_CONTROL)) {
			setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, true);
		}
		// This listener replaces the one of an earlier run each time doWork runs. On stop it clears
		// the breakpoint, saves the process and marks the GUI as saved, and it logs a warning if
		// saving fails.
		if (processStateListener != null) {
			// Without this removal, each run would add another listener, and every stop would save
			// the process once per earlier run.
			getProcess().removeProcessStateListener(processStateListener);
		}
		getProcess().addProcessStateListener(processStateListener = new ProcessStateListener() {
			@Override
			public void stopped(com.solrevex.Process process) {
				// The parameter is checked again at stop time; if it was turned off in the
				// meantime, the breakpoint is not touched here.
				if (getParameterAsBoolean(PARAMETER_CONTROL)) {
					setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, false);
				}
				try {
					// Saves the root process and marks the main window as saved. A failed save
					// that throws IOException only logs a warning.
					getRoot().getProcess().save();
					SolreVexGUI.getMainFrame().processHasBeenSaved();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Problem saving process");
				}
			}

			@Override
			public void resumed(com.solrevex.Process process) {
			}

			@Override
			public void paused(com.solrevex.Process process) {
			}

			@Override
			public void started(com.solrevex.Process process) {
			}

		});

	}

	/**
	 * Reads inputs and parameters into fields and prepares empty correspondence tables. A missing
	 * subject attribute or keyword parameter is reported as a UserError before any matching
	 * starts.
	 */
	private void validate() throws UserError {
		try {
			// validations:
			inputCollection = collectionInputPort.getDataOrNull(IOObjectCollection.class);
			// The helper returns a new collection in every case, empty for a null or empty input,
			// so inputCollection is not null after this line.
			inputCollection = setUUIDasTableSourceIfEmpty(inputCollection);
			queryTable = queryTableInputPort.getDataOrNull(ExampleSet.class);

			// attribute names which are entered by user as parameters:
			subjectIdAttributeNameOfQueryTable = getParameter(PARAMETER_SUBJECT_ID);

			// exceptions:
			Attribute subjectIdAttributeOfQueryTable = queryTable.getAttributes()
					.get(subjectIdAttributeNameOfQueryTable);
			// The subject attribute name must exist in the query table; otherwise the run stops
			// with an attribute-not-found error that names the parameter.
			if (subjectIdAttributeOfQueryTable == null) {
				throw new AttributeNotFoundError(this, PARAMETER_SUBJECT_ID, subjectIdAttributeNameOfQueryTable);
			}
			// Gives the query's subject attribute the Subject_Attribute role before any matching
			// uses the query table.
			queryTable.getAttributes().setSpecialAttribute(subjectIdAttributeOfQueryTable, "Subject_Attribute");
			String extendedAttributeParameter = getParameter(PARAMETER_EXTENDED_ATTRIBUTE);
			if (extendedAttributeParameter == null) {
				throw new AttributeNotFoundError(this, PARAMETER_EXTENDED_ATTRIBUTE, extendedAttributeParameter);
			}

			// Only computes the unique name here; the attribute itself is added to the query table
			// in createDataSearchOutputCollection.
			addExtendedAttributeToQueryTable(extendedAttributeParameter);
			// Recreated on every run, so rows from an earlier execution do not mix into this run's
			// correspondences.
			initializeSchemaCorrespondenceGrowingExampleTable();
			initilalizeInstanceCorrespondenceGrowingExampleTable();

		} catch (UndefinedParameterError e) {
			e.printStackTrace();
			throw e;
		} catch (UserError e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Columns are created in the order table, attribute, targetSchema.
	 * updateSchemaCorrespondencesTable writes positions 0, 1 and 2 in that order, so the order
	 * must not change.
	 */
	private void initializeSchemaCorrespondenceGrowingExampleTable() {
		List<Attribute> listOfAtts = new LinkedList<Attribute>();

		Attribute tableAtt = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfAtts.add(tableAtt);
		Attribute attributeAtt = AttributeFactory.createAttribute("attribute", Ontology.NOMINAL);
		listOfAtts.add(attributeAtt);
		Attribute targetSchemaAtt = AttributeFactory.createAttribute("targetSchema", Ontology.NOMINAL);
		listOfAtts.add(targetSchemaAtt);

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);
		// Builds an empty example set only to take its underlying table. That table is cast to
		// GrowingExampleTable so rows can be appended later.
		correspondencesSchemaLevelGrowingExampleTable = (GrowingExampleTable) exampleSetBuilder
				.build().getExampleTable();

	}

	/**
	 * Four columns in the order table, instance, content, instanceFromTargetSchema. Instance
	 * numbers are stored as nominal strings, and content is a string column that
	 * updateInstanceCorrespondencesTable fills with an empty string.
	 */
	private void initilalizeInstanceCorrespondenceGrowingExampleTable() {
		List<Attribute> listOfAtts = new LinkedList<Attribute>();

		Attribute tableAtt = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfAtts.add(tableAtt);
		Attribute instanceAtt = AttributeFactory.createAttribute("instance", Ontology.NOMINAL);
		listOfAtts.add(instanceAtt);
		Attribute contentAttribute = AttributeFactory.createAttribute("content", Ontology.STRING);
		listOfAtts.add(contentAttribute);
		Attribute targetSchemaAtt = AttributeFactory.createAttribute("instanceFromTargetSchema", Ontology.NOMINAL);
		listOfAtts.add(targetSchemaAtt);

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);
		correspondencesInstanceLevelGrowingExampleTable = (GrowingExampleTable) exampleSetBuilder
				.build().getExampleTable();

	}

	/**
	 * Materializes the tables of the provided collection. Tables without a Source get the part of their 'Source'
	 * annotation after the last slash, or a generated UUID if there is no such annotation.
	 * 
	 * @param inputCollection
	 * @return IOObjectCollection<ExampleSet>
	 */

	private IOObjectCollection<ExampleSet> setUUIDasTableSourceIfEmpty(
			IOObjectCollection<ExampleSet> inputCollection) {
		// A new collection is returned in every case. A null or empty input yields an empty one,
		// which filterCollectionByUserCriteria then rejects.
		IOObjectCollection<ExampleSet> materializedInputCollection = new IOObjectCollection<ExampleSet>();
		if (inputCollection != null && inputCollection.size() > 0) {
			Iterator<ExampleSet> collectionIterator = inputCollection.getObjects().iterator();
			while (collectionIterator.hasNext()) {
				ExampleSet table = collectionIterator.next();
				Annotations annotations = table.getAnnotations();
				// Read before materializing. For a Source annotation of data/tables/cities.csv,
				// the fallback name is cities.csv.
				String sourceAnnotationValue = annotations.get("Source");
				String substringSourceFromLastSlash = null;
				// An annotation without a slash gives no fallback, so such a table is named by a
				// UUID instead.
				if (sourceAnnotationValue != null && sourceAnnotationValue.contains("/")) {
					substringSourceFromLastSlash = sourceAnnotationValue
							.substring(sourceAnnotationValue.lastIndexOf("/") + 1);
				}
				// The materialized copy replaces the table from here on; its source is the one
				// that is checked and set.
				table = MaterializeDataInMemory.materializeExampleSet(table);
				String tableNameAsSource = table.getSource();
				// A source made only of whitespace counts as missing.
				if (tableNameAsSource == null || tableNameAsSource.trim().length() == 0) {
					if (substringSourceFromLastSlash == null) {
						// A random UUID keeps unnamed tables apart. Table sources are the keys of
						// both correspondence tables and of the legitimacy check in
						// removeRedundantEntriesFromCorrespondenceTables.
						UUID uuid = UUID.randomUUID();
						LOGGER.log(Level.INFO, "UUID generated =" + uuid.toString());
						table.setSource(uuid.toString());
					} else {
						LOGGER.log(Level.INFO,
								"Using  Source annotation as Table.Source =" + substringSourceFromLastSlash);
						table.setSource(substringSourceFromLastSlash);
					}
				}
				materializedInputCollection.add(table);
			}
		}
		return materializedInputCollection;
	}

	/**
	 * Determines the name of the extended attribute, suffixed with a number as long as the query table already has
	 * an attribute of that name.
	 * @param extendedAttributeParameter
	 */
	private void addExtendedAttributeToQueryTable(String extendedAttributeParameter) {
		int valueType = Ontology.NOMINAL;
		// Covers regular and special attributes alike, so the new name cannot clash with either
		// kind.
		Iterator<Attribute> iteratorOfQueryTableAttributeNames = queryTable.getAttributes().allAttributes();
		List<String> listOfAttributeNames = new ArrayList<String>();
		while (iteratorOfQueryTableAttributeNames.hasNext()) {
			Attribute attribute = iteratorOfQueryTableAttributeNames.next();
			listOfAttributeNames.add(attribute.getName());
		}
		int attributeNameSuffix = 0;
		extendedAttributeNameSuffixed = extendedAttributeParameter;
		// Suffixes are appended to the already suffixed name. With price and price_1 present, the
		// first pass gives price_1, which exists, and the second pass gives price_1_2.
		while (listOfAttributeNames.contains(extendedAttributeNameSuffixed)) {
			attributeNameSuffix++;
			extendedAttributeNameSuffixed = extendedAttributeNameSuffixed + "_" + attributeNameSuffix;
		}
		LOGGER.log(Level.INFO, "*+* Finalized Extended-Attribute suffixed name = " + extendedAttributeNameSuffixed);
	}

	/**
	 * Filters the provided collection by symantically matching the provided user parameters and returns the
	 * filtered data as a collection.
	 * @return
	 * @throws UserError
	 */
	private SetOfCollectionAndList filterCollectionByUserCriteria() throws UserError {

		SetOfCollectionAndList setOfCollectionAndList = null;
		// inputCollection cannot be null after validate, so in practice only an empty collection
		// reaches the error branch.
		if (inputCollection != null && inputCollection.size() > 0) {
			setOfCollectionAndList = findTablesWithKeywordAndSubjectIdAndAcceptableThresholds();
		} else {
			throw new UserError(this, "create_correspondences.101", getParameter(PARAMETER_EXTENDED_ATTRIBUTE));
		}

		return setOfCollectionAndList;
	}

	/**
	 * Finds the tables that contain the extended attribute keyword and a subject id attribute whose density, ratio
	 * and coverage satisfy the given thresholds.
	 * @throws UserError 
	 */
	private SetOfCollectionAndList findTablesWithKeywordAndSubjectIdAndAcceptableThresholds() throws UserError {

		SetOfCollectionAndList setOfCollectionAndList = new SetOfCollectionAndList();
		IOObjectCollection<ExampleSet> tablesWithSubjectIdAndAcceptableThresholds = 
				new IOObjectCollection<ExampleSet>();
		List<String> nameOfMatchedSubjectIdAttribute = new ArrayList<String>();
		List<PropertiesOfMatchedTable> listOfPropertiesOfMatchedTable =  new ArrayList<PropertiesOfMatchedTable>();
		// One trimmed string per query row, in row order, so list index i is query row i. Empty
		// and missing values stay in the list and are skipped during matching.
		List<String> listOfSubjectIdValuesOfQueryTable = getListOfSubjectIdsInQueryTable();
		String extendedAttributeParameterOriginal = null;

		String subjectIdParameter = null;
		String subjectIdParameterAttributeNameInLowerCase = null;
		String attributeNameInLowerCase = null;

		int chosenMethod = METHOD_TYPE_CONTAINS;
		double densityParameter = 0;
		double coverageParameter = 0;
		double ratioParameter = 0;
		double minimumUniquenessOfSubjectId = 0.0;

		boolean balanceCoverageAndPrecision = false;

		try {
			extendedAttributeParameterOriginal = getParameterAsString(PARAMETER_EXTENDED_ATTRIBUTE);

			subjectIdParameter = getParameterAsString(PARAMETER_SUBJECT_ID);
			subjectIdParameterAttributeNameInLowerCase = subjectIdParameter.trim().toLowerCase();
			chosenMethod = getParameterAsInt(PARAMETER_ATTRIBUTE_MATCHING_METHOD);
			densityParameter = getParameterAsDouble(PARAMETER_TABLE_DENSITY);
			ratioParameter = getParameterAsDouble(PARAMETER_TABLE_RATIO);
			coverageParameter = getParameterAsDouble(PARAMETER_TABLE_COVERAGE);
			minimumUniquenessOfSubjectId = getParameterAsDouble(PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS);
			balanceCoverageAndPrecision = getParameterAsBoolean(PARAMETER_BALANCE_COVERAGE_AND_PRECISION);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
			throw new UserError(this, "create_correspondences.100");
		}
		// Restricts the candidates to tables that have a keyword attribute, and appends a keyword
		// row to the schema growing table for each of them.
		SetOfCollectionAndList keywordMatchedTablesAndAttributes = findExtendedKeyword(
				extendedAttributeParameterOriginal, chosenMethod);

		IOObjectCollection<ExampleSet> keywordMatchedCollection = keywordMatchedTablesAndAttributes.getCollection();

		// outer loop
		/*
		 * outer-most (first) for-loop iterates over the provided tables.
		 * second for-loop iterates over attributes of the current (candidate) table being examined 
		 */
		Iterator<ExampleSet> collectionIterator = keywordMatchedCollection.getObjects().iterator();

		// No table had a keyword attribute; this is reported as error 101 with the keyword.
		if (!collectionIterator.hasNext()) {
			throw new UserError(this, "create_correspondences.101", extendedAttributeParameterOriginal);
		}

		// Cleared as soon as any attribute passes both name matching and uniqueness, even if its
		// table is later rejected by the thresholds. Error 102 therefore means no attribute passed
		// both of those tests.
		boolean NO_SUBJECT_ID_MATCH_FOUND_IN_COLLECTION = true;
		while (collectionIterator.hasNext()) {
			ExampleSet candidateExampleSet = collectionIterator.next();
			Attributes attributes = candidateExampleSet.getAttributes();

			// loop over attributes of current candidate table
			Iterator<Attribute> attributesIterator = attributes.iterator();
			while (attributesIterator.hasNext()) {
				Attribute attribute = attributesIterator.next();
				String attributeName = attribute.getName();

				if (subjectIdParameterAttributeNameInLowerCase == null || attributeName == null) {
					continue;
				}
				attributeNameInLowerCase = attributeName.trim().toLowerCase();
				// The chosen method compares the subject id parameter with each attribute name,
				// both trimmed and lowercased.
				if (subjectIdMatchConfirmed(subjectIdParameterAttributeNameInLowerCase, attributeNameInLowerCase,
						chosenMethod)) {

					// check if enough instance values of this subject id attribute are non-empty and unique
					if (isPrimaryIdentifier(attribute, candidateExampleSet, minimumUniquenessOfSubjectId)) {

						NO_SUBJECT_ID_MATCH_FOUND_IN_COLLECTION = false;

						int nonMissingValues = 0;
						// False means the keys of mapOfFromToRowNumbers are query row indexes;
						// true means they are candidate row indexes. Coverage computation and
						// correspondence building read this flag to interpret the map.
						boolean flagIfKeyOfMapRefersToCandidateTable = false;
						// The key is a 0-based row index on the from side, and the value lists the
						// matched row indexes on the other side, possibly empty.
						Map<Integer, ArrayList<Integer>> mapOfFromToRowNumbers = new HashMap<Integer, ArrayList<Integer>>();
						// One map per from-side row, added in the same order as the keys. Each map
						// holds at most one key, the lowercased from value, whose list gives the
						// matched values of the other side in the same order as their row indexes.
						List<Map<String, ArrayList<String>>> listOfSubjectIdMatchMaps = new ArrayList<Map<String, ArrayList<String>>>();

						// Default direction: every query row is compared with every candidate row,
						// which costs query rows times candidate rows match calls.
						if (balanceCoverageAndPrecision == false) {
							flagIfKeyOfMapRefersToCandidateTable = false;
							int indexOfQueryTable = 0;
							ArrayList<Integer> bestCandidateTableRowIndex = new ArrayList<Integer>();

							for (String subjectIdValueInQueryTable : listOfSubjectIdValuesOfQueryTable) {

								Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String>>();
								ArrayList<Integer> listOfMatchedRowNumbersInCandidateTable = new ArrayList<Integer>();
								String subjectIdValueOfCandidateTable = null;

								// loop over each subject id attribute value of current (candidate) table
								// For, this query table's subject id attribute
								// and candidate table's subject id attribute are confirmed to be a match
								int candidateTableRowIndex = 0; // used to add a record in mapOfFromToRowNumbers
								for (Example example : candidateExampleSet) {
									
									subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
									
									// Both values must be non-blank and not the missing marker ?.
									// Only then does the chosen method compare their trimmed,
									// lowercased forms.
									if (subjectIdValueOfCandidateTable != null
											&& subjectIdValueOfCandidateTable.trim().length() > 0
											&& subjectIdValueInQueryTable.trim().length() > 0
											&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")
											&& !subjectIdValueInQueryTable.equalsIgnoreCase("?")
											&& subjectIdMatchConfirmed(
													subjectIdValueInQueryTable.trim().toLowerCase(),
													subjectIdValueOfCandidateTable.trim().toLowerCase(),
													chosenMethod)) {

										// The row index is the value's position among all
										// candidate rows, because it is advanced for skipped rows
										// too.
										listOfMatchedRowNumbersInCandidateTable.add(candidateTableRowIndex);

										// The row index and the matched value are appended
										// together, which keeps the two lists aligned.
										// resolveRowLevelConflictFromIsQueryTable relies on that
										// alignment.
										if (!mapOfMultipleSubjectIdInstances
												.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {
											ArrayList<String> listOfMatchedInstancesInCandidateTable = new ArrayList<String>();
											listOfMatchedInstancesInCandidateTable
													.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
											mapOfMultipleSubjectIdInstances.put(
													subjectIdValueInQueryTable.trim().toLowerCase(),
													listOfMatchedInstancesInCandidateTable);
										} else {
											ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances
													.get(subjectIdValueInQueryTable.trim().toLowerCase());
											listOfMatchedInstancesInCandidateTable
													.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
										}
									}
									candidateTableRowIndex++;
								} // ends: loop over each subject id attribute value of candidate table

								// Reduces the matches to at most one candidate row. A single match
								// is kept, several are decided by the conflict-resolution
								// similarity, and no match gives an empty list.
								bestCandidateTableRowIndex = resolveRowLevelConflictFromIsQueryTable(
										subjectIdValueInQueryTable, mapOfMultipleSubjectIdInstances,
										listOfMatchedRowNumbersInCandidateTable);

								// Every query row gets an entry; an empty list means no match.
								mapOfFromToRowNumbers.put(indexOfQueryTable, bestCandidateTableRowIndex);
								
								if (!mapOfMultipleSubjectIdInstances
										.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {
								}
								indexOfQueryTable++;
								// Appended even when empty, so that position i of this list
								// belongs to query row i.
								listOfSubjectIdMatchMaps.add(mapOfMultipleSubjectIdInstances);
							} //ends: loop over each subject id attribute value of query table
						} 
						
						
						  else if (balanceCoverageAndPrecision == true) {
							 
							// While the query table has no more rows than the candidate table, the
							// balanced mode maps exactly as the default mode does.
							if (listOfSubjectIdValuesOfQueryTable.size() <= candidateExampleSet.size()) {
								flagIfKeyOfMapRefersToCandidateTable = false;
								int indexOfQueryTable = 0;
								ArrayList<Integer> bestCandidateTableRowIndex = new ArrayList<Integer>();

								for (String subjectIdValueInQueryTable : listOfSubjectIdValuesOfQueryTable) {

									Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String>>();
									ArrayList<Integer> listOfMatchedRowNumbersInCandidateTable = new ArrayList<Integer>();
									String subjectIdValueOfCandidateTable = null;

									// loop over each subject id attribute value of current (candidate) table
									// For, this query table's subject id attribute
									// and candidate table's subject id attribute are confirmed to be a match
									int candidateTableRowIndex = 0; // used to add a record in mapOfFromToRowNumbers
									for (Example example : candidateExampleSet) {
										subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
										if (subjectIdValueOfCandidateTable != null
												&& subjectIdValueOfCandidateTable.trim().length() > 0
												&& subjectIdValueInQueryTable.trim().length() > 0
												&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")
												&& !subjectIdValueInQueryTable.equalsIgnoreCase("?")
												&& subjectIdMatchConfirmed(
														subjectIdValueInQueryTable.trim().toLowerCase(),
														subjectIdValueOfCandidateTable.trim().toLowerCase(),
														chosenMethod)) {

											listOfMatchedRowNumbersInCandidateTable.add(candidateTableRowIndex);

											if (!mapOfMultipleSubjectIdInstances
													.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {
												ArrayList<String> listOfMatchedInstancesInCandidateTable = new ArrayList<String>();
												listOfMatchedInstancesInCandidateTable
														.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
												mapOfMultipleSubjectIdInstances.put(
														subjectIdValueInQueryTable.trim().toLowerCase(),
														listOfMatchedInstancesInCandidateTable);
											} else {
												ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances
														.get(subjectIdValueInQueryTable.trim().toLowerCase());
												listOfMatchedInstancesInCandidateTable
														.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
											}
										}
										candidateTableRowIndex++;
									} // ends: loop over each subject id attribute value of candidate table

									bestCandidateTableRowIndex = resolveRowLevelConflictFromIsQueryTable(
											subjectIdValueInQueryTable, mapOfMultipleSubjectIdInstances,
											listOfMatchedRowNumbersInCandidateTable);

									mapOfFromToRowNumbers.put(indexOfQueryTable, bestCandidateTableRowIndex);
									
									if (!mapOfMultipleSubjectIdInstances
											.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {
									}
									indexOfQueryTable++;
									listOfSubjectIdMatchMaps.add(mapOfMultipleSubjectIdInstances);
								} //ends: loop over each subject id attribute value of query table
							} else if (candidateExampleSet.size() < listOfSubjectIdValuesOfQueryTable.size()) {

								// loop over each subject id attribute value of candidate table
								// for this query table's subject id attribute
								// and candidate table's subject id attribute is confirmed to be a match
								flagIfKeyOfMapRefersToCandidateTable = true;
								int candidateTableRowIndex = 0;
								ArrayList<Integer> bestQueryTableRowIndex = new ArrayList<Integer>();
								for (Example example : candidateExampleSet) {

									Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String>>();
									ArrayList<Integer> listOfMatchedRowNumbersInQueryTable = new ArrayList<Integer>();
									String subjectIdValueOfCandidateTable = example.getValueAsString(attribute);

									String subjectIdValueInQueryTable = null;
									// i is the query row index because the value list was built in
									// query row order.
									for (int i = 0; i < listOfSubjectIdValuesOfQueryTable.size(); i++) {
										subjectIdValueInQueryTable = listOfSubjectIdValuesOfQueryTable.get(i);
										if (subjectIdValueOfCandidateTable != null
												&& subjectIdValueOfCandidateTable.trim().length() > 0
												&& subjectIdValueInQueryTable.trim().length() > 0
												&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")
												&& !subjectIdValueInQueryTable.equalsIgnoreCase("?")
												&& subjectIdMatchConfirmed(
														subjectIdValueInQueryTable.trim().toLowerCase(),
														subjectIdValueOfCandidateTable.trim().toLowerCase(),
														chosenMethod)) {
											// The query row index and the matched query value are
											// appended together, so their positions stay aligned
											// for computeCoverageAndRatio.
											listOfMatchedRowNumbersInQueryTable.add(i);
											if (!mapOfMultipleSubjectIdInstances.containsKey(
													subjectIdValueOfCandidateTable.trim().toLowerCase())) {
												ArrayList<String> listOfMatchedInstancesInQueryTable = new ArrayList<String>();
												listOfMatchedInstancesInQueryTable
														.add(subjectIdValueInQueryTable.trim().toLowerCase());
												mapOfMultipleSubjectIdInstances.put(
														subjectIdValueOfCandidateTable.trim().toLowerCase(),
														listOfMatchedInstancesInQueryTable);
											} else {
												ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances
														.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
												listOfMatchedInstancesInQueryTable
														.add(subjectIdValueInQueryTable.trim().toLowerCase());
											}
										}
									} // ends: loop over each subject id attribute value of query table

									// Leaves the matches unresolved: a single match is copied, and
									// any other count is returned as the same list.
									bestQueryTableRowIndex = dontResolveRowLevelConflictFromIsCandidateTable(
											subjectIdValueOfCandidateTable, mapOfMultipleSubjectIdInstances,
											listOfMatchedRowNumbersInQueryTable);
									// Keys here are candidate row indexes, matching the flag set
									// above.
									mapOfFromToRowNumbers.put(candidateTableRowIndex, bestQueryTableRowIndex);
									if (!mapOfMultipleSubjectIdInstances
											.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())) {
									}
									candidateTableRowIndex++;
									listOfSubjectIdMatchMaps.add(mapOfMultipleSubjectIdInstances);
								} //ends: loop over each subject id attribute value of candidate table
							}
						}
						
						

						// loop over each subject id attribute value of current (candidate) table
						for (Example example : candidateExampleSet) {
							String subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
							if (subjectIdValueOfCandidateTable.length() > 0
									&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")) {
								nonMissingValues++;
							}
						} // ends loop over each subject id attribute value of current (candidate) table

						// table density
						int candidateTableRows = candidateExampleSet.size();
						// Share of candidate rows that have a subject value; with 8 of 10 rows
						// filled, the density is 0.8. An empty table would give 0/0, which is NaN
						// and fails every >= test.
						double densityOfThisTable = (double) nonMissingValues / (double) candidateTableRows;

						/*
						 *  density should be above density threshold to move to next calculations.
						 */
						if (densityOfThisTable >= densityParameter) {

							// compute coverage and ratio
							int queryTableRows = queryTable.size();
							// Works on a temporary example set, so the growing instance table is
							// not touched until the table is accepted.
							CoverageAndRatio coverageAndRatio = computeCoverageAndRatio(candidateExampleSet.getSource(),
									flagIfKeyOfMapRefersToCandidateTable, mapOfFromToRowNumbers,
									listOfSubjectIdMatchMaps, queryTableRows, candidateTableRows);
							double ratioOfThisTable = coverageAndRatio.getRatio();
							if (ratioOfThisTable >= ratioParameter) {
								double coverageOfThisTable = coverageAndRatio.getCoverage();
								if (coverageOfThisTable >= coverageParameter) {

									// The table, its subject attribute name and its properties are
									// appended together, so index i refers to the same table in
									// all three lists.
									tablesWithSubjectIdAndAcceptableThresholds.add(candidateExampleSet);
									nameOfMatchedSubjectIdAttribute.add(attributeName);
									LOGGER.log(Level.INFO,
											"Table/Attribute ACCEPTED: Subject-Id Found with Density = "
													+ densityOfThisTable + ", Ratio = " + ratioOfThisTable
													+ " and Coverage = " + coverageOfThisTable + " are FINE!");
									// Records in the growing instance table the same row pairs
									// that were just counted for coverage and ratio.
									updateInstanceCorrespondencesTable(candidateExampleSet.getSource(),
											flagIfKeyOfMapRefersToCandidateTable, mapOfFromToRowNumbers,
											listOfSubjectIdMatchMaps);

									// collect properties of the table which was just added to collection
									PropertiesOfMatchedTable propertiesOfMatchedTable = new PropertiesOfMatchedTable();
									propertiesOfMatchedTable.setCoverage(coverageOfThisTable);
									propertiesOfMatchedTable.setRatio(ratioOfThisTable);
									propertiesOfMatchedTable.setDensity(densityOfThisTable);
									// Empty values are derived as rows minus non-missing values;
									// for example, 10 rows with 8 filled gives 2.
									propertiesOfMatchedTable.setNonEmptyValues(nonMissingValues);
									propertiesOfMatchedTable
										.setEmptyValues(candidateTableRows-nonMissingValues);
									
									listOfPropertiesOfMatchedTable.add(propertiesOfMatchedTable);

									// At most one subject attribute per table is accepted: the
									// first, in attribute order, that meets every threshold.
									break; // selected subject-id is fine, break from loop. Move to next table in the
											// provided collection.
								} else { // break from inner if-condition and loop over further attributes to
											// confirm subject-id match.
									LOGGER.log(Level.INFO,
											"Attribute REJECTED: Subject-Id Found but Coverage < than desired. Looping over further attributes. "
													+ "Density = " + densityOfThisTable + ", Ratio = " + ratioOfThisTable
													+ " and Coverage = " + coverageOfThisTable);
								}
							} else {
								LOGGER.log(Level.INFO,
										"Attribute REJECTED: Subject-Id Found but Ratio < than desired. Looping over further attributes. "
												+ "Density = "
												+ densityOfThisTable + ", Ratio = " + ratioOfThisTable);
							}
						} else {
							LOGGER.log(Level.INFO,
									"Attribute REJECTED: Subject-Id Found but Density < than desired. Looping over further attributes. "
											+ "Density = " + densityOfThisTable);

						}

						nonMissingValues = 0;
					} 

				} 
			} 
		} //ends: loop over tables of the keyword matched collection

		// no match found. 
		if (NO_SUBJECT_ID_MATCH_FOUND_IN_COLLECTION) {
			// No attribute in any keyword-matched table passed both the subject name test and the
			// uniqueness test.
			throw new UserError(this, "create_correspondences.102", subjectIdParameter);
		}
		setOfCollectionAndList.setCollection(tablesWithSubjectIdAndAcceptableThresholds);
		setOfCollectionAndList.setNameOfMatchedSubjectIdAttribute(nameOfMatchedSubjectIdAttribute);
		setOfCollectionAndList.setPropertiesOfMatchedTables(listOfPropertiesOfMatchedTable);

		// Returns a new set when schema matching is enabled and the same set otherwise. Both paths
		// also build the delivered correspondence sets.
		setOfCollectionAndList = filterCollectionBySchemaMatchings(setOfCollectionAndList, subjectIdParameter);

		return setOfCollectionAndList;
	}

	/**
	 * Using this method just return listOfFromToRowNumbers which is actually unmodified listOfMatchedRowNumbers
	 * from inner for-loop.
	 * @param fromSubjectIdInstanceValue
	 * @param mapOfMultipleSubjectIdInstances
	 * @param listOfFromToRowNumbers
	 * @return
	 */
	public ArrayList<Integer> dontResolveRowLevelConflictFromIsCandidateTable(String fromSubjectIdInstanceValue,
			Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances, ArrayList<Integer> listOfFromToRowNumbers) {

		ArrayList<Integer> resolvedBestRowNumber = new ArrayList<Integer>();

		/* if from table's current instance value matches with only one candidate table instance value, don't resolve */
		if (listOfFromToRowNumbers != null && listOfFromToRowNumbers.size() == 1) {
			resolvedBestRowNumber.add(listOfFromToRowNumbers.get(0));
		} else {
			return listOfFromToRowNumbers;
		}
		return resolvedBestRowNumber;
	}

	/**
	 * Conflict Resolution responsible for returning the row index of the best matched candidate table instance
	 * value for the given query table instance value.
	 * 
	 * @param fromSubjectIdInstanceValue
	 * @param mapOfMultipleSubjectIdInstances
	 * @return resolvedBestRowNumber
	 */
	public ArrayList<Integer> resolveRowLevelConflictFromIsQueryTable(String fromSubjectIdInstanceValue,
			Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances, ArrayList<Integer> listOfFromToRowNumbers) {

		ArrayList<Integer> resolvedBestRowNumber = new ArrayList<Integer>();

		/* if from table's current instance value matches with only one candidate table instance value, don't resolve */
		if (listOfFromToRowNumbers != null && listOfFromToRowNumbers.size() == 1) {
			resolvedBestRowNumber.add(listOfFromToRowNumbers.get(0));
		} else {

			// list of Keys: contains just one key!!
			// extract the first key in map, and then its value which will be a list of strings that match individual
			// subjectId values in the from table:
			Set<String> keys = mapOfMultipleSubjectIdInstances.keySet();
			List<String> listOfCandidates = null;

			// No key means no match, which yields an empty list.
			if (keys != null && keys.size() > 0) {
				String key = keys.iterator().next();
				listOfCandidates = mapOfMultipleSubjectIdInstances.get(key);
				double bestSimilarityValue = 0.0;
				int index = 0;

				/*
				 * Find out the maximum similarity (per the chosen conflict resolution method) between the from table
				 * instance value and each of candidate table's possibly matched instance value. The row of the
				 * candidate table instance value with the maximum similarity is kept.
				 */
				for (String candidateSubjectIdValue : listOfCandidates) {
					double similarity = 0.0;
					try {
						// The resolution method is read for each candidate. A value outside 0 to 2
						// leaves the similarity at 0, so that candidate is never chosen.
						if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JACCARD) {
							similarity = getJaccardSimilarityOfTwoStrings(fromSubjectIdInstanceValue,
									candidateSubjectIdValue);
						} else if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_LEVENSHTEIN) {
							similarity = getLevenshteinSimilarityOfTwoStrings(fromSubjectIdInstanceValue,
									candidateSubjectIdValue);
						} else if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JAROWINKLER) {
							similarity = getJaroWinklerSimilarityOfTwoStrings(fromSubjectIdInstanceValue,
									candidateSubjectIdValue);
						}
					} catch (UndefinedParameterError e) {
						e.printStackTrace();
					}
					// The comparison is strictly greater, so ties keep the earliest candidate, and
					// if all similarities are 0 the result stays empty. With Levenshtein, paris
					// scores 1.0 against paris and 1 - 1/6 = 0.83 against parish, so the row of
					// paris is kept.
					if (similarity > bestSimilarityValue) {
						bestSimilarityValue = similarity;
						// Clears the list so that only the current best row remains.
						resolvedBestRowNumber.removeAll(resolvedBestRowNumber);
						resolvedBestRowNumber.add(listOfFromToRowNumbers.get(index));
					}
					index++;
				}
			}
		}
		return resolvedBestRowNumber;
	}

	/**
	 * Conflict Resolution responsible for returning row index of the best matched 
	 * instance value of to table against the instance value of from table. This method uses
	 * Jaccard, Levenshtein, Jaro Winkler similarity.
	 * 
	 * @param fromTableAttributeInstanceValue
	 * @param listOfToTableAttributeInstanceValues
	 * @return bestMatchedIndexValue
	 */
	public int resolveConflictAndReturnIndex(String fromTableAttributeInstanceValue,
			ArrayList<String> listOfToTableAttributeInstanceValues) {

		int bestMatchedIndexValue = 0;
		double bestSimilarityValue = 0.0;
		int index = 0;

		for (String toTableAttributeInstanceValue : listOfToTableAttributeInstanceValues) {
			double similarity = 0.0;
			try {
				if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JACCARD) {
					similarity = getJaccardSimilarityOfTwoStrings(fromTableAttributeInstanceValue,
							toTableAttributeInstanceValue);
				} else if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_LEVENSHTEIN) {
					similarity = getLevenshteinSimilarityOfTwoStrings(fromTableAttributeInstanceValue,
							toTableAttributeInstanceValue);
				} else if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JAROWINKLER) {
					similarity = getJaroWinklerSimilarityOfTwoStrings(fromTableAttributeInstanceValue,
							toTableAttributeInstanceValue);
				}

			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			if (similarity > bestSimilarityValue) {
				bestSimilarityValue = similarity;
				bestMatchedIndexValue = index;
			}
			index++;
		}
		return bestMatchedIndexValue;
	}

	/**
	 * Builds the schema and instance correspondences example sets, keeping only the entries of tables whose
	 * subject id was matched with the given subject id.
	 * @param subjectIdParameter
	 */
	private void removeRedundantEntriesFromCorrespondenceTables(String subjectIdParameter) {
		// View over all rows appended so far, both keyword rows and subject rows.
		ExampleSet tempSchemaCorrespondences = correspondencesSchemaLevelGrowingExampleTable.createExampleSet();

		// Retrieving existing attributes and their values.
		List<String> legitimateTableNames = new ArrayList<String>();
		Attribute tempTableAttributeSC = tempSchemaCorrespondences.getAttributes().get("table");
		Attribute tempCandidateAttributeSC = tempSchemaCorrespondences.getAttributes().get("attribute");
		Attribute tempTargetSchemaAttributeSC = tempSchemaCorrespondences.getAttributes().get("targetSchema");
		// A table is legitimate when at least one of its schema rows has a targetSchema exactly
		// equal to the subject id parameter. Only subject rows carry that value, because the
		// extension name was made unique against the query's attribute names, so tables with only
		// a keyword row are dropped.
		for (Example example : tempSchemaCorrespondences) {
			String valueOfTargetSchemaAttribute = example.getValueAsString(tempTargetSchemaAttributeSC);
			if (valueOfTargetSchemaAttribute != null 
					&& valueOfTargetSchemaAttribute.trim().length() > 0
					&& subjectIdParameter.equals(valueOfTargetSchemaAttribute)) {
				legitimateTableNames.add(example.getValueAsString(tempTableAttributeSC));
			}
		}
		
		// Creating new attributes and values.
		List<Attribute> listOfSCAttributes = new LinkedList<Attribute>();
		// Fresh attributes with their own value mappings, so the delivered set does not share
		// nominal mappings with the growing table.
		Attribute tableNameAttribute = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfSCAttributes.add(tableNameAttribute);
		Attribute attributeNameAttribute = AttributeFactory.createAttribute("attribute", Ontology.NOMINAL);
		listOfSCAttributes.add(attributeNameAttribute);
		Attribute targetSchemaAttNameAttribute = AttributeFactory.createAttribute("targetSchema", Ontology.NOMINAL);
		listOfSCAttributes.add(targetSchemaAttNameAttribute);
		ExampleSetBuilder exampleSetBuilderSchemaCorrespondence = ExampleSets.from(listOfSCAttributes);

		// With no legitimate table, both delivered sets are built empty but keep their columns.
		if (legitimateTableNames.size() > 0) {
			for (Example example : tempSchemaCorrespondences) {
				String tableName = example.getValueAsString(tempTableAttributeSC);
				String attributeName = example.getValueAsString(tempCandidateAttributeSC);
				String targetSchemaAttributeName = example.getValueAsString(tempTargetSchemaAttributeSC);

				// Keeps every row of a legitimate table, including its keyword row, so each kept
				// table has both its keyword and its subject pairing in the delivered schema set.
				if (legitimateTableNames.contains(tableName)) {

					double[] doubleArray = new double[listOfSCAttributes.size()];
					doubleArray[0] = tableNameAttribute.getMapping().mapString(tableName);
					doubleArray[1] = attributeNameAttribute.getMapping().mapString(attributeName);
					doubleArray[2] = targetSchemaAttNameAttribute.getMapping().mapString(targetSchemaAttributeName);
					exampleSetBuilderSchemaCorrespondence.addDataRow(new DoubleArrayDataRow(doubleArray));

				}

			}
		}
		
		List<Attribute> listOfICAttributes =  new LinkedList<Attribute>();
		Attribute tableNameAtt = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfICAttributes.add(tableNameAtt);
		Attribute candidateInstanceNoAtt = AttributeFactory.createAttribute("instance", Ontology.NOMINAL);
		listOfICAttributes.add(candidateInstanceNoAtt);
		Attribute contentAtt = AttributeFactory.createAttribute("content", Ontology.STRING);
		listOfICAttributes.add(contentAtt);
		Attribute targetInstanceNoAtt = AttributeFactory.createAttribute("instanceFromTargetSchema", Ontology.NOMINAL);
		listOfICAttributes.add(targetInstanceNoAtt);
		ExampleSetBuilder exampleSetBuilderInstanceCorrespondence = ExampleSets.from(listOfICAttributes);

		ExampleSet tempInstanceCorrespondences = correspondencesInstanceLevelGrowingExampleTable.createExampleSet();
		
		Attribute tempTableNameAttribute = tempInstanceCorrespondences.getAttributes().get("table");
		Attribute tempInstanceAttribute = tempInstanceCorrespondences.getAttributes().get("instance");
		Attribute tempContentAttribute = tempInstanceCorrespondences.getAttributes().get("content");
		Attribute tempInstanceTargetAttribute = tempInstanceCorrespondences.getAttributes().get("instanceFromTargetSchema");
		
		if (legitimateTableNames.size() > 0) {
			for (Example example : tempInstanceCorrespondences) {
				String tableName = example.getValueAsString(tempTableNameAttribute);
				String instanceNumberCandidate = example.getValueAsString(tempInstanceAttribute);
				String content = example.getValueAsString(tempContentAttribute);
				String instanceTargetSchema = example.getValueAsString(tempInstanceTargetAttribute);

				if (legitimateTableNames.contains(tableName)) {

					// The growing instance table has four attributes, the same count as
					// listOfICAttributes, so positions 0 to 3 follow the column order built above.
					double[] doubleArrayInstanceCorrespondence = new double[correspondencesInstanceLevelGrowingExampleTable
							.getAttributes().length];
					doubleArrayInstanceCorrespondence[0] = tableNameAtt.getMapping().mapString(tableName);
					doubleArrayInstanceCorrespondence[1] = candidateInstanceNoAtt.getMapping()
							.mapString(instanceNumberCandidate);
					doubleArrayInstanceCorrespondence[2] = contentAtt.getMapping().mapString(content);
					doubleArrayInstanceCorrespondence[3] = targetInstanceNoAtt.getMapping()
							.mapString(instanceTargetSchema);
					exampleSetBuilderInstanceCorrespondence.addDataRow(new DoubleArrayDataRow(doubleArrayInstanceCorrespondence));

				}

			}
		}

		// Overwrites the delivered fields. Within a run this method is called at most once, from
		// one branch of filterCollectionBySchemaMatchings.
		correspondencesSchemaLevel = exampleSetBuilderSchemaCorrespondence.build();
		correspondencesInstanceLevel = exampleSetBuilderInstanceCorrespondence.build();

	}

	/**
	 * Returns true if the number of distinct non-empty values of the attribute, relative to the number of table
	 * instances, is at least the given minimum uniqueness.
	 */
	private boolean isPrimaryIdentifier(Attribute attribute, ExampleSet exampleSet, double minimumUniqueness) {

		Set<String> attributeValueSet = new HashSet<String>();
		String tableAnnotation = null;
		String documentAnnotation = null;
		double uniqueness = 0.0;
		boolean isPrimary = false;

		// Annotations are read only for the log line below.
		if (exampleSet.getAnnotations() != null && exampleSet.getAnnotations().size() > 0) {
			if (exampleSet.getAnnotations().getAnnotation(ANNOTATION_TABLE) != null) {
				tableAnnotation = exampleSet.getAnnotations().getAnnotation(ANNOTATION_TABLE);
			}
			if (exampleSet.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT) != null) {
				documentAnnotation = exampleSet.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT);
			}
		}

		// Collects distinct non-blank values other than ? after trimming. Duplicates count once,
		// while rows with missing values still count in the denominator.
		for (Example example : exampleSet) {
			String instanceValue = example.getValueAsString(attribute).trim();
			if (instanceValue != null && instanceValue.length() > 0 && !instanceValue.equalsIgnoreCase("?")
					&& !attributeValueSet.contains(instanceValue)) {
				attributeValueSet.add(instanceValue);
			}
		}

		// With 10 rows and 9 distinct filled values the uniqueness is 0.9, below the default of
		// 0.99. A table without rows gives 0/0, which is NaN and fails the test.
		uniqueness = (double) attributeValueSet.size() / (double) exampleSet.size();

		if (uniqueness >= minimumUniqueness) {
			isPrimary = true;
			LOGGER.log(Level.INFO, "PASSED: Primary Id check for Table [Annotations: " + tableAnnotation + " -AND- "
					+ documentAnnotation + "] with unique values = " + uniqueness);
		}

		return isPrimary;

	}

	/**
	 * Returns set of example sets which have symantically-correct schemas as compared with query table schema.
	 * @param setOfCollectionAndList
	 * @param subjectIdParameter
	 * @return filteredSetOfCollectionAndList
	 */
	private SetOfCollectionAndList filterCollectionBySchemaMatchings(SetOfCollectionAndList setOfCollectionAndList,
			String subjectIdParameter) {
		SetOfCollectionAndList filteredSetOfCollectionAndList = new SetOfCollectionAndList();
		IOObjectCollection<ExampleSet> filteredTables = new IOObjectCollection<ExampleSet>();
		List<String> filteredNamesOfMatchedSubjectIdAttribute = new ArrayList<String>();
		IOObjectCollection<ExampleSet> candidateTablesCollection = setOfCollectionAndList.getCollection();
		List<String> nameOfMatchedSubjectIdAttribute = setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute();
		// Ordered like nameOfMatchedSubjectIdAttribute, which is read at the same index.
		List<ExampleSet> candidateTables = candidateTablesCollection.getObjects();

		if (getParameterAsBoolean(PARAMETER_APPLY_SCHEMA_MATCHINGS)) {

			int chosenMethod = METHOD_TYPE_CONTAINS;
			try {
				// If the parameter is undefined, the method stays Contains.
				chosenMethod = getParameterAsInt(PARAMETER_SCHEMA_MATCHING_METHOD);
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			// Query attribute names, including special ones such as the subject attribute; the
			// extension attribute has not been added yet.
			List<String> queryTableAttributes = getListOfAttributeNames(Lists.newArrayList(queryTable.getAttributes().allAttributes()));
			if (chosenMethod == SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY) {

				// One model is trained on the names of the query table and all candidate tables,
				// then reused for every candidate.
				Word2VecModel model = trainWord2VecModel(queryTableAttributes, candidateTables);

				int indexForList = 0;
				for (ExampleSet candidateTable : candidateTables) {
					List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
					boolean overallSchemaMatchAcceptable = schemaMatchAcceptablePerWord2Vec(queryTableAttributes,
							candidateTableAttributes, model);
					if (overallSchemaMatchAcceptable) {
						filteredTables.add(candidateTable);
						// The matched subject attribute name is carried over at the table's index,
						// so the filtered lists stay aligned.
						filteredNamesOfMatchedSubjectIdAttribute.add(nameOfMatchedSubjectIdAttribute.get(indexForList));
						// Subject row with the subject id parameter as its targetSchema;
						// removeRedundantEntriesFromCorrespondenceTables keeps a table only if
						// such a row exists.
						updateSchemaCorrespondencesTable(candidateTable.getSource(),
								nameOfMatchedSubjectIdAttribute.get(indexForList), subjectIdParameter);
					}
					indexForList++;
				}
			} else {
				int indexForList = 0;
				for (ExampleSet candidateTable : candidateTables) {
					List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
					boolean overallSchemaMatchAcceptable = schemaMatchAcceptable(queryTableAttributes,
							candidateTableAttributes, chosenMethod);
					if (overallSchemaMatchAcceptable) {
						filteredTables.add(candidateTable);
						filteredNamesOfMatchedSubjectIdAttribute.add(nameOfMatchedSubjectIdAttribute.get(indexForList));
						updateSchemaCorrespondencesTable(candidateTable.getSource(),
								nameOfMatchedSubjectIdAttribute.get(indexForList), subjectIdParameter);
					}
					indexForList++;
				}
			}

			removeRedundantEntriesFromCorrespondenceTables(subjectIdParameter);
			LOGGER.log(Level.INFO,
					"*** Total Tables with Acceptable Schema Matches = " + filteredTables.size() + "\n");
			// Only the collection and the names are carried over. The properties list stays null,
			// so createDataSearchOutputCollection leaves the coverage, ratio and empty-value
			// metadata unset.
			filteredSetOfCollectionAndList.setCollection(filteredTables);
			filteredSetOfCollectionAndList.setNameOfMatchedSubjectIdAttribute(filteredNamesOfMatchedSubjectIdAttribute);
			return filteredSetOfCollectionAndList;
		}

		// Performed when schema matchings don't need to be computed:
		int indexForList = 0;
		for (ExampleSet candidateTable : candidateTables) {
			updateSchemaCorrespondencesTable(candidateTable.getSource(),
					nameOfMatchedSubjectIdAttribute.get(indexForList), subjectIdParameter);
			indexForList++;
		}

		removeRedundantEntriesFromCorrespondenceTables(subjectIdParameter);
		return setOfCollectionAndList;

	}

	/**
	 * Scores every query attribute against every candidate attribute, takes the mean of the pair
	 * scores and compares it with the method's threshold. For Equals, query names name and price
	 * against candidate names name, city and country give 1 match in 6 pairs, 0.17, below the
	 * default of 0.5. With no attributes on one side, the mean is 0/0, NaN, so the result is
	 * false.
	 */
	private boolean schemaMatchAcceptable(List<String> queryTableAttributes, List<String> candidateTableAttributes,
			int chosenMethod) {

		boolean subjectIdMatch = false;

		// compare each queryTableAttribute with each candidateTableAttribute
		double schemaMatchAcceptableThreshold = 0.0;

		switch (chosenMethod) {
		/*
		 * Equals Method:
		 * 1) first compares given query table attribute with the first candidate table attribute.
		 * 2) total matches are marked. 
		 * 3) once all combinations of query table attributes with candidate table attribute are executed, percentage of matches is calculated.
		 * 4) above a certain percentage, schema match is declared as successful i.e. acceptable. Value of 1.0 means all query table attribute names are matched with
		 * all candiate table attribute names. Value of 0.3 means 30% of query table attribute names and candidate table attribute names are exactly equal.
		 */
		case METHOD_TYPE_EQUALS:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_EQUALS_ABOVE);
				int matchCounter = 0;
				int totalComparisons = 0;
				for (String queryTableAttribute : queryTableAttributes) {

					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for (String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						if (queryTableAttributeInLowerCase.equalsIgnoreCase(candidateTableAttributeInLowerCase)) {
							matchCounter++;
						}
						totalComparisons++;
					}

				}
				// Calculate average:
				double schemaMatches = (double) matchCounter / (double) totalComparisons;
				if (schemaMatches >= schemaMatchAcceptableThreshold) {
					subjectIdMatch = true;
				} else {
					subjectIdMatch = false;
				}

			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		/*
		 * Contains Method:
		 * 1) it behaves just like first method but it is more relaxed i.e. it doesn't need the query table attribute and candidate table attribute to be
		 * exactly equal. It just needs substring match. For instance, query table attribute = 'Name'. candidate table attributes = 'Full Name', 'Country Name'
		 * Matching candidate table attributes against query table attribute will be a match because the query table attribute is a substring of each of the 
		 * candidate table attribute labels or vice versa. This is of course assuming that schema matching is performed symmetrically, that's why we evaluate
		 * if query table attribute is contained in candidate table attribute or vice versa. 
		 * 2) Again, once all combinations of query table attributes with candidate table attribute are executed, percentage of matches is calculated.
		 * 3) above a certain percentage, schema match is declared as successful i.e. acceptable. Value of 1.0 means all query table attribute names are matched with
		 * all candiate table attribute names. Value of 0.3 means 30% of query table attribute name has a substring relationship with candidate table attribute name.
		 */
		case METHOD_TYPE_CONTAINS:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_CONTAINS_ABOVE);
				int matchCounter = 0;
				int totalComparisons = 0;
				for (String queryTableAttribute : queryTableAttributes) {

					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for (String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						// Substring test in both directions: name and full name match because one
						// contains the other.
						if (queryTableAttributeInLowerCase.contains(candidateTableAttributeInLowerCase)
								|| candidateTableAttributeInLowerCase.contains(queryTableAttributeInLowerCase)) {
							matchCounter++;
						}
						totalComparisons++;
					}

				}
				// Calculate average:
				double schemaMatches = (double) matchCounter / (double) totalComparisons;
				if (schemaMatches >= schemaMatchAcceptableThreshold) {
					subjectIdMatch = true;
				} else {
					subjectIdMatch = false;
				}

			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		/*
		 * Contains Any Method:
		 * 1) This method consider query table attribute name and candidate table attribute name entirely, but it breaks each of them to check for match of single 
		 * 		constituent words in these attributes. For instance query table attribute name "Starting Price" has two constituent words 'Starting' and 'Price'.
		 * 2) Suppose a candidate table attribute name is Maximum Price. It also has two constituent words 'Maximum' and 'Price'.
		 * 3) Symmetric comparison between both of them would find a word match in these two attribute names. 
		 * 4) Normally, if we used Equals method, they wouldn't have been considered as synonyms. If we used Contains method, they wouldn't have been considered as synonyms
		 *  		because Maximum Price doesn't contain the query table attribute name i.e. Starting Price. Similarly, Starting Price doesn't contain candidate table attribute 
		 * 		name i.e. Maximum price as well.
		 * 5) Again, once all combinations of query table attributes with candidate table attribute are executed, percentage of matches is calculated.
		 * 6) above a certain percentage, schema match is declared as successful i.e. acceptable. Value of 1.0 means all query table attribute names are matched with
		 * all candiate table attribute names. Value of 0.3 means 30% of query table attribute name has a word match with candidate table attribute name.		
		 */
		case METHOD_TYPE_CONTAINS_ANY:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_CONTAINS_ANY_ABOVE);
				int matchCounter = 0;
				int totalComparisons = 0;
				for (String queryTableAttribute : queryTableAttributes) {
					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for (String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						// Each word of one name is looked for as a substring anywhere in the whole
						// other name, so starting price and maximum price match through price. A
						// word can also match inside a longer word.
						String[] splittedQueryTableAttribute = queryTableAttributeInLowerCase.trim().split("\\s+");
						String[] splittedCandidateTableAttribute = candidateTableAttributeInLowerCase.trim()
								.split("\\s+");

						if (StringUtils.containsAny(queryTableAttributeInLowerCase, splittedCandidateTableAttribute)
								|| StringUtils.containsAny(candidateTableAttributeInLowerCase,
										splittedQueryTableAttribute)) {
							matchCounter++;
						}
						totalComparisons++;

					}

				}

				// Calculate average:
				double schemaMatches = (double) matchCounter / (double) totalComparisons;
				if (schemaMatches >= schemaMatchAcceptableThreshold) {
					subjectIdMatch = true;
				} else {
					subjectIdMatch = false;
				}

			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE);
				double totalSimilarityScore = 0.0;
				int totalComparisons = 0;
				// Character-set Jaccard similarity summed over all pairs; name against names
				// shares 4 of 5 distinct characters, giving 0.8.
				JaccardSimilarity jaccardSimilarityCalculator = new JaccardSimilarity();
				for (String queryTableAttribute : queryTableAttributes) {
					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for (String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						Double jaccardSimilarityScore = jaccardSimilarityCalculator
								.apply(queryTableAttributeInLowerCase, candidateTableAttributeInLowerCase);
						totalSimilarityScore += jaccardSimilarityScore;
						totalComparisons++;
					}
				}

				// Mean Jaccard score per pair, not per query attribute.
				double schemaMatchScore = totalSimilarityScore / (double) totalComparisons;
				if (schemaMatchScore >= schemaMatchAcceptableThreshold) {
					subjectIdMatch = true;
				} else {
					subjectIdMatch = false;
				}

			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// The Word2Vec index and any unknown value give false; the caller routes the Word2Vec case
		// to schemaMatchAcceptablePerWord2Vec.
		default:
			subjectIdMatch = false;
			break;
		}

		return subjectIdMatch;
	}

	/**
	 * Compares the mean pairwise Word2Vec value over all query-by-candidate pairs with the cosine
	 * threshold. A null model, as left by failed training, gives false.
	 */
	private boolean schemaMatchAcceptablePerWord2Vec(List<String> queryTableAttributes,
			List<String> candidateTableAttributes, Word2VecModel model) {
		boolean subjectIdMatch = false;

		// compare each queryTableAttribute with each candidateTableAttribute
		double schemaMatchAcceptableThreshold = 0.0;
		try {
			schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE);
		} catch (UndefinedParameterError e1) {
			e1.printStackTrace();
		}
		double cosineSimilarityOfTable = 0.0;
		if (model == null) {
			return subjectIdMatch;
		}
		Searcher searcher = model.forSearch();

		for (String queryTableAttribute : queryTableAttributes) {
			for (String candidateTableAttribute : candidateTableAttributes) {
				// Only names that are single vocabulary words are scored; training splits names at
				// spaces, so a name like unit price is not a vocabulary word. Unscored pairs add 0
				// but still count: 2 query and 3 candidate names with one scored pair of 0.9 give
				// 0.9 / 6 = 0.15.
				if (searcher.contains(queryTableAttribute.toLowerCase())
						&& searcher.contains(candidateTableAttribute.toLowerCase())) {
					try {
						double pairSimilarity = searcher.cosineDistance(queryTableAttribute.toLowerCase(),
								candidateTableAttribute.toLowerCase());
						cosineSimilarityOfTable += pairSimilarity;
					} catch (Searcher.UnknownWordException e) {
						// The exception only prints its stack trace, and the pair adds nothing.
						e.printStackTrace();
					}
				}
			}
		}
		// Divides by the number of all pairs, whether scored or not.
		cosineSimilarityOfTable = cosineSimilarityOfTable
				/ (double) (queryTableAttributes.size() * candidateTableAttributes.size());
		if (cosineSimilarityOfTable >= schemaMatchAcceptableThreshold) {
			subjectIdMatch = true;
		}

		return subjectIdMatch;
	}

	/**
	 * Names come in the order the iterator yields the attributes.
	 */
	private List<String> getListOfAttributeNames(List<Attribute> attributes) {
		List<String> listOfAttributeNames = new ArrayList<String>();
		for (Attribute attribute : attributes) {
			listOfAttributeNames.add(attribute.getName());
		}
		return listOfAttributeNames;
	}

	/**
	 * Returns the trimmed subject value of every query row in row order, so the list index equals
	 * the row number.
	 */
	public List<String> getListOfSubjectIdsInQueryTable() {

		List<String> listOfInstancesOfSubjectIdAttribute = new ArrayList<String>();

		try {
			// Looks the attribute up again by the parameter name; an undefined parameter leaves
			// the list empty.
			Attribute subjectIdAttribute = this.queryTable.getAttributes().get(getParameterAsString(PARAMETER_SUBJECT_ID));

			for (Example example : queryTable) {
				String instanceValue = example.getValueAsString(subjectIdAttribute);
				listOfInstancesOfSubjectIdAttribute.add(instanceValue.trim());
			}

		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}
		return listOfInstancesOfSubjectIdAttribute;
	}

	/**
	 * Builds one training sentence per table from its lowercased attribute names split at spaces,
	 * with the query table first, and trains a model with the Word2Vec parameters. Returns null
	 * when training is interrupted or a parameter is undefined.
	 */
	private Word2VecModel trainWord2VecModel(List<String> queryTableAttributes, List<ExampleSet> candidateTables) {

		ArrayList<List<String>> partitioned = new ArrayList<List<String>>();
		Word2VecModel model = null;
		String flattenedString = null;
		String[] tokenizedString = null;
		List<String> preparedWord = null;
		int vocabularySize = 0;
		StringBuilder stringBuilder = new StringBuilder();
		for (String token : queryTableAttributes) {
			stringBuilder.append(token + " ");
		}
		flattenedString = stringBuilder.toString();

		// Splitting at single spaces keeps empty tokens. For example, unit price name followed by
		// a trailing space gives unit, price, name and an empty token, and removeEmptyElements
		// drops the empty one.
		tokenizedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(flattenedString.toLowerCase(), " ");
		preparedWord = Arrays.asList(tokenizedString);
		preparedWord = removeEmptyElements(preparedWord);
		// vocabularySize counts tokens including repeats and is used only in the log line.
		vocabularySize = preparedWord.size();
		partitioned.add(preparedWord);

		for (ExampleSet candidateTable : candidateTables) {
			List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
			stringBuilder = new StringBuilder();

			for (String token : candidateTableAttributes) {
				stringBuilder.append(token + " ");
			}

			flattenedString = stringBuilder.toString();

			tokenizedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(flattenedString.toLowerCase(), " ");
			preparedWord = Arrays.asList(tokenizedString);
			preparedWord = removeEmptyElements(preparedWord);

			vocabularySize += preparedWord.size();
			partitioned.add(preparedWord);
		}

		try {
			int neuralNetworkType = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE);
			int minVocabFrequency = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY);
			int layerSize = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_LAYERSIZE);
			int windowSize = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_WINDOWSIZE);
			int useNegativeSamples = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES);
			double downSamplingRate = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE);
			int numInterations = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_ITERATIONS);
			double initialLearningRate = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE);

			LOGGER.log(Level.INFO, "Model will be trained on a vocaulary of size = " + vocabularySize
					+ " with Neural Network type = "
					+ (neuralNetworkType == SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW ? "CBOW" : "SKIP_GRAM"));
			// Training blocks until it finishes and uses processors threads; progress is logged
			// through the listener.
			model = Word2VecModel.trainer().setMinVocabFrequency(minVocabFrequency).useNumThreads(processors)
					.setWindowSize(windowSize)
					.type(neuralNetworkType == SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW ? NeuralNetworkType.CBOW
							: NeuralNetworkType.SKIP_GRAM)
					.setLayerSize(layerSize).useNegativeSamples(useNegativeSamples)
					.setDownSamplingRate(downSamplingRate).setInitialLearningRate(initialLearningRate)
					.setNumIterations(numInterations)

					.setListener(new Word2VecTrainerBuilder.TrainingProgressListener() {
						@Override
						public void update(Stage stage, double progress) {
							LOGGER.log(Level.INFO, String.format("%s is %.2f%% complete", Format.formatEnum(stage),
									progress * 100));
						}
					}).train(partitioned);

		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the model stays null.
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		// Logged even when training failed and the model is null.
		LOGGER.log(Level.INFO, "Model trained!");
		return model;

	}

	/**
	 * Drops zero-length tokens only and keeps the rest in order.
	 */
	private List<String> removeEmptyElements(List<String> word) {
		List<String> newWord = new ArrayList<String>();

		for (String element : word) {
			if (!element.isEmpty())
				newWord.add(element);
		}
		return newWord;
	}

	/**
	 * Compares two strings, already lowercased by the callers, with the method at chosenMethod and
	 * answers whether they match. It serves for the keyword against attribute names, the subject
	 * id parameter against attribute names, and query subject values against candidate subject
	 * values. An unknown method index gives false.
	 */
	private boolean subjectIdMatchConfirmed(String subjectIdParameterInLowerCase, String attributeNameInLowerCase,
			int chosenMethod) {

		boolean subjectIdMatch = false;

		switch (chosenMethod) {
		case METHOD_TYPE_EQUALS:
			if (subjectIdParameterInLowerCase.equalsIgnoreCase(attributeNameInLowerCase)) {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_CONTAINS:
			// Substring test in both directions, so id matches product id; an empty string is
			// contained in every string.
			if (subjectIdParameterInLowerCase.contains(attributeNameInLowerCase)
					|| attributeNameInLowerCase.contains(subjectIdParameterInLowerCase)) {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_CONTAINS_ANY:
			// The words of each side are searched as substrings of the whole other side, so id
			// matches width because width contains id.
			String[] splitedAttributeValues = attributeNameInLowerCase.trim().split("\\s+");
			String[] splitedsubjectIdValues = subjectIdParameterInLowerCase.trim().split("\\s+");

			subjectIdMatch = StringUtils.containsAny(subjectIdParameterInLowerCase, splitedAttributeValues)
					|| StringUtils.containsAny(attributeNameInLowerCase, splitedsubjectIdValues);

			break;

		case METHOD_TYPE_REGEX_PATTERN:
			String patternPreAndSuffix = "(.*)";

			// Quoting turns each value into a literal, and (.*) on both sides lets find succeed
			// wherever the literal occurs, so this gives the same result as the Contains case.
			Pattern pattern1 = Pattern.compile(
					patternPreAndSuffix + Pattern.quote(subjectIdParameterInLowerCase) + patternPreAndSuffix,
					Pattern.UNICODE_CASE);
			Matcher matcher1 = pattern1.matcher(attributeNameInLowerCase);

			Pattern pattern2 = Pattern
					.compile(patternPreAndSuffix + Pattern.quote(attributeNameInLowerCase) + patternPreAndSuffix,
							Pattern.UNICODE_CASE);
			Matcher matcher2 = pattern2.matcher(subjectIdParameterInLowerCase);

			subjectIdMatch = matcher1.find() || matcher2.find();

			break;
			
			case METHOD_TYPE_FUZZY_SCORE:

			FuzzyScore fuzzyScore = new FuzzyScore(Locale.ENGLISH);

			// calculate similarity of subject-id value against the candidate table's value
			int fuzzyScore1 = fuzzyScore.fuzzyScore(subjectIdParameterInLowerCase, attributeNameInLowerCase);

			// calculate similarity of candidate table's value against the subject-id value
			int fuzzyScore2 = fuzzyScore.fuzzyScore(attributeNameInLowerCase, subjectIdParameterInLowerCase);

			// Both directions are scored; the ratio is the first score over their sum when both
			// are positive, and 0 otherwise. Identical strings score the same each way, giving
			// exactly 0.5, so an exact match passes only with a threshold of at most 0.5.
			int sumOfBothWaySimiliarityScores = fuzzyScore1 + fuzzyScore2;
			double fuzzySimilarityScore = 0.0;

			if (fuzzyScore1 > 0 && fuzzyScore2 > 0) {
				fuzzySimilarityScore = (double) fuzzyScore1 / (double) sumOfBothWaySimiliarityScores;
			}
			try {
				if (fuzzySimilarityScore >= getParameterAsDouble(SUBJECT_ID_FUZZY_SCORE_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;

			case METHOD_TYPE_LEVENSHTEIN_DISTANCE:

			// Normalized Levenshtein similarity; color against colour has distance 1 and a longer
			// length of 6, giving 1 - 1/6 = 0.83.
			double levenshteinSimilarityScore = getLevenshteinSimilarityOfTwoStrings(subjectIdParameterInLowerCase,
					attributeNameInLowerCase);

			try {
				if (levenshteinSimilarityScore >= getParameterAsDouble(SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;

			case METHOD_TYPE_NGRAM_DISTANCE:

			// One minus the NGram distance, with n taken from its own parameter.
			double nGramSimilarityScore = getNGramSimilarityOfTwoStrings(subjectIdParameterInLowerCase,
					attributeNameInLowerCase);
			try {
				if (nGramSimilarityScore >= getParameterAsDouble(SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}

			break;
		case METHOD_TYPE_COSINE_DISTANCE:

			// One minus the Commons Text cosine distance; unit price against price gives 1 divided
			// by the square root of 2, about 0.71.
			double cosineSimilarityScore = getCosineSimilarityOfTwoStrings(subjectIdParameterInLowerCase,
					attributeNameInLowerCase);
			try {
				if (cosineSimilarityScore >= getParameterAsDouble(SUBJECT_ID_COSINE_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}

			break;
		case METHOD_TYPE_JARO_WINKLER_DISTANCE:

			// The value returned by JaroWinklerDistance.apply is used directly as the similarity
			// and compared with the threshold.
			double jaroWinklerSimilarityScore = getJaroWinklerSimilarityOfTwoStrings(subjectIdParameterInLowerCase,
					attributeNameInLowerCase);
			try {
				if (jaroWinklerSimilarityScore >= getParameterAsDouble(SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;

		case METHOD_TYPE_JACCARD_SIMILARITY:

			// Jaccard similarity over the distinct characters of both strings.
			double jaccardSimilarityScore = getJaccardSimilarityOfTwoStrings(subjectIdParameterInLowerCase,
					attributeNameInLowerCase);
			try {
				if (jaccardSimilarityScore >= getParameterAsDouble(SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}

			break;

		case METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE:

			// Similarity derived from the longest common subsequence distance. name against names
			// has a subsequence of length 4, a distance of 4 + 5 - 8 = 1, and a similarity of 1 -
			// 1/9 = 0.89.
			double lcsdSimilarityScore = getLongestCommonSubsequenceSimilarityOfTwoStrings(
					subjectIdParameterInLowerCase, attributeNameInLowerCase);

			try {
				if (lcsdSimilarityScore >= getParameterAsDouble(
						SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;

		case METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE:
			/*
			 * 1) Method takes input two strings. 2) Calculates their phonetic encoding using Soundex. 3) Compares
			 * Phonetic encoding of both strings to confirm whether they are equal or not. 4) Phonetic encoding is
			 * only meaningful for English language words. 5) If encoded phonetic words are equal, the normalized
			 * Levenshtein similarity of the two strings is returned, otherwise 0.
			 */

			double phoneticLevenshteinSimilarityScore = getLevenshteinSimilarityOfSameSoundexPhoneticEncodedStrings(
					subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if (phoneticLevenshteinSimilarityScore >= getParameterAsDouble(
						SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;

		case METHOD_TYPE_KMP_ALGORITHM:
			// Each string is searched in the other. A result at or past the searched text's length
			// is read as no occurrence, and the pair matches unless both searches report that.
			KMP kmp = new KMP(subjectIdParameterInLowerCase);
			int offset1 = kmp.search(attributeNameInLowerCase);
			kmp = new KMP(attributeNameInLowerCase);
			int offset2 = kmp.search(subjectIdParameterInLowerCase);
			if (offset1 >= attributeNameInLowerCase.length() && offset2 >= subjectIdParameterInLowerCase.length()) {
			} else {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_FINITE_AUTOMATON_MATCH:
			AutomatonMatcher automatonMatcher = new AutomatonMatcher();

			int automatonMatcherResult1 = automatonMatcher.match(subjectIdParameterInLowerCase,
					attributeNameInLowerCase, 0);
			int automatonMatcherResult2 = automatonMatcher.match(attributeNameInLowerCase,
					subjectIdParameterInLowerCase, 0);

			// A result above -1 from either direction counts as a match.
			if (automatonMatcherResult1 > -1 || automatonMatcherResult2 > -1) {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_RABIN_KARP_ALGORITHM:
			RabinKarp rabinKarp = new RabinKarp(subjectIdParameterInLowerCase);
			int rabinKarpOffset1 = rabinKarp.search(attributeNameInLowerCase);
			rabinKarp = new RabinKarp(attributeNameInLowerCase);
			int rabinKarpOffset2 = rabinKarp.search(subjectIdParameterInLowerCase);
			// Same convention as the Knuth-Morris-Pratt case: there is no match only when both
			// searches return at least the searched text's length.
			if (rabinKarpOffset1 >= attributeNameInLowerCase.length()
					&& rabinKarpOffset2 >= subjectIdParameterInLowerCase.length()) {

			} else {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_Z_ALGORITHM:
			ZMatcher zMatcher = new ZMatcher();
			int zMatcherResult1 = zMatcher.match(subjectIdParameterInLowerCase, attributeNameInLowerCase, 0);
			int zMatcherResult2 = zMatcher.match(attributeNameInLowerCase, subjectIdParameterInLowerCase, 0);
			// A result above -1 from either direction counts as a match.
			if (zMatcherResult1 > -1 || zMatcherResult2 > -1) {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_BOYER_MOORE_ALGORITHM:
			BoyerMooreWiki boyerMooreWiki = new BoyerMooreWiki();
			// Both argument orders are tried, so containment in either direction is found.
			int boyerMooreResult1 = boyerMooreWiki.indexOf(subjectIdParameterInLowerCase.toCharArray(),
					attributeNameInLowerCase.toCharArray());
			int boyerMooreResult2 = boyerMooreWiki.indexOf(attributeNameInLowerCase.toCharArray(),
					subjectIdParameterInLowerCase.toCharArray());
			if (boyerMooreResult1 > -1 || boyerMooreResult2 > -1) {
				subjectIdMatch = true;
			}
			break;

		default:
			break;
		}

		return subjectIdMatch;

	}

	/**
	 * Trims and lowercases both inputs before comparing.
	 */
	private double getJaccardSimilarityOfTwoStrings(String str1, String str2) {
		JaccardSimilarity jaccardSimilarityCalculator = new JaccardSimilarity();
		return jaccardSimilarityCalculator.apply(str1.trim().toLowerCase(),
				str2.trim().toLowerCase());
	}

	private double getLevenshteinSimilarityOfTwoStrings(String str1, String str2) {
		LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
		Integer distanceValue = levenshteinDistance.apply(str1.trim().toLowerCase(), str2.trim().toLowerCase());

		// The distance is divided by the longer trimmed length, so the result lies between 0 and 1
		// for non-empty input. Two empty strings give 0/0 and thus NaN, which fails every
		// threshold.
		double distanceValueNormalized = (double) distanceValue / Math.max(str1.trim().length(), str2.trim().length());
		return 1.0 - distanceValueNormalized;
	}

	private double getJaroWinklerSimilarityOfTwoStrings(String str1, String str2) {
		JaroWinklerDistance jaroWinklerDistance = new JaroWinklerDistance();
		return jaroWinklerDistance.apply(str1.trim().toLowerCase(),
				str2.trim().toLowerCase());
	}

	private double getNGramSimilarityOfTwoStrings(String str1, String str2) {
		int nValue = 2;
		try {
			// Falls back to n = 2 when the parameter is undefined.
			nValue = getParameterAsInt(SUBJECT_ID_NGRAM_N_VALUE);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		NGram nGram = new NGram(nValue);
		// Unlike most other helpers, this one passes the strings on without trimming or
		// lowercasing.
		return 1.0 - nGram.distance(str1, str2);
	}

	private double getCosineSimilarityOfTwoStrings(String str1, String str2) {
		CosineDistance cosineDistance = new CosineDistance();
		return 1.0 - cosineDistance.apply(str1.trim().toLowerCase(),
				str2.trim().toLowerCase());

	}

	private double getLongestCommonSubsequenceSimilarityOfTwoStrings(String str1, String str2) {
		LongestCommonSubsequenceDistance lcsd = new LongestCommonSubsequenceDistance();
		int lcsDistance = lcsd.apply(str1, str2);
		// Normalized by the sum of both lengths, not by the longer one.
		double lcsNormalizedDistance = (double) lcsDistance / (double) (str1.length() + str2.length());
		return 1.0 - lcsNormalizedDistance;
	}

	private double getLevenshteinSimilarityOfSameSoundexPhoneticEncodedStrings(String str1, String str2) {

		StringEncoder encoder = new Soundex();
		String encodedValue1 = null;
		String encodedValue2 = null;

		double commonPhoneticEncodedLevenshteinSimilarity = 0.0;

		try {
			// An EncoderException leaves the codes null, so the similarity stays 0.
			encodedValue1 = encoder.encode(str1);
			encodedValue2 = encoder.encode(str2);
		} catch (EncoderException e) {
			e.printStackTrace();
		}

		// The Soundex codes must be non-empty and equal; only then is the Levenshtein similarity
		// of the original strings returned.
		if (encodedValue1 != null && encodedValue2 != null && encodedValue1.length() > 0 && encodedValue2.length() > 0
				&& encodedValue1.equalsIgnoreCase(encodedValue2)) {
			commonPhoneticEncodedLevenshteinSimilarity = getLevenshteinSimilarityOfTwoStrings(str1, str2);
		}
		return commonPhoneticEncodedLevenshteinSimilarity;
	}

	/**
	 * Find extended attribute.
	 */
	private SetOfCollectionAndList findExtendedKeyword(String extendedAttributeParameterOriginal, int chosenMethod) {

		// Trimmed and lowercased once; attribute names are prepared the same way for each
		// comparison.
		String extendedAttributeParameterInLowerCase = extendedAttributeParameterOriginal.trim().toLowerCase();

		SetOfCollectionAndList setOfCollectionAndListWithKeywordMatch = new SetOfCollectionAndList();
		IOObjectCollection<ExampleSet> filteredTables = new IOObjectCollection<ExampleSet>();
		List<String> namesMatchedKeywordAttribute = new ArrayList<String>();

		Iterator<ExampleSet> collectionIterator = this.inputCollection.getObjects().iterator();
		// outer loop : tables iteration loop
		while (collectionIterator.hasNext()) {
			ExampleSet candidateExampleSet = collectionIterator.next();
			Attributes attributes = candidateExampleSet.getAttributes();

			// inner loop : attributes iteration loop
			Iterator<Attribute> attributesIterator = attributes.iterator();
			String resolvedKeyWordMatchedAttributeName = null;
			List<String> listOfMatchedAttributeNames = new ArrayList<String>();
			while (attributesIterator.hasNext()) {
				Attribute attribute = attributesIterator.next();
				String attributeName = attribute.getName();

				if (extendedAttributeParameterInLowerCase != null && attributeName != null) {
					if (subjectIdMatchConfirmed(extendedAttributeParameterInLowerCase,
							attributeName.trim().toLowerCase(), chosenMethod)) {
						listOfMatchedAttributeNames.add(attributeName);
					}
				}
			} // ends: inner loop

			// conflict resolution
			if (listOfMatchedAttributeNames.size() > 0) {

				// Several matches are decided by their conflict-resolution similarity to the
				// original keyword; the similarity helpers trim and lowercase it themselves.
				resolvedKeyWordMatchedAttributeName = resolveConflictAmongMatchedAttributes(
						extendedAttributeParameterOriginal, listOfMatchedAttributeNames);

				// Tag the matching (conflict resolved) attribute in the current table as special attribute
				Attribute keywordMatchedConflictResolvedExtAttribute = candidateExampleSet.getAttributes()
						.get(resolvedKeyWordMatchedAttributeName);
				// The role lets createDataSearchOutputCollection carry the chosen attribute over
				// as special.
				candidateExampleSet.getAttributes().setSpecialAttribute(keywordMatchedConflictResolvedExtAttribute,
						ROLE_ADDITIONAL_ATTRIBUTE_MATCH);
				namesMatchedKeywordAttribute.add(resolvedKeyWordMatchedAttributeName);
				filteredTables.add(candidateExampleSet);
				// The keyword row's targetSchema is the suffixed extension name. The row survives
				// removeRedundantEntriesFromCorrespondenceTables only if the same table also gets
				// a subject row.
				updateSchemaCorrespondencesTable(candidateExampleSet.getSource(), resolvedKeyWordMatchedAttributeName,
						this.extendedAttributeNameSuffixed);
			} else {
				LOGGER.log(Level.INFO, "\n--> NO Keyword Match found with Table: " + candidateExampleSet.getSource());
			}
		} // end: while loop - candidateExampleSet

		setOfCollectionAndListWithKeywordMatch.setCollection(filteredTables);
		setOfCollectionAndListWithKeywordMatch.setNameOfMatchedSubjectIdAttribute(namesMatchedKeywordAttribute);
		return setOfCollectionAndListWithKeywordMatch;
	}

	/**
	 * Builds the row pairs a table would contribute and returns coverage, the share of query rows
	 * paired, and ratio, the share of distinct candidate rows paired. A 4-row query whose rows 0,
	 * 1 and 2 pair with candidate rows 0, 2 and 2 gives coverage 3/4 = 0.75 and, for a 5-row
	 * candidate, ratio 2/5 = 0.4. The pairing logic mirrors updateInstanceCorrespondencesTable.
	 */
	private CoverageAndRatio computeCoverageAndRatio(String tableSourceName, boolean fromTableIsCandidate,
			Map<Integer, ArrayList<Integer>> rowMapFromToTable,
			List<Map<String, ArrayList<String>>> listOfSubjectIdMatchMaps, int sizeOfQueryTable,
			int sizeOfCandidateTable) {

		CoverageAndRatio coverageAndRatio = new CoverageAndRatio();

		int instanceOfCandidateTable = 0;
		int instanceOfTargetSchema = 0;

		Attribute tableNameAttribute = null;
		Attribute instanceAttribute = null;
		Attribute instanceFromTargetSchemaAttribute = null;
		tableNameAttribute = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		instanceAttribute = AttributeFactory.createAttribute("instance", Ontology.NOMINAL);
		instanceFromTargetSchemaAttribute = AttributeFactory.createAttribute("instanceFromTargetSchema",
				Ontology.NOMINAL);

		List<Attribute> listOfAttributes = new LinkedList<Attribute>();
		listOfAttributes.add(tableNameAttribute);
		listOfAttributes.add(instanceAttribute);
		listOfAttributes.add(instanceFromTargetSchemaAttribute);

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);

		if (fromTableIsCandidate == true) { // for example, fromTable is Content attribute of Candidate table while
											// toTable is Subject-Id attribute of Query table.

			/*
			 * Key = row number of candidate table. Value containing list = row numbers of matched rows in query table
			 * for that key row number of candidate table.
			 */
			Set<Integer> keys = rowMapFromToTable.keySet();
			// listIndex advances once per key, pairing the n-th key visited with the n-th match
			// map.
			int listIndex = 0;
			Map<Integer, String> mapOfRowAndBestMatchedToSubjectIdValue = new HashMap<Integer, String>();
			Map<Integer, Integer> fullyResolvedMapOfQTtoCTInstances = new HashMap<Integer, Integer>();
			for (Integer key : keys) {
				ArrayList<Integer> listOfMatchedRowNumbers = rowMapFromToTable.get(key);
				if (listOfMatchedRowNumbers != null && listOfMatchedRowNumbers.size() > 0 && listOfSubjectIdMatchMaps != null &&
						listOfSubjectIdMatchMaps.size() > 0) {
					Map<String, ArrayList<String>> map = listOfSubjectIdMatchMaps.get(listIndex);
					Set<String> keysOfMap = map.keySet();
					if (keysOfMap != null && keysOfMap.size() > 0) {
						String keyOfMap = keysOfMap.iterator().next();
						ArrayList<String> matchedCandidatesListForThisKey = map.get(keyOfMap);

						// resolve conflict for matched values in the table
						int resolvedIndex = resolveConflictAndReturnIndex(keyOfMap, matchedCandidatesListForThisKey);
						Integer resolvedInstanceNumberOfQueryTable = listOfMatchedRowNumbers.get(resolvedIndex);
						String resolvedInstanceValueOfQueryTable = matchedCandidatesListForThisKey.get(resolvedIndex);

						// This query row is already claimed by another candidate row. Both query
						// values are scored against the current candidate value, and the new pair
						// replaces the old only if its value wins; a tie keeps the earlier pair.
						// Each query row thus ends up with at most one candidate row.
						if (mapOfRowAndBestMatchedToSubjectIdValue.containsKey(resolvedInstanceNumberOfQueryTable)) {
							String previousBestMatchedValue = mapOfRowAndBestMatchedToSubjectIdValue
									.get(resolvedInstanceNumberOfQueryTable);
							List<String> listOfMatchedStrings = new ArrayList<String>();
							listOfMatchedStrings.add(previousBestMatchedValue);
							listOfMatchedStrings.add(resolvedInstanceValueOfQueryTable);
							String bestOfTheTwoMatches = resolveConflictAmongMatchedAttributes(keyOfMap,
									listOfMatchedStrings);
							if (bestOfTheTwoMatches.equalsIgnoreCase(resolvedInstanceValueOfQueryTable)) {
								mapOfRowAndBestMatchedToSubjectIdValue.put(resolvedInstanceNumberOfQueryTable,
										bestOfTheTwoMatches);
								fullyResolvedMapOfQTtoCTInstances.put(resolvedInstanceNumberOfQueryTable, key);
							}
						} else {
							mapOfRowAndBestMatchedToSubjectIdValue.put(resolvedInstanceNumberOfQueryTable,
									resolvedInstanceValueOfQueryTable);
							fullyResolvedMapOfQTtoCTInstances.put(resolvedInstanceNumberOfQueryTable, key);
						}
					}
				}
				listIndex++;
			}

			// Keys are now query rows, so one pair per query row is written, numbered from 1.
			keys = fullyResolvedMapOfQTtoCTInstances.keySet();
			for (Integer key : keys) {
				instanceOfTargetSchema = key + 1;
				instanceOfCandidateTable = fullyResolvedMapOfQTtoCTInstances.get(key) + 1;

				double[] doubleArray = new double[3];
				doubleArray[0] = tableNameAttribute.getMapping().mapString(tableSourceName);
				doubleArray[1] = instanceAttribute.getMapping().mapString(instanceOfCandidateTable + "");
				doubleArray[2] = instanceFromTargetSchemaAttribute.getMapping().mapString(instanceOfTargetSchema + "");
				exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
			}

		} else { // for example, fromTable is Subject-Id attribute of Query table while toTable is
					// Content attribute of Candidate table.
			Set<Integer> keys = rowMapFromToTable.keySet();
			for (Integer key : keys) {
				ArrayList<Integer> elementAtLocationZero = rowMapFromToTable.get(key);
				if (elementAtLocationZero != null && elementAtLocationZero.size() > 0) {
					// Row numbers are stored 1-based as strings; query row 0 paired with candidate
					// row 2 is written as 1 and 3.
					instanceOfTargetSchema = key + 1;
					int candidateTableRow = elementAtLocationZero.get(0);
					instanceOfCandidateTable = candidateTableRow + 1;

					double[] doubleArray = new double[3];
					doubleArray[0] = tableNameAttribute.getMapping().mapString(tableSourceName);
					doubleArray[1] = instanceAttribute.getMapping().mapString(instanceOfCandidateTable + "");
					doubleArray[2] = instanceFromTargetSchemaAttribute.getMapping()
							.mapString(instanceOfTargetSchema + "");
					exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
				}
			}
		}

		ExampleSet instanceCorrespondencesOfThisTable = exampleSetBuilder.build();

		int numberOfInstancesMatchedInQueryTable = instanceCorrespondencesOfThisTable.size();
		// Each query row appears at most once, so coverage lies between 0 and 1 for a non-empty
		// query table.
		double coverage = (double) numberOfInstancesMatchedInQueryTable / (double) sizeOfQueryTable;

		int numberOfInstancesMatchedInCandidateTable = 0;
		Set<String> uniqueRowNumbersOfCandidateTable = new HashSet<String>();
		// Candidate rows paired with several query rows are counted once.
		for (Example example : instanceCorrespondencesOfThisTable) {
			String rowNumber = example.getNominalValue(instanceAttribute);
			if (!uniqueRowNumbersOfCandidateTable.contains(rowNumber)) {
				uniqueRowNumbersOfCandidateTable.add(rowNumber);
				numberOfInstancesMatchedInCandidateTable++;
			}
		}
		// A 5-row candidate with 2 distinct paired rows gives a ratio of 0.4.
		double ratio = (double) numberOfInstancesMatchedInCandidateTable / (double) sizeOfCandidateTable;
		coverageAndRatio.setCoverage(coverage);
		coverageAndRatio.setRatio(ratio);

		return coverageAndRatio;

	}

	/**
	 * Appends the resolved row pairs of an accepted table to the growing instance table, using the
	 * same pairing rules as computeCoverageAndRatio. A change to one of the two must be made in
	 * the other as well.
	 */
	private void updateInstanceCorrespondencesTable(String tableSourceName, boolean fromTableIsCandidate,
			Map<Integer, ArrayList<Integer>> rowMapFromToTable,
			List<Map<String, ArrayList<String>>> listOfSubjectIdMatchMaps) {

		int instanceOfCandidateTable = 0;
		int instanceOfTargetSchema = 0;

		Attribute tableNameAttribute = null;
		Attribute instanceAttribute = null;
		Attribute contentAttribute = null;
		Attribute instanceFromTargetSchemaAttribute = null;

		try {
			// Columns are looked up by name; a missing column only prints the stack trace.
			tableNameAttribute = correspondencesInstanceLevelGrowingExampleTable.findAttribute("table");
			instanceAttribute = correspondencesInstanceLevelGrowingExampleTable.findAttribute("instance");
			contentAttribute = correspondencesInstanceLevelGrowingExampleTable.findAttribute("content");
			instanceFromTargetSchemaAttribute = correspondencesInstanceLevelGrowingExampleTable
					.findAttribute("instanceFromTargetSchema");
		} catch (OperatorException e) {
			e.printStackTrace();
		}

		if (fromTableIsCandidate == true) { // for example, fromTable is Content attribute of Candidate table while
											// toTable is Subject-Id attribute of Query table.

			/*
			 * Key = row number of candidate table. Value containing list = row numbers of matched rows in query table
			 * for that key row number of candidate table.
			 */
			Set<Integer> keys = rowMapFromToTable.keySet();
			int listIndex = 0;
			Map<Integer, String> mapOfRowAndBestMatchedToSubjectIdValue = new HashMap<Integer, String>();
			Map<Integer, Integer> fullyResolvedMapOfQTtoCTInstances = new HashMap<Integer, Integer>();
			for (Integer key : keys) {
				ArrayList<Integer> listOfMatchedRowNumbers = rowMapFromToTable.get(key);
				if (listOfMatchedRowNumbers != null && listOfMatchedRowNumbers.size() > 0 && listOfSubjectIdMatchMaps != null &&
						listOfSubjectIdMatchMaps.size() > 0) {
					Map<String, ArrayList<String>> map = listOfSubjectIdMatchMaps.get(listIndex);
					Set<String> keysOfMap = map.keySet();
					if (keysOfMap != null && keysOfMap.size() > 0) {
						String keyOfMap = keysOfMap.iterator().next();
						ArrayList<String> matchedCandidatesListForThisKey = map.get(keyOfMap);

						// resolve conflict for matched values in the table
						int resolvedIndex = resolveConflictAndReturnIndex(keyOfMap, matchedCandidatesListForThisKey);
						Integer resolvedInstanceNumberOfQueryTable = listOfMatchedRowNumbers.get(resolvedIndex);
						String resolvedInstanceValueOfQueryTable = matchedCandidatesListForThisKey.get(resolvedIndex);

						if (mapOfRowAndBestMatchedToSubjectIdValue.containsKey(resolvedInstanceNumberOfQueryTable)) {
							String previousBestMatchedValue = mapOfRowAndBestMatchedToSubjectIdValue
									.get(resolvedInstanceNumberOfQueryTable);
							List<String> listOfMatchedStrings = new ArrayList<String>();
							listOfMatchedStrings.add(previousBestMatchedValue);
							listOfMatchedStrings.add(resolvedInstanceValueOfQueryTable);
							String bestOfTheTwoMatches = resolveConflictAmongMatchedAttributes(keyOfMap,
									listOfMatchedStrings);
							if (bestOfTheTwoMatches.equalsIgnoreCase(resolvedInstanceValueOfQueryTable)) {
								mapOfRowAndBestMatchedToSubjectIdValue.put(resolvedInstanceNumberOfQueryTable,
										bestOfTheTwoMatches);
								fullyResolvedMapOfQTtoCTInstances.put(resolvedInstanceNumberOfQueryTable, key);
							}
						} else {
							mapOfRowAndBestMatchedToSubjectIdValue.put(resolvedInstanceNumberOfQueryTable,
									resolvedInstanceValueOfQueryTable);
							fullyResolvedMapOfQTtoCTInstances.put(resolvedInstanceNumberOfQueryTable, key);
						}
					}
				}
				listIndex++;
			}

			keys = fullyResolvedMapOfQTtoCTInstances.keySet();
			for (Integer key : keys) {
				instanceOfTargetSchema = key + 1;
				instanceOfCandidateTable = fullyResolvedMapOfQTtoCTInstances.get(key) + 1;

				double[] doubleArray = new double[correspondencesInstanceLevelGrowingExampleTable.getAttributes().length];
				doubleArray[0] = tableNameAttribute.getMapping().mapString(tableSourceName);
				doubleArray[1] = instanceAttribute.getMapping().mapString(instanceOfCandidateTable + "");
				// The content column is left as an empty string.
				doubleArray[2] = contentAttribute.getMapping().mapString("");
				doubleArray[3] = instanceFromTargetSchemaAttribute.getMapping().mapString(instanceOfTargetSchema + "");
				correspondencesInstanceLevelGrowingExampleTable.addDataRow(new DoubleArrayDataRow(doubleArray));
			}

		} else { // for example, fromTable is Subject-Id attribute of Query table while toTable is
					// Content attribute of Candidate table.
			Set<Integer> keys = rowMapFromToTable.keySet();
			for (Integer key : keys) {
				ArrayList<Integer> elementAtLocationZero = rowMapFromToTable.get(key);
				if (elementAtLocationZero != null && elementAtLocationZero.size() > 0) {
					instanceOfTargetSchema = key + 1;
					int candidateTableRow = elementAtLocationZero.get(0);
					instanceOfCandidateTable = candidateTableRow + 1;

					double[] doubleArray = new double[correspondencesInstanceLevelGrowingExampleTable.getAttributes().length];
					doubleArray[0] = tableNameAttribute.getMapping().mapString(tableSourceName);
					doubleArray[1] = instanceAttribute.getMapping().mapString(instanceOfCandidateTable + "");
					doubleArray[2] = contentAttribute.getMapping().mapString("");
					doubleArray[3] = instanceFromTargetSchemaAttribute.getMapping()
							.mapString(instanceOfTargetSchema + "");
					correspondencesInstanceLevelGrowingExampleTable.addDataRow(new DoubleArrayDataRow(doubleArray));
				}
			}
		}

	}

	/**
	 * Appends one row. The third value is the suffixed extension name for keyword rows and the
	 * subject id parameter for subject rows, which is what
	 * removeRedundantEntriesFromCorrespondenceTables tells apart.
	 */
	private void updateSchemaCorrespondencesTable(String table, String attribute,
			String targetSchemaExtAttNameSuffixedOrSubjectId) {
		Attribute tableNameAttribute = null;
		Attribute attributeNameAttribute = null;
		Attribute targetSchemaNameAttribute = null;

		try {
			tableNameAttribute = correspondencesSchemaLevelGrowingExampleTable.findAttribute("table");
			attributeNameAttribute = correspondencesSchemaLevelGrowingExampleTable.findAttribute("attribute");
			targetSchemaNameAttribute = correspondencesSchemaLevelGrowingExampleTable.findAttribute("targetSchema");
		} catch (OperatorException e) {
			e.printStackTrace();
		}

		double[] doubleArray = new double[correspondencesSchemaLevelGrowingExampleTable.getAttributes().length];
		doubleArray[0] = tableNameAttribute.getMapping().mapString(table);
		doubleArray[1] = attributeNameAttribute.getMapping().mapString(attribute);
		doubleArray[2] = targetSchemaNameAttribute.getMapping().mapString(targetSchemaExtAttNameSuffixedOrSubjectId);
		correspondencesSchemaLevelGrowingExampleTable.addDataRow(new DoubleArrayDataRow(doubleArray));

	}

	/**
	 * Wraps each accepted table with its special roles, detected subject attribute, metadata and
	 * display source. It then adds the empty extension attribute to the query table, guesses its
	 * value types, and attaches the query table and both correspondence sets to the new
	 * collection.
	 */
	private DataSearchOperatorCollection createDataSearchOutputCollection(
			SetOfCollectionAndList setOfFilteredCollectionAndList) {
		DataSearchOperatorCollection dataSearchCollection = new DataSearchOperatorCollection();
		IOObjectCollection<ExampleSet> ioCollection = setOfFilteredCollectionAndList.getCollection();
		List<String> listOfMatchedSubjectIds = setOfFilteredCollectionAndList.getNameOfMatchedSubjectIdAttribute();
		List<PropertiesOfMatchedTable> listOfPropertiesOfMatchedTable = 
				setOfFilteredCollectionAndList.getPropertiesOfMatchedTables();
		List<ExampleSet> collection = ioCollection.getObjects();

		int index = 0;
		for (ExampleSet exampleSet : collection) {

			// copy example table
			DataSearchExampleSet dataSearchExampleSet = new DataSearchExampleSet(exampleSet.getExampleTable());

			// copy special attributes
			Iterator<AttributeRole> specialAttributeRoles = exampleSet.getAttributes().specialAttributes();
			while (specialAttributeRoles.hasNext()) {
				AttributeRole attributeRole = specialAttributeRoles.next();
				Attribute attribute = attributeRole.getAttribute();
				dataSearchExampleSet.getAttributes().setSpecialAttribute(attribute, attributeRole.getSpecialName());
			}

			// tag the subject id attribute of the table in collection as special
			String subjectIdOfTable = listOfMatchedSubjectIds.get(index);
			Attribute subjectIdAttributeOfTable = null;
			if (exampleSet.getAttributes() != null && exampleSet.getAttributes().get(subjectIdOfTable) != null) {
				subjectIdAttributeOfTable = exampleSet.getAttributes().get(subjectIdOfTable);
			}

			if (subjectIdAttributeOfTable != null) {
				dataSearchExampleSet.getAttributes().setSpecialAttribute(subjectIdAttributeOfTable,
						"Detected_Subject_Id");
			}

			// set MetaDataTable
			MetaDataTable metaData = new MetaDataTable();
			// The properties list is null when schema matching was applied, which leaves these
			// metadata values unset.
			if (listOfPropertiesOfMatchedTable != null && listOfPropertiesOfMatchedTable.size() > 0) {
				PropertiesOfMatchedTable propertiesOfMatchedTable = listOfPropertiesOfMatchedTable.get(index);
				metaData.setCoverage(propertiesOfMatchedTable.getCoverage());
				metaData.setRatio(propertiesOfMatchedTable.getRatio());
				metaData.setEmptyValues(propertiesOfMatchedTable.getEmptyValues());
			}
			// The full source is kept as the title, the user data and the statistics key; only the
			// displayed source is shortened.
			String tableName = exampleSet.getSource();
			metaData.setTitle(tableName);
			dataSearchExampleSet.setMetaData(metaData);

			// set meta data
			dataSearchExampleSet.setUserData("table-name", tableName);

			// set source name which appears in tree
			int maxLengthOfNameToShow = tableName.length() > MAX_LENGTH_OF_TABLE_NAME_IN_TREE ? MAX_LENGTH_OF_TABLE_NAME_IN_TREE
					: tableName.length();
			dataSearchExampleSet.setSource(tableName.substring(0, maxLengthOfNameToShow));

			// set correspondence flags
			dataSearchExampleSet.setSchemaCorrespondending(true);
			dataSearchExampleSet.setInstanceCorrespondending(true);
			dataSearchExampleSet.setBothCorrespondending(true);

			// copy annotations
			dataSearchExampleSet.getAnnotations().addAll(exampleSet.getAnnotations());

			// add to collection
			dataSearchCollection.add(dataSearchExampleSet);
			// Statistics are keyed by the full table name.
			dataSearchCollection.addTableStatistics(tableName, metaData.getCoverage(), metaData.getRatio(),
					metaData.getTrust(), metaData.getEmptyValues(), metaData.getTableScore());
			index++;
		}

		// Extension attribute must be added to the query table.
		// Add a new attribute to the example set.
		Attributes attributes = queryTable.getAttributes();
		Attribute newAttributeForQueryTable = AttributeFactory
				.createAttribute(extendedAttributeNameSuffixed, Ontology.NOMINAL);
		// Adding the attribute to the underlying example table gives it a column, and the special
		// role then marks it as the extension attribute.
		queryTable.getExampleTable().addAttribute(newAttributeForQueryTable);
		attributes.setSpecialAttribute(newAttributeForQueryTable, "Extension_Attribute");
		for (Example example : queryTable) {
			example.setValue(newAttributeForQueryTable, null);
		}
		List<String> extensionAttributes = new LinkedList<String>();
		extensionAttributes.add(extendedAttributeNameSuffixed);
		// The one-element name list is stored as user data under extension-attributes.
		queryTable.setUserData("extension-attributes", extensionAttributes);
		// Runs after the new column exists. The field now refers to the type-guessed set, or to
		// the same set if guessing failed.
		queryTable = guessTypes(queryTable);

		dataSearchCollection.setTargetSchema(queryTable);

		dataSearchCollection.setCorrespondencesSchemaLevel(correspondencesSchemaLevel);
		dataSearchCollection.setCorrespondencesInstanceLevel(correspondencesInstanceLevel);

		ExampleSet relevanceStrengthExampleSet = dataSearchCollection.createOrUpdateRelevanceStrength();
		dataSearchCollection.setRelevanceStrengthExampleSet(relevanceStrengthExampleSet);
		// The same suffixed name is recorded in the collection's list of extended attributes.
		dataSearchCollection.getListOfExtendedAttributes().add(extendedAttributeNameSuffixed);
		dataSearchCollection.setSource("Data Search Collection");
		dataSearchCollection.setProcess(getProcess());
		dataSearchCollection.calculateCollectionStatistics();

		return dataSearchCollection;
	}

	/**
	 * Picks the name most similar to the given keyword, using the chosen conflict resolution method.
	 * 
	 * @param extendedAttributeParameterOriginal
	 * @param listOfMatchedAttributeNames
	 * @return resolvedAttributeName
	 */
	private String resolveConflictAmongMatchedAttributes(String extendedAttributeParameterOriginal,
			List<String> listOfMatchedAttributeNames) {
		String resolvedAttributeName = null;
		if (listOfMatchedAttributeNames != null && listOfMatchedAttributeNames.size() > 1) {
			double bestSimilarityValue = 0.0;
			String bestMatchedAttributeName = null;
			for (String attributeName : listOfMatchedAttributeNames) {
				double similarity = 0.0;
				try {
					if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JACCARD) {
						similarity = getJaccardSimilarityOfTwoStrings(extendedAttributeParameterOriginal,
								attributeName);
					} else if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_LEVENSHTEIN) {

						similarity = getLevenshteinSimilarityOfTwoStrings(extendedAttributeParameterOriginal,
								attributeName);
					} else if (getParameterAsInt(PARAMETER_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JAROWINKLER) {
						similarity = getJaroWinklerSimilarityOfTwoStrings(extendedAttributeParameterOriginal,
								attributeName);
					}
				} catch (UndefinedParameterError e) {
					e.printStackTrace();
				}
				if (similarity > bestSimilarityValue) {
					bestSimilarityValue = similarity;
					bestMatchedAttributeName = attributeName;
				}
			}
			resolvedAttributeName = bestMatchedAttributeName;
		} else {
			resolvedAttributeName = listOfMatchedAttributeNames.get(0);
		}
		return resolvedAttributeName;
	}

	/**
	 * Registers the parameters; most thresholds carry a condition so they appear only when their
	 * matching method is selected.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeString parameterTypeString = new ParameterTypeString(PARAMETER_EXTENDED_ATTRIBUTE,
				"Specify the name of extended attribute to search in corpus and for creating correspondences", false, false);
		types.add(parameterTypeString);

		/*
		 * Returns a !Nullable! parameter type for selecting an input attribute of the given example set. If the given
		 * example set port is connected, the metadata of the example set connected to the port can be accessed and
		 * attributes are available in the selection list.
		 */
		ParameterTypeAttribute parameterTypeAttribute = new ParameterTypeAttribute(PARAMETER_SUBJECT_ID,
				"Select the subject identifier attribute of the query table. This attribute will be assigned the role of id internally. The tables in the provided collection would also be evaluated to automatically detect a subject id that most closely matches with this subject id. The values of subject id may be empty but non-empty values must be unique.",
				queryTableInputPort, false);
		types.add(parameterTypeAttribute);

		// The default is index 2, Contains Any.
		ParameterTypeCategory methodTypeParameter = new ParameterTypeCategory(PARAMETER_ATTRIBUTE_MATCHING_METHOD,
				"Select the method to be used for automatically detecting an attribute that matches extended attribute name and another attribute that matches the subject identifier attribute. This method performs a substring match on attribute names. This examination is performed on each table in the corpus.",
				SUBJECT_ID_MATCHING_METHODS, METHOD_TYPE_CONTAINS_ANY, false);
		types.add(methodTypeParameter);


		ParameterTypeDouble similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_FUZZY_SCORE_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_FUZZY_SCORE));
		types.add(similarityThresholdParameterType);

		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_LEVENSHTEIN_DISTANCE));
		types.add(similarityThresholdParameterType);

		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_COSINE_SIMILARITY_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_COSINE_DISTANCE));
		types.add(similarityThresholdParameterType);
		
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_NGRAM_DISTANCE));
		types.add(similarityThresholdParameterType);
		
		// Accepts any int; the value becomes n for NGram.
		ParameterTypeInt nGramValueParameter = new ParameterTypeInt(SUBJECT_ID_NGRAM_N_VALUE,
				"The value of n for N-Gram based distance similarity.", Integer.MIN_VALUE, Integer.MAX_VALUE, 2);
		nGramValueParameter.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_NGRAM_DISTANCE));
		types.add(nGramValueParameter);

		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_JARO_WINKLER_DISTANCE));
		types.add(similarityThresholdParameterType);
		
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_JACCARD_SIMILARITY));
		types.add(similarityThresholdParameterType);
		
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM, 
				"Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE));
		types.add(similarityThresholdParameterType);
		
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM, 
				"This threshold applies to English language only data. It represents Levenshtein similarity of two strings whose phonetic encoding is the same. Similarity score should be above this threshold.", 0.0, 1.0,0.50);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ATTRIBUTE_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE));
		types.add(similarityThresholdParameterType);
		
		
		// The default of 0.99 means at least 99 of 100 rows must hold distinct filled values.
		ParameterTypeDouble uniquenessParameter = new ParameterTypeDouble(PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS,
				"Specify how unique an attribute must be in order to be considered as subject identifier by the detection method. Uniquness is checked after the substring match on attribute name succeeds.",
				0.0, 1.0, 0.99);
		types.add(uniquenessParameter);
		
		// The three table thresholds default to 0.5 and are compared with >=.
		ParameterTypeDouble densityParameter = new ParameterTypeDouble(PARAMETER_TABLE_DENSITY, 
				"Minimum density of a table's subject identifier attribute, in order to consider the table as a candidate for further processing.",
				0.0, 1.0,0.5, false);
		types.add(densityParameter);
		
		ParameterTypeDouble ratioParameter = new ParameterTypeDouble(PARAMETER_TABLE_RATIO, 
				"Ratio of matched and total instances (Examples) in the candidate table.",
				0.0, 1.0,0.5, false);
		types.add(ratioParameter);
		
		ParameterTypeDouble coverageParameter = new ParameterTypeDouble(PARAMETER_TABLE_COVERAGE, 
				"Coverage is the ratio of matched and total instances (Examples) in the query table.",
				0.0, 1.0,0.5, false);
		types.add(coverageParameter);
		
		ParameterTypeBoolean applySchemaMatchingParameter = new ParameterTypeBoolean(PARAMETER_APPLY_SCHEMA_MATCHINGS,
				"If this parameter is set to true, the schema of tables in the provided collection is matched with that of query table.",
				false, false);
		types.add(applySchemaMatchingParameter);

		// The default is index 1, Contains; the parameter is shown only while schema matching is
		// enabled.
		ParameterTypeCategory schemaMatchingParameter = new ParameterTypeCategory(PARAMETER_SCHEMA_MATCHING_METHOD,
				"Select the method for substring (symmetric) matching between the column names of query table and candidate tables. The mean of each pair-wise comparison is computed using the selected method to determine contextually-relevant tables.",
				SCHEMA_MATCHING_METHODS, METHOD_TYPE_CONTAINS, false);
		schemaMatchingParameter.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_APPLY_SCHEMA_MATCHINGS, false, true));
		types.add(schemaMatchingParameter);

		ParameterTypeDouble schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_EQUALS_ABOVE,
				"Similarity score should be above this threshold.", 0.0, 1.0,0.5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, METHOD_TYPE_EQUALS));
		types.add(schemaMatchThresholdParameter);

		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_CONTAINS_ABOVE,
				"Similarity score should be above this threshold.", 0.0, 1.0,0.5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, METHOD_TYPE_CONTAINS));
		types.add(schemaMatchThresholdParameter);

		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_CONTAINS_ANY_ABOVE,
				"Similarity score should be above this threshold.", 0.0, 1.0,0.5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, METHOD_TYPE_CONTAINS_ANY));
		types.add(schemaMatchThresholdParameter);

		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE,
				"Similarity score should be above this threshold.", 0.0, 1.0,0.5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false,
				SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY));
		types.add(schemaMatchThresholdParameter);

		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE,
				"The mean of cosine similarity between attribute names of query table and candidate table. Specify the mean to be above this threshold.",
				0.0, 1.0,0.5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false,
				SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(schemaMatchThresholdParameter);

		// Index 0 is CBOW.
		ParameterTypeCategory modelTypeParameter = new ParameterTypeCategory(SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE,
				"Select the type of neural network to train.", SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPES, 0, false);
		modelTypeParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(modelTypeParameter);

		// The Word2Vec settings appear only when Word2Vec is the schema method.
		ParameterTypeInt type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY,
				"Specify the minimum frequency for a valid token to be considered part of the vocabulary.", 1,
				Integer.MAX_VALUE, 1, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_LAYERSIZE,
				"Size of the word vector generated by the model.", 1, Integer.MAX_VALUE, 100, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_WINDOWSIZE,
				"Text is split into windows during model generation. Specify the size of the window to consider.", 1, Integer.MAX_VALUE, 7, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);
		
		type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES,
				"Number of negative samples to use.", 0, Integer.MAX_VALUE, 0, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_ITERATIONS,
				"Set the number of iteration for training.", 1, Integer.MAX_VALUE, 5, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);
		

		// Double.MIN_VALUE is the smallest positive double, so 0 is outside the allowed range here
		// and for the learning rate.
		ParameterTypeDouble doubleType = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE,
				"Set threshold for occurrence of words. Words that appear with higher frequency in the training data, e.g. stopwords, will be randomly removed.",
				Double.MIN_VALUE, Double.MAX_VALUE, 0.0001);
		doubleType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(doubleType);

		doubleType = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE,
				"Set the starting learning rate.", 
				Double.MIN_VALUE, Double.MAX_VALUE, 0.05);
		doubleType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD,
				SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(doubleType);

		// The default is Jaccard; the index is compared with the RESOLUTION_METHOD constants.
		ParameterTypeCategory conflictResolutionParameter = new ParameterTypeCategory(PARAMETER_CONFLICT_RESOLUTION_METHOD,
				"Select the method to be used for conflict resolution which may be needed in two cases. First, when discovering the best among possibly multiple attributes that matched the extended attribute keyword. Second, when discovering the best instance match between the subject id attribute of query table and that of the candidate table. This method is used to decide on the instance (example) value for new attributes being added to the query table from a candidate table that qualifies all given criteria. Conflicts i.e. multiple values may be discovered because in a candidate table, more than one subject id instance may match against one subject id instance of the query table or vice versa.",
				CONFLICT_RESOLUTION_METHODS, RESOLUTION_METHOD_JACCARD, false);
		types.add(conflictResolutionParameter);

		// Passed to GuessValueTypes as decimal_point_character when the query table is typed.
		ParameterTypeString decimalPointCharacterParameter = new ParameterTypeString(PARAMETER_DECIMAL_POINT_DELIMITER,
				"Character that is used as decimal point in real values. Automated data type guessing has the ability to type extended (fused) table's values as integer or real even if these were represented as nominals in candidate (originating) table.",
				".", false);
		types.add(decimalPointCharacterParameter);

		// The default of false keeps the query-to-candidate direction.
		ParameterTypeBoolean precisionBoostingParameter = new ParameterTypeBoolean(PARAMETER_BALANCE_COVERAGE_AND_PRECISION,
				"Select to boost precision of matched extended attribute value by resolving conflicts of candidate value that matched potentially with multiple query table values. This option also ensures that in case of multiple best matches, the best match is selected. This can reduce coverage in some cases.",
				false, false);
		types.add(precisionBoostingParameter);

		
		// Read at the start of doWork and again in the stop listener.
		ParameterTypeBoolean manualRefinementParameter = new ParameterTypeBoolean(PARAMETER_CONTROL,
				"Select to apply manual refinements on the output of the operator during process execution",
				false);
		types.add(manualRefinementParameter);

		return types;
	}

	/**
	 * Container class.
	 */
	protected class SetOfCollectionAndList {

		private IOObjectCollection<ExampleSet> collection = null;
		private List<String> nameOfMatchedSubjectIdOfTable = null;
		private List<PropertiesOfMatchedTable> propertiesOfMatchedTables = null;
		private ExampleSet fusedTable = null;
		private Map<String, Integer> attributeNameToCollectionIndex = null;

		public SetOfCollectionAndList() {
			super();
		}

		public SetOfCollectionAndList(IOObjectCollection<ExampleSet> collection,
				List<String> nameOfMatchedSubjectIdAttribute, ExampleSet fusedTable,
				Map<String, Integer> attributeNameToCollectionIndex, 
				List<PropertiesOfMatchedTable> propertiesOfMatchedTables) {
			super();
			this.collection = collection;
			this.nameOfMatchedSubjectIdOfTable = nameOfMatchedSubjectIdAttribute;
			this.fusedTable = fusedTable;
			this.attributeNameToCollectionIndex = attributeNameToCollectionIndex;
			this.propertiesOfMatchedTables = propertiesOfMatchedTables;
		}

		public IOObjectCollection<ExampleSet> getCollection() {
			return collection;
		}

		public void setCollection(IOObjectCollection<ExampleSet> collection) {
			this.collection = collection;
		}

		public List<String> getNameOfMatchedSubjectIdAttribute() {
			return nameOfMatchedSubjectIdOfTable;
		}

		public void setNameOfMatchedSubjectIdAttribute(List<String> nameOfMatchedSubjectIdAttribute) {
			this.nameOfMatchedSubjectIdOfTable = nameOfMatchedSubjectIdAttribute;
		}

		public ExampleSet getFusedTable() {
			return fusedTable;
		}

		public void setFusedTable(ExampleSet fusedTable) {
			this.fusedTable = fusedTable;
		}

		public Map<String, Integer> getAttributeNameToCollectionIndex() {
			return attributeNameToCollectionIndex;
		}

		public void setAttributeNameToCollectionIndex(Map<String, Integer> attributeNameToCollectionIndex) {
			this.attributeNameToCollectionIndex = attributeNameToCollectionIndex;
		}

		public List<PropertiesOfMatchedTable> getPropertiesOfMatchedTables() {
			return propertiesOfMatchedTables;
		}

		public void setPropertiesOfMatchedTables(
				List<PropertiesOfMatchedTable> propertiesOfMatchedTables) {
			this.propertiesOfMatchedTables = propertiesOfMatchedTables;
		}

	}

	/**
	 * Container class.
	 */
	protected class CoverageAndRatio {
		private double coverage;
		private double ratio;

		public double getCoverage() {
			return coverage;
		}

		public void setCoverage(double coverage) {
			this.coverage = coverage;
		}

		public double getRatio() {
			return ratio;
		}

		public void setRatio(double ratio) {
			this.ratio = ratio;
		}
	}

	/**
	 * Container class.
	 */
	protected class PropertiesOfMatchedTable {
		private double coverage;
		private double ratio;
		private double density;
		private int emptyValues;
		private int nonEmptyValues;
		
		public PropertiesOfMatchedTable() {
			super();
		}
		
		public PropertiesOfMatchedTable(double coverage, double ratio, double density, int emptyValues,
				int nonEmptyValues) {
			super();
			this.coverage = coverage;
			this.ratio = ratio;
			this.density = density;
			this.emptyValues = emptyValues;
			this.nonEmptyValues = nonEmptyValues;
		}

		public double getCoverage() {
			return coverage;
		}

		public void setCoverage(double coverage) {
			this.coverage = coverage;
		}

		public double getRatio() {
			return ratio;
		}

		public void setRatio(double ratio) {
			this.ratio = ratio;
		}

		public double getDensity() {
			return density;
		}

		public void setDensity(double density) {
			this.density = density;
		}

		/**
		 * The stored int count is returned widened to double.
		 */
		public double getEmptyValues() {
			return emptyValues;
		}

		public void setEmptyValues(int emptyValues) {
			this.emptyValues = emptyValues;
		}

		/**
		 * The stored int count is returned widened to double.
		 */
		public double getNonEmptyValues() {
			return nonEmptyValues;
		}

		public void setNonEmptyValues(int nonEmptyValues) {
			this.nonEmptyValues = nonEmptyValues;
		}
	}

	/**
	 * Can be used for deliver() method at process runtime.
	 */
	public void deliverProcessedExampleSetCollection(DataSearchOperatorCollection tableCollection) {
		exampleSetCollection.deliver(tableCollection);
	}

	/**
	 * Can be used for deliver() method at process runtime.
	 */
	public void deliverProcessedSchemaCorrespondences(ExampleSet updatedSchemaCorrrespondencesExampleSet) {
		exampleSetSchemaCorrespondences.deliver(updatedSchemaCorrrespondencesExampleSet);
	}

	/**
	 * Can be used for deliver() method at process runtime.
	 */
	public void deliverProcessedInstanceCorrespondences(ExampleSet updatedInstanceCorrrespondencesExampleSet) {
		exampleSetInstancesCorrespondences.deliver(updatedInstanceCorrrespondencesExampleSet);
	}

	/**
	 * Runs GuessValueTypes with the decimal point parameter; on an OperatorException, the input
	 * set is returned unchanged.
	 */
	private ExampleSet guessTypes(ExampleSet fusedExampleSet) {
		ExampleSet typedFusedExampleSet = fusedExampleSet;
		GuessValueTypes valueGuesser = new GuessValueTypes(getOperatorDescription());
		try {
			valueGuesser.setParameter("decimal_point_character",
					getParameterAsString(CreateCorrespondencesOperator.PARAMETER_DECIMAL_POINT_DELIMITER));
			typedFusedExampleSet = valueGuesser.apply(fusedExampleSet);
		} catch (OperatorException e) {
			e.printStackTrace();
		}
		return typedFusedExampleSet;
	}

}
