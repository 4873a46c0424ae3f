/*
 * Enriches a query table with columns copied from a collection of other tables, joining rows whose
 * subject-id values match under a user-chosen string method, and delivers both the enriched table
 * and the tables that contributed to it. doWork runs three stages in a fixed order. validate()
 * loads the inputs and the subject-id name into fields; the filtering stage keeps tables whose
 * detected subject-id column passes uniqueness, density, coverage and ratio thresholds and,
 * optionally, a schema match on attribute names; fuse() then copies every column of each kept
 * table into a materialized clone of the query table. After fusion, marker cells become missing
 * values, sparse added columns are dropped and value types are guessed, and either a correlation
 * filter or a plain reduction narrows the collection to tables that still contribute a column.
 * Stages hand results on in SetOfCollectionAndList, whose table list and subject-id name list must
 * stay index-aligned.
 */
package com.solrevex.extension.datasearch.operator;

import com.google.common.collect.Lists;
import com.medallia.word2vec.Searcher;
import com.medallia.word2vec.Word2VecModel;
import com.medallia.word2vec.Word2VecTrainerBuilder;
import com.medallia.word2vec.neuralnetwork.NeuralNetworkType;
import com.medallia.word2vec.util.Format;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.substrings.AutomatonMatcher;
import com.solrevex.extension.datasearch.substrings.BoyerMooreWiki;
import com.solrevex.extension.datasearch.substrings.KMP;
import com.solrevex.extension.datasearch.substrings.NGram;
import com.solrevex.extension.datasearch.substrings.RabinKarp;
import com.solrevex.extension.datasearch.substrings.ZMatcher;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.features.weighting.CorrelationWeighting;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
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
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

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

public class EnrichTableByDataFusionOperator extends Operator {

	/**
	 * Each key below both declares its parameter in getParameterTypes and reads the value back
	 * through getParameter*, so the string is the single shared name of that parameter.
	 */
	public static final String PARAMETER_SUBJECT_ID = "subject id";
	public static final String PARAMETER_TABLE_DENSITY = "minimum density";
	public static final String PARAMETER_TABLE_RATIO = "minimum ratio";
	public static final String PARAMETER_TABLE_COVERAGE = "minimum coverage";
	public static final String PARAMETER_APPLY_CORRELATION_FILTER = "apply correlation";
	public static final String PARAMETER_CORRELATION_ATTRIBUTE = "correlation attribute";
	public static final String PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT = "minimum correlation weight";
	public static final String PARAMETER_DECIMAL_POINT_DELIMITER = "decimal point character for type guess";
	
	/**
	 * Annotation keys read from candidate tables; their values only feed log text in
	 * isPrimaryIdentifier and the per-column source annotation that fuse writes into the enriched
	 * table.
	 */
	public static final String ANNOTATION_TABLE = "Table or Page Title";
	public static final String ANNOTATION_DOCUMENT = "Document Title";
	
	public static final String PARAMETER_SUBJECT_ID_MATCHING_METHOD = "subject identifier matching method";

	public static final String PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS = "minimum uniqueness";

	public static final String PARAMETER_SHOW_MATCHED_SUBJECT_IDS = "show detected subject identifier(s)";

	public static final String PARAMETER_APPLY_SCHEMA_MATCHINGS = "compute schema matchings";
	public static final String PARAMETER_SCHEMA_MATCHING_METHOD = "schema matching method";
	
	public static final String PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD = "instance matching conflict resolution";
	
	/**
	 * Labels of the conflict resolution category. The category parameter yields the chosen
	 * position, which the two getBestMatched* methods compare with the RESOLUTION_METHOD_*
	 * constants, so this order and those constants must stay aligned.
	 */
	public static final String[] CONFLICT_RESOLUTION_METHODS = new String[] {
			"Maximum Jaccard Similarity",				// 0
			"Maximum Levenshtein Similarity",			// 1
			"Maximum JaroWinkler Similarity"			// 2
	};

	/**
	 * Values of Conflict Resolution Methods against which to perform checks.
	 * String constants are 0th indexed as ordered above so that integer values
	 * can be used instead of string constants.
	 */
	public static final int RESOLUTION_METHOD_JACCARD = 0;
	public static final int RESOLUTION_METHOD_LEVENSHTEIN = 1;
	public static final int RESOLUTION_METHOD_JAROWINKLER = 2;
	
	/**
	 * Position in this array must equal the matching METHOD_TYPE_* constant, because
	 * subjectIdMatchConfirmed switches on the int the category parameter returns. The same method
	 * is used first to find a subject-id column by name and then to pair subject-id values row by
	 * row.
	 */
	public static final String[] SUBJECT_ID_MATCHING_METHODS = new String[] {
			"Equals", 																// 0
			"Contains", 															// 1
			"Contains Any",															// 2
			"Regex Pattern",														// 3
			"Fuzzy Score",															// 4
			"Levenshtein Distance", 												// 5
			"N-Gram Distance",														// 6
			"Cosine Distance", 														// 7
			"Jaro Winkler Similarity",												// 8
			"Jaccard Similarity", 													// 9
			"Longest Common Subsequence", 											// 10
			"English Phonetic Encoding with Levenshtein",							// 11
			"Knuth-Morris-Pratt Algorithm", 										// 12
			"Finite Automaton Match", 												// 13
			"Rabin-Karp Algorithm", 												// 14
			"Z Algorithm (Linear Time Pattern Search)",								// 15
			"Boyer-Moore Algorithm"													// 16
	};

	/**
	 * Only positions 3 and 4 have named constants; schemaMatchAcceptable uses the literals 0, 1
	 * and 2 for Equals, Contains and Contains Any, so reordering this array silently changes which
	 * scoring code runs.
	 */
	public static final String[] SCHEMA_MATCHING_METHODS = new String[] {
			"Equals",																// 0
			"Contains",																// 1
			"Contains Any",															// 2
			"Jaccard Similarity", 													// 3
			"Word2Vec"																// 4
	};

	/**
	 * Values of Subject Id Matching Methods against which to perform checks.
	 * String constants are 0th indexed as ordered above so that integer values
	 * can be used instead of string constants.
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
	 * Minimum scores for the similarity-based subject-id methods. subjectIdMatchConfirmed compares
	 * each score with its threshold using >= and reads the threshold on every call.
	 */
	public static final String SUBJECT_ID_FUZZY_SCORE_MINIMUM = "minimum fuzzy score";
	public static final String SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM = "minimum levenshtein similarity";
	public static final String SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM = "minimum n-gram similarity";
	/**
	 * Read by getNGramSimilarityOfTwoStrings for every comparison; if it cannot be read the n-gram
	 * size stays 2.
	 */
	public static final String SUBJECT_ID_NGRAM_N_VALUE = "n value for n-gram";
	public static final String SUBJECT_ID_COSINE_SIMILARITY_MINIMUM = "minimum cosine similarity";
	public static final String SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM = "minimum jaro winkler similarity";
	public static final String SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM = "minimum jaccard similarity";
	public static final String SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM = "minimum subsequence similarity";
	public static final String SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM = "minimum phonetic levenshtein similarity";

	/**
	 * Minimum mean pair scores for the schema methods; for Equals, Contains and Contains Any the
	 * score is the fraction of name pairs that match.
	 */
	public static final String SCHEMA_MATCH_EQUALS_ABOVE = "minimum equals score";
	public static final String SCHEMA_MATCH_CONTAINS_ABOVE = "minimum contains score";
	public static final String SCHEMA_MATCH_CONTAINS_ANY_ABOVE = "minimum contains any score";
	public static final String SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE = "minimum jaccard similarity score";

	public static final String SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE = "type of neural network";
	/**
	 * Position 0 selects CBOW in trainWord2VecModel; any other value selects Skip-Gram.
	 */
	public static final String[] SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPES = {"CBOW", "Skip-Gram"};
	public static final int SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW = 0;
	public static final int SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_SKIPGRAM = 1;
	public static final String SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE = "minimum table cosine similarity";
	public static final String SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY = "minimal vocabulary frequency";
	public static final String SCHEMA_MATCH_WORD2VEC_LAYERSIZE = "size of the generated vector";
	public static final String SCHEMA_MATCH_WORD2VEC_WINDOWSIZE = "size of window";
	public static final String SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES = "number of negative samples";
	public static final String SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE = "down sampling rate for high occurrence words";
	public static final String SCHEMA_MATCH_WORD2VEC_ITERATIONS = "number of iterations";
	public static final String SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE = "initial learning rate";

	/**
	 * Thread count handed to Word2Vec training; validate() refreshes it from the concurrency
	 * context on each run, and it is 1 until then.
	 */
	private int processors = 1;
	
	/**
	 * Named positions of SCHEMA_MATCHING_METHODS; they must equal the indexes of Jaccard
	 * Similarity and Word2Vec in that array.
	 */
	public static final int SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY = 3;
	public static final int SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY = 4;
	
		
	/**
	 * When set, fuse remembers the partner row found for each subject-id value while processing a
	 * table's first column, and every later column of that table reuses it instead of rescanning.
	 */
	public static final String PARAMETER_USE_CACHE_FOR_FUSION = "use cache for data fusion";
	/**
	 * Threshold read by isAttributeDenseEnough when removeAttributesWithLowContributedDensity
	 * checks each added regular column.
	 */
	public static final String PARAMETER_CANDIDATE_TABLE_ATTRIBUTE_DENSITY = "minimum density of new attribute";
	
	/**
	 * Field initialisers run before the constructor body, so these ports already exist when the
	 * constructor registers metadata rules for them.
	 */
	private InputPort queryTableInputPort = getInputPorts().createPort("example set", ExampleSet.class);
	private InputPort collectionInputPort = getInputPorts().createPort("collection of example sets", IOObjectCollection.class);

	/**
	 * The enriched table is declared as a newly generated example set, and the filtered collection
	 * as a subset of the incoming collection's metadata.
	 */
	private OutputPort fusedTableOutputPort = getOutputPorts().createPort("enriched example set");
	private OutputPort filteredCollectionOutputPort = getOutputPorts().createPort("filtered collection of example set");
	
	/**
	 * Filled by validate() at the start of each doWork and read by filtering and fusion; they keep
	 * the last run's inputs until the next run overwrites them.
	 */
	private IOObjectCollection<ExampleSet> inputCollection = null;
	private ExampleSet queryTable = null;
	private String subjectIdAttributeNameOfQueryTable = null;
	/**
	 * A random UUID between question marks, fixed for the lifetime of the class, so it is unlikely
	 * to equal any real cell text. Each new fused column maps it first, and
	 * discardEmptyNominalMarkerValues turns cells showing it into missing values.
	 */
	private static final String EMPTY_NOMINAL_MARKER = ("?" + UUID.randomUUID() + "?");
	/**
	 * Prefix of the roles given to detected candidate subject-id columns; fuse appends the table
	 * index, e.g. Detected_Subject_Id-2, and removeMatchedSubjectIdsPerUserSelection finds them
	 * again by this prefix.
	 */
	public static final String SPECIAL_ATTRIBUTE_ROLE_NAME_SUBJECT_ID = "Detected_Subject_Id";
	/**
	 * Selects the balanced pairing in both filtering and fusion, where the scan may run over
	 * candidate rows instead of query rows.
	 */
	public static final String PARAMETER_BALANCE_COVERAGE_AND_PRECISION = "balance coverage and precision";

	/**
	 * Logging instance
	 */
	private static final Logger LOGGER = LogService.getRoot();

	public EnrichTableByDataFusionOperator(OperatorDescription description) {
		super(description);

		// Only metadata is declared here: the enriched port gets a new example set and the
		// collection passes through as a subset, so later operators can be configured before
		// execution.
		getTransformer().addGenerationRule(fusedTableOutputPort, ExampleSet.class);
		getTransformer().addRule(new ExampleSetPassThroughRule(collectionInputPort, filteredCollectionOutputPort, SetRelation.SUBSET));
	
	}

	@Override
	public void doWork() throws OperatorException {

		// Must run first, because it loads the two inputs and the subject-id name into the fields
		// that filtering and fusion read.
		validate();

		//First filter based on subject id attribute, then on schema matchings, and
		// finally creates a fused extended table.
		SetOfCollectionAndList setOfFilteredCollectionAndList = filterCollectionByUserCriteria();
		// fuse runs even when filtering found nothing; the loop then adds no column and the
		// processed clone of the query table is still delivered.
		setOfFilteredCollectionAndList = fuse(setOfFilteredCollectionAndList);

		// Both outputs come from the object fuse returns: the collection reduced to contributing
		// tables and the enriched table.
		filteredCollectionOutputPort.deliver(setOfFilteredCollectionAndList.getCollection());
		fusedTableOutputPort.deliver(setOfFilteredCollectionAndList.getFusedTable());
		
	}


	/**
	 * Validates the input before every execution.
	 * @throws UserError
	 */
	private void validate() throws UserError {

		// Read per run so Word2Vec training uses the parallelism configured at execution time.
		processors = Resources.getConcurrencyContext(this).getParallelism();
		LOGGER.log(Level.INFO, "Total Processors = " + processors);
		try {
			// A missing or empty collection makes filterCollectionByUserCriteria() return an empty set.
			inputCollection = collectionInputPort.getDataOrNull(IOObjectCollection.class);
			queryTable = queryTableInputPort.getDataOrNull(ExampleSet.class);

			// Kept in a field because fusion and getBestMatchedExampleOfClonedQueryTable look the
			// attribute up again by name in clones of the query table.
			subjectIdAttributeNameOfQueryTable = getParameter(PARAMETER_SUBJECT_ID);
			Attribute subjectIdAttributeOfQueryTable = queryTable.getAttributes().get(subjectIdAttributeNameOfQueryTable);
			if (subjectIdAttributeOfQueryTable == null) {
				throw new AttributeNotFoundError(this, PARAMETER_SUBJECT_ID, subjectIdAttributeNameOfQueryTable);
			}
			// The role is set on the input table's own attributes; it marks the query subject-id
			// column, and removeMatchedSubjectIdsPerUserSelection keeps it because the role name
			// lacks the detected prefix.
			queryTable.getAttributes().setSpecialAttribute(subjectIdAttributeOfQueryTable, "Subject_Attribute");

		}
		catch (UndefinedParameterError e) {
			// Both parameter and attribute errors are printed and rethrown, so the run stops
			// before any filtering.
			e.printStackTrace();
			throw e;
		}
		catch (UserError e){
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * Narrows the subject-id-filtered set by comparing attribute names of each candidate with
	 * those of the query table. Accepted tables and their subject-id names are copied together
	 * into new lists, so index i still pairs table i with its name; with schema matching off the
	 * input object is returned unchanged.
	 */
	private  SetOfCollectionAndList filterCollectionBySchemaMatchings(SetOfCollectionAndList setOfCollectionAndList) {
		
		SetOfCollectionAndList filteredSetOfCollectionAndList = new SetOfCollectionAndList();
		IOObjectCollection<ExampleSet> filteredTables = new IOObjectCollection<>(); //NOTE: the subject ids of such tables are filtered alongside
		List<String> filteredNamesOfMatchedSubjectIdAttribute = new ArrayList<>();
		
		
		IOObjectCollection<ExampleSet> candidateTablesCollection = setOfCollectionAndList.getCollection();
		List<String> nameOfMatchedSubjectIdAttribute = setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute();
		
		if(getParameterAsBoolean(PARAMETER_APPLY_SCHEMA_MATCHINGS)) {
					
			
			// Falls back to Contains when the parameter cannot be read.
			int chosenMethod = 1;  //default Contains
			try {
				chosenMethod = getParameterAsInt(PARAMETER_SCHEMA_MATCHING_METHOD);
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			
			// The name lists built below come from allAttributes(), so special attributes such as
			// the query subject-id column also take part in the pair comparisons.
			List<ExampleSet> candidateTables = candidateTablesCollection.getObjects();

			//We will need to have all attributes of query table in memory for further comparison so we put them in a list.
			List<String> queryTableAttributes = getListOfAttributeNames(Lists.newArrayList(queryTable.getAttributes().allAttributes()));
			
			if(chosenMethod == SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY) {
				// One model is trained per run over the names of the query table and of every
				// candidate, before any table is scored, so all tables are compared in the same
				// vector space; if training fails the model is null and every table is rejected.
				Word2VecModel model = trainWord2VecModel(queryTableAttributes, candidateTables);
				// Walks the candidates in the same order as the incoming name list, so it must
				// advance for rejected tables too, or later tables would pick up the wrong
				// subject-id name.
				int indexForList = 0;
				//First check which datasets have correspodance in schema.
				for(ExampleSet candidateTable : candidateTables) {
					
					// Names are read in the candidate's attribute order; only the set of pairs
					// matters to the scoring.
					List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
					
					boolean overallSchemaMatchAcceptable = schemaMatchAcceptablePerWord2Vec(queryTableAttributes, candidateTableAttributes, model);
					if(overallSchemaMatchAcceptable) {
						filteredTables.add(candidateTable);
						filteredNamesOfMatchedSubjectIdAttribute.add(nameOfMatchedSubjectIdAttribute.get(indexForList));
					}
					indexForList++;
				}
					
			} else {
				int indexForList = 0;
				//Now check which datasets have correspodance in schema.
				for(ExampleSet candidateTable : candidateTables) {
					
					//So we now need to compare each attribute of the query table with that of the candidate table
					List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
					
					// Scores every query name against every candidate name with the chosen method;
					// see schemaMatchAcceptable for the averaging.
					boolean overallSchemaMatchAcceptable = schemaMatchAcceptable(queryTableAttributes, candidateTableAttributes, chosenMethod);
					if(overallSchemaMatchAcceptable) {
						filteredTables.add(candidateTable);
						filteredNamesOfMatchedSubjectIdAttribute.add(nameOfMatchedSubjectIdAttribute.get(indexForList));
					}
					indexForList++;
				}
				
			}
			//Assing values that were filtered to outputs
			filteredSetOfCollectionAndList.setCollection(filteredTables);
			// The returned set carries only collection and names; fused table and index map stay
			// unset until fuse.
			filteredSetOfCollectionAndList.setNameOfMatchedSubjectIdAttribute(filteredNamesOfMatchedSubjectIdAttribute);
			
			return filteredSetOfCollectionAndList;
			
		} else {
			//Dont filter but return as is
			return setOfCollectionAndList;
		}
	}
	
	/**
	 * Copies names in the iterator's order; callers pass allAttributes(), so special attributes
	 * are included.
	 */
	private List<String> getListOfAttributeNames(List<Attribute> attributes) {
		List<String> listOfAttributeNames = new ArrayList<>();
		for(Attribute attribute : attributes) {
			listOfAttributeNames.add(attribute.getName());
		}
		return listOfAttributeNames;
	}
	
	/**
	 * This method implements the actual fusion logic that is iterated over all qualified tables.
	 * @param setOfCollectionAndList
	 * @return
	 * @throws UserError
	 */
	private SetOfCollectionAndList fuse(SetOfCollectionAndList setOfCollectionAndList) throws UserError {
		
		// Start time for the duration logged at the end of fusion.
		long startTimeMilliseconds = System.currentTimeMillis();
		
		boolean useMaps = false;
		
		// Cloning and then materializing gives the enriched table its own in-memory example table,
		// so the addAttribute calls below extend that copy rather than the data behind the input
		// port.
		ExampleSet cloneOfQueryTable1 = queryTable.clone();
		// From here on only the materialized clone is modified; queryTable is read again only by
		// the correlation step and the subject-id helpers.
		ExampleSet cloneOfQueryTable = MaterializeDataInMemory.materializeExampleSet(cloneOfQueryTable1);
		
		//this list keeps track of attributes added without being the detected Subject-Id attributes.
		//NOTE: Since fusion can happen on qualifying tables only, it means only certain attributes will be aded to list below
		List<String> listOfAttributeAddedByFusion = new ArrayList<>();
		
		// Maps every added column name to the index of its source table in the filtered
		// collection; the reducers at the end use it to find which tables still contribute.
		Map<String, Integer> newAttributeNameToCollectionIndex = new HashMap<>();

		//This list keeps track of all attributes in fused table that is being created - for potential name clash resolution.
		List<String> listOfQueryTableAttributeNames = new ArrayList<>();
		// Seeded with every query attribute name, special ones included, so no added column can
		// reuse one of them.
		Iterator<Attribute> iteratorOfQueryTableAttributes = cloneOfQueryTable.getAttributes().allAttributes();
		while(iteratorOfQueryTableAttributes.hasNext()) {
			Attribute attribute = iteratorOfQueryTableAttributes.next();
			listOfQueryTableAttributeNames.add(attribute.getName());
		}
		
		IOObjectCollection<ExampleSet> tablesWithAcceptableThresholds = setOfCollectionAndList.getCollection();
		List<String> subjectIdsOfTablesWithAcceptableThresholds = setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute();
		
		// Shared index into the filtered collection and into the parallel subject-id name list; it
		// advances once per candidate table.
		int indexOfSubjectIdsOfTables = 0;
		Iterator<ExampleSet> collectionIterator = tablesWithAcceptableThresholds.getObjects().iterator();
		//This number will be suffixed to attribute names to resolve NAME Clashes. Basically keep increasing this number
		// if attribute name at hand is already in list and try again.
		int attributeNameSuffix = 0;

		// Looked up in the materialized clone because values are read from the clone's examples
		// during pairing.
		Attribute subjectIdAttributeOfQueryTable = cloneOfQueryTable.getAttributes().get(subjectIdAttributeNameOfQueryTable);
		// Defaults used when a parameter is undefined: Contains matching, no cache and no
		// balancing.
		int chosenMethod = METHOD_TYPE_CONTAINS;
		boolean balanceCoverageAndPrecision = false;
		
		try {
			chosenMethod = getParameterAsInt(PARAMETER_SUBJECT_ID_MATCHING_METHOD);
			
			// The cache and balancing flags are read once per run and apply to every candidate
			// table.
			useMaps = getParameterAsBoolean(PARAMETER_USE_CACHE_FOR_FUSION);
			balanceCoverageAndPrecision = getParameterAsBoolean(PARAMETER_BALANCE_COVERAGE_AND_PRECISION);

			LOGGER.log(Level.INFO, "++ Use Cache for Data Fusion = " + useMaps);
			
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}
		
		// Tables are processed in collection order, and each adds all its columns before the next
		// table starts.
		while(collectionIterator.hasNext()) {
			/*
			 * For the sake of naming, queryTable is the target of attribute addition here.
			 */
			ExampleSet candidateTable = collectionIterator.next();
			
			// These maps are used only if caching option is ON by user.
			// Solely maintained to improve fusion performance.
			Map<String, Example> subjectIdValueOfCandidateToExampleOfQueryTable = new HashMap<>();
			// Keys are trimmed but not lowercased subject-id values; they are filled while the
			// table's first column is processed and only read for its later columns.
			Map<String, Example> subjectIdValueOfQueryToExampleOfCandidateTable = new HashMap<>();

			//This would ensure that we are selecting the desired example and its corresponding attributes only from candidate table.
			int attributeIndexOfCandidateTable = 0; //used to perform operation only the first time an attribute is encountered
			// Every attribute of the candidate, special ones included, becomes a new column; the
			// detected subject-id column is given a special role instead of a regular one.
			Iterator<Attribute> attributesOfCandidateTable = candidateTable.getAttributes().allAttributes();
			// The first attribute iterated is the one that runs the full pairing scan and fills
			// the caches for the rest.
			while(attributesOfCandidateTable.hasNext()) {
				//Because new attribute would be created from exmaples of this attribute
				Attribute attributeOfCandidateTable = attributesOfCandidateTable.next();

				//get name of this attribute now
				String newAttributeName = attributeOfCandidateTable.getName();
				
				//Update this name to resolve any possible Name Clash
				String newAttributeNameSuffixed = newAttributeName;
				// Worked example: with query names name and city, table A's city becomes city_1;
				// table B's city then becomes city_2 and its name becomes name_3, because one
				// counter serves every clash across all tables and is never reset.
				while(listOfQueryTableAttributeNames.contains(newAttributeNameSuffixed)) {
					//increment suffix, then try the name suffixed with the number
					attributeNameSuffix++;  
					newAttributeNameSuffixed = (newAttributeNameSuffixed + "_" + attributeNameSuffix);
				}
					
				//add name of attribute to be added at this level
				listOfQueryTableAttributeNames.add(newAttributeNameSuffixed);
				//create new attribute with the name that has been constructed at this level
				Attribute newAttribute = AttributeFactory.createAttribute(newAttributeNameSuffixed, Ontology.NOMINAL);
				//The default empty nominal marker is assigned as the first so that a data type guesser would know its
				// a special nominal value and ignore it.
				newAttribute.getMapping().mapString(EMPTY_NOMINAL_MARKER);

				// Adds the column to the clone's example table; the role or regular call below is
				// what makes it visible through the clone's attribute view.
				cloneOfQueryTable.getExampleTable().addAttribute(newAttribute);

				//For later tracking of Source Table Id
				newAttributeNameToCollectionIndex.put(newAttributeNameSuffixed, indexOfSubjectIdsOfTables);

				/*
				 *Execute this block if iterating over subject id attribute only
				 */
				if(newAttributeName.trim().equalsIgnoreCase(subjectIdsOfTablesWithAcceptableThresholds.get(indexOfSubjectIdsOfTables).trim())){
					/*
					 *THIS is a special attribute added now and we should set its role.
					 */
					String nameOfRole = (SPECIAL_ATTRIBUTE_ROLE_NAME_SUBJECT_ID + "-" + indexOfSubjectIdsOfTables);
					// The role name carries the table index, e.g. Detected_Subject_Id-0, so each
					// table's detected column gets its own special role; the subject-id test above
					// compares trimmed names ignoring case with the name recorded during
					// filtering.
					cloneOfQueryTable.getAttributes().setSpecialAttribute(newAttribute, nameOfRole);
					
					// Logs both the recorded name and the column name so a case-insensitive or
					// space-trimmed match is visible.
					LOGGER.log(Level.INFO, "**++ Detected Subject Id = " + subjectIdsOfTablesWithAcceptableThresholds.get(indexOfSubjectIdsOfTables) + " matchedWith = " + newAttributeName);
				}
				else {

					//This is not a special attribute to be added. Density is checked after fusion of all
					// qualifying tables.
					cloneOfQueryTable.getAttributes().addRegular(newAttribute);
					//Keep track of this attribute added
					listOfAttributeAddedByFusion.add(newAttribute.getName());

				}

				// Absent annotations stay null and appear as the text null in the source note
				// below.
				String tableAnnotationValue = null;
				String documentAnnotationValue = null;
				// Only the two known keys are copied; other annotations of the candidate are
				// ignored.
				if(candidateTable.getAnnotations() != null && candidateTable.getAnnotations().size() > 0) {
					if(candidateTable.getAnnotations().getAnnotation(ANNOTATION_TABLE) != null) {
						tableAnnotationValue = candidateTable.getAnnotations().getAnnotation(ANNOTATION_TABLE);
					}
					if(candidateTable.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT) != null) {
						documentAnnotationValue = candidateTable.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT);
					}
				}

				// One table-level annotation per added column, keyed Attribute : <new column
				// name>; resetAnnotations later keeps only keys whose column still exists.
				Annotations annotations = new Annotations();
				// The key uses the suffixed name, so the note stays attached to the renamed
				// column, e.g. Attribute : city_1.
				annotations.setAnnotation("Attribute : " + newAttribute.getName(), "Source: {Table or Page Title = " + tableAnnotationValue + "} , {" + ANNOTATION_DOCUMENT + " = " + documentAnnotationValue + " }");

				// Merged into the clone's annotations; a second table with the same added name
				// cannot collide because names are unique after suffixing.
				cloneOfQueryTable.getAnnotations().addAll(annotations);
				

				// The candidate's subject-id attribute, found through the name recorded for this
				// table during filtering.
				Attribute subjectIdAttributeOfCandidateTable = candidateTable.getAttributes().get(subjectIdsOfTablesWithAcceptableThresholds.get(indexOfSubjectIdsOfTables));

				// These two variables are reused across rows and only hold the values of the pair
				// being compared at the moment.
				String subjectIdValueOfCandidateTable = null;
				String subjectIdValueOfQueryTable = null;
				
				/*
				 * The main code of fusion - both cases perform the same but careful checks are needed.
				 * One is triggered when balance is wanted and the other otherwise but both are written almost
				 * the same except for minor addition of certain for loops.
				 */
				
				if(!balanceCoverageAndPrecision) {
					
					// Default pairing: for each query row, find its partner row in the candidate
					// table and copy the current column's value into the new column.
					for(Example exampleOfClonedQueryTable : cloneOfQueryTable) {

						// The query id is read as text; missing ids are detected below by
						// isMissingSubjectIdValue.
						subjectIdValueOfQueryTable = exampleOfClonedQueryTable.getValueAsString(subjectIdAttributeOfQueryTable);
						
						// Provisional partner; set to the first matching candidate row and
						// replaced only by conflict resolution.
						Example bestMatchedExampleOfCandidateTable = null;

						// Created fresh for each query row, so it holds at most one key: this
						// row's trimmed, lowercased id, with every candidate id value that matched
						// it.
						Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<>();

							// Only the first column of the table scans; with caching off the
							// counter is never advanced, so every column repeats this scan, while
							// with caching on later columns read the cache in the else branch.
							if(attributeIndexOfCandidateTable == 0) {
								// Full candidate scan, costing query rows × candidate rows
								// comparisons per scanning column.
								for(Example exampleOfCandidateTable : candidateTable) {

									// Read as text so the same string comparison works for nominal
									// and numeric id columns.
									subjectIdValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable);
									// Missing ids on either side never pair; both values are
									// trimmed and lowercased before the chosen method compares
									// them, e.g. under Contains the query id berlin pairs with the
									// candidate id berlin, germany.
									if (
										!isMissingSubjectIdValue(subjectIdValueOfQueryTable) && !isMissingSubjectIdValue(subjectIdValueOfCandidateTable) &&
										subjectIdMatchConfirmed(subjectIdValueOfQueryTable.trim().toLowerCase(), subjectIdValueOfCandidateTable.trim().toLowerCase(), chosenMethod)
										) {
										
										// The first match creates the list and, with caching,
										// becomes the cached partner for this query id; later
										// matches only add their id value to the list for conflict
										// resolution.
										if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfQueryTable.trim().toLowerCase())) {
											ArrayList<String> listOfMatchedInstancesInCanditateTable = new ArrayList<>();
											listOfMatchedInstancesInCanditateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
											
											/*
											 * If no instance value exists, then this is the first instance match. Assign it to map with the key being QueryId.
											 */
											mapOfMultipleSubjectIdInstances.put(subjectIdValueOfQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCanditateTable);

											// With a single match this row stays the partner; with
											// several it is replaced by the resolved row below.
											bestMatchedExampleOfCandidateTable = exampleOfCandidateTable;

											//for later multiple use if needed
											if(useMaps) {
												subjectIdValueOfQueryToExampleOfCandidateTable.put(subjectIdValueOfQueryTable.trim(), bestMatchedExampleOfCandidateTable);
											}

										}
										else {
											// Duplicate id values in the candidate appear more
											// than once in the list, which still counts as a
											// conflict.
											ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfQueryTable.trim().toLowerCase());
											listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
										}
									}
									
								}

								//As we have iterated over entire candidate table above, this next logical block also executes only once.
								ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfQueryTable.trim().toLowerCase());
								// Runs once per query row after the scan; a row with no match
								// keeps its new cell unset.
								if(listOfMatchedInstancesInCandidateTable != null && listOfMatchedInstancesInCandidateTable.size() > 0) {

									// Worked example: query id paris under Contains matches
									// candidate ids paris and paris, texas, giving two entries, so
									// the else branch resolves the conflict by similarity to
									// paris.
									if(listOfMatchedInstancesInCandidateTable.size() == 1) {
										//There is only one match
										subjectIdValueOfCandidateTable = listOfMatchedInstancesInCandidateTable.get(0);

										// With one match the value is read through
										// getValueOfAttributeOfThisSubjectIdInstance, which
										// rescans the candidate and returns the trimmed value of
										// the last row whose trimmed id equals it ignoring case.
										String bestCandidateValue = getValueOfAttributeOfThisSubjectIdInstance(subjectIdAttributeOfCandidateTable, subjectIdValueOfCandidateTable, attributeOfCandidateTable, candidateTable);
										exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);
									}
									else {
										// Scores each listed id value against the query id with
										// the chosen resolution method and returns the last
										// candidate row carrying the best one.
										bestMatchedExampleOfCandidateTable = getBestMatchedExampleOfCandidateTable(subjectIdValueOfQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCandidateTable,
												subjectIdAttributeOfCandidateTable, candidateTable);
										
										// A null result means no listed value scored above 0.0,
										// and the query row's new cell stays unset.
										if(bestMatchedExampleOfCandidateTable != null) {
											String bestCandidateValue = bestMatchedExampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
											exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);

											if(useMaps) {
												// Overwrites the first-match row cached during the
												// scan, so later columns use the resolved partner.
												subjectIdValueOfQueryToExampleOfCandidateTable.put(subjectIdValueOfQueryTable.trim(), bestMatchedExampleOfCandidateTable);
											}
										}
									}
								}
							}
							else {
								// No need ot use any inner for loops for attributes of candidate table
								if(useMaps) {
									// This branch is reached only when caching is on, since the
									// counter advances only then; query rows without a cached
									// partner receive no value for later columns.
									if(subjectIdValueOfQueryToExampleOfCandidateTable.containsKey(subjectIdValueOfQueryTable.trim())) {
										bestMatchedExampleOfCandidateTable = subjectIdValueOfQueryToExampleOfCandidateTable.get(subjectIdValueOfQueryTable.trim());
										
										if(bestMatchedExampleOfCandidateTable != null) {
											String bestCandidateValue =  bestMatchedExampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
											exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);
										}
									}
								}
							}
							
					}
				}
				else if (balanceCoverageAndPrecision){

					// Balanced mode scans over the smaller side: with fewer candidate rows than
					// query rows each candidate row looks for its query row, otherwise the else
					// branch repeats the default per-query-row pairing.
					if(candidateTable.size() < cloneOfQueryTable.size()) {
							/*
							 * Here we iterate over EXAMPLES of CANDIDATE TABLE, not the query table.
							 * If the subject id value of the candidate table matches more than one value of the query table,
							 * the best match is selected by conflict resolution.
							 */
							for(Example exampleOfCandidateTable : candidateTable) {

								// The candidate id is fixed for the whole inner scan over query
								// rows.
								subjectIdValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable);

								//This would be the value we want to eventually set
								String currentAttributeValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);

								// Provisional target row in the query table that will receive this
								// candidate row's value.
								Example bestMatchedExampleOfClonedQueryTable = null;
								
								// Only the table's first column scans; later columns use the
								// candidate-id-to-query-row cache.
								if(attributeIndexOfCandidateTable == 0) {
									
									// Created fresh per candidate row, so its one possible key is
									// this row's normalized id with the list of query id values
									// that matched it.
									Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<>();

									// Each candidate row is compared with every query row, so the
									// cost is again query rows × candidate rows per scanning
									// column.
									for(Example exampleOfClonedQueryTable : cloneOfQueryTable) {

										subjectIdValueOfQueryTable = exampleOfClonedQueryTable.getValueAsString(subjectIdAttributeOfQueryTable);
										if (
											!isMissingSubjectIdValue(subjectIdValueOfQueryTable) && !isMissingSubjectIdValue(subjectIdValueOfCandidateTable) &&
											subjectIdMatchConfirmed(subjectIdValueOfQueryTable.trim().toLowerCase(), subjectIdValueOfCandidateTable.trim().toLowerCase(), chosenMethod)
											) {
											
											// The first matching query row becomes the target and,
											// with caching, is stored under the candidate's
											// trimmed id; later matches only join the conflict
											// list.
											if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())) {
												
												ArrayList<String> listOfMatchedInstancesInQueryTable = new ArrayList<>();
												listOfMatchedInstancesInQueryTable.add(subjectIdValueOfQueryTable.trim().toLowerCase());
												mapOfMultipleSubjectIdInstances.put(subjectIdValueOfCandidateTable.trim().toLowerCase(), listOfMatchedInstancesInQueryTable);

												// With a single match this is the row that receives
												// the value.
												bestMatchedExampleOfClonedQueryTable = exampleOfClonedQueryTable;

												//for later multiple use if needed
												if(useMaps) {
													subjectIdValueOfCandidateToExampleOfQueryTable.put(subjectIdValueOfCandidateTable.trim(), bestMatchedExampleOfClonedQueryTable);
												}
											}
											else {
												ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
												listOfMatchedInstancesInQueryTable.add(subjectIdValueOfQueryTable.trim().toLowerCase());
											}
										}
									}
									
										// Worked example: candidate id springfield that matches
										// query ids springfield and springfield il under Contains
										// yields two entries, so
										// getBestMatchedExampleOfClonedQueryTable picks the query
										// row whose id scores highest against springfield.
										ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
										if(listOfMatchedInstancesInQueryTable != null && listOfMatchedInstancesInQueryTable.size() > 0) {
											
											// One matched query id means the first matching row
											// found in the scan gets the value directly.
											if(listOfMatchedInstancesInQueryTable.size() == 1) {
												//There is only one match , i.e. unique subjectId of query table matched
												//and hence we can now set it.
												bestMatchedExampleOfClonedQueryTable.setValue(newAttribute, currentAttributeValueOfCandidateTable);
												
											}
											else {
												// Returns the first clone row whose trimmed id
												// equals the best-scoring value ignoring case, or
												// null if no value scored above 0.0.
												bestMatchedExampleOfClonedQueryTable = getBestMatchedExampleOfClonedQueryTable(cloneOfQueryTable,
														subjectIdValueOfCandidateTable.trim().toLowerCase(), listOfMatchedInstancesInQueryTable);
												if(bestMatchedExampleOfClonedQueryTable == null) {
													// Skips only this candidate row; the loop continues
													// with the next one, and the target row stays unset
													// for this column.
													continue;
												}
												bestMatchedExampleOfClonedQueryTable.setValue(newAttribute, currentAttributeValueOfCandidateTable);

												if(useMaps) {
													subjectIdValueOfCandidateToExampleOfQueryTable.put(subjectIdValueOfCandidateTable.trim(), bestMatchedExampleOfClonedQueryTable);
												}
											}
										}
									}
								else {
									// No need to use any inner for loops for attributes of candidate table
									if(useMaps) {
										// Candidate rows sharing an id value share one cached
										// query row, so with duplicates the last candidate row
										// processed writes the final value.
										if(subjectIdValueOfCandidateToExampleOfQueryTable.containsKey(subjectIdValueOfCandidateTable.trim())) {
											bestMatchedExampleOfClonedQueryTable = subjectIdValueOfCandidateToExampleOfQueryTable.get(subjectIdValueOfCandidateTable.trim());
											//Now SET the value
											bestMatchedExampleOfClonedQueryTable.setValue(newAttribute, currentAttributeValueOfCandidateTable);
										}
									}
								}

							}
					}

					else {// when size of cloned table <= candidate table

						//Here we iterate over EXAMPLES of cloned query table and check corresponding SUBJECT-Id attribute
						// of the candidate table. Query table values without a match stay MISSING.
						for(Example exampleOfClonedQueryTable : cloneOfQueryTable) {
							// Same steps as the default mode: each query row scans the candidate
							// for its partner and copies the current column's value.
							subjectIdValueOfQueryTable = exampleOfClonedQueryTable.getValueAsString(subjectIdAttributeOfQueryTable);

							Example bestMatchedExampleOfCandidateTable = null;

							// Only the first column scans; with caching, later columns reuse the
							// partner cached under the trimmed query id.
							if(attributeIndexOfCandidateTable == 0) {
								// One-key map per query row, as in the default mode.
								Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<>();

								for(Example exampleOfCandidateTable : candidateTable) {

									subjectIdValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable);
									if (
											!isMissingSubjectIdValue(subjectIdValueOfQueryTable) && !isMissingSubjectIdValue(subjectIdValueOfCandidateTable) &&
											subjectIdMatchConfirmed(subjectIdValueOfQueryTable.trim().toLowerCase(), subjectIdValueOfCandidateTable.trim().toLowerCase(), chosenMethod)
											) {

										if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfQueryTable.trim().toLowerCase())) {
											ArrayList<String> listOfMatchedInstancesInCanditateTable = new ArrayList<>();
											listOfMatchedInstancesInCanditateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());

											/*
											 * If no instance value exists, then this is the first instance match. Assign it to map with the key being QueryId.
											 */
											mapOfMultipleSubjectIdInstances.put(subjectIdValueOfQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCanditateTable);

											bestMatchedExampleOfCandidateTable = exampleOfCandidateTable;

											//for later multiple use if needed
											if(useMaps) {
												subjectIdValueOfQueryToExampleOfCandidateTable.put(subjectIdValueOfQueryTable.trim(), bestMatchedExampleOfCandidateTable);
											}

										}
										else {
											ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfQueryTable.trim().toLowerCase());
											listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
										}
									}
								}

									// One match reads the last candidate row carrying that id;
									// several go through conflict resolution and replace the
									// cached partner.
									ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfQueryTable.trim().toLowerCase());
									if(listOfMatchedInstancesInCandidateTable != null && listOfMatchedInstancesInCandidateTable.size() > 0) {

										// A single listed value is used as is, without scoring.
										if(listOfMatchedInstancesInCandidateTable.size() == 1) {
											//There is only one match
											subjectIdValueOfCandidateTable = listOfMatchedInstancesInCandidateTable.get(0);

											String bestCandidateValue = getValueOfAttributeOfThisSubjectIdInstance(subjectIdAttributeOfCandidateTable, subjectIdValueOfCandidateTable, attributeOfCandidateTable, candidateTable);
											exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);
										}
										else {
											
											// Conflict resolution compares each listed candidate
											// id with the query id using the selected resolution
											// method.
											bestMatchedExampleOfCandidateTable = getBestMatchedExampleOfCandidateTable(subjectIdValueOfQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCandidateTable,
													subjectIdAttributeOfCandidateTable, candidateTable);
											
											if(bestMatchedExampleOfCandidateTable != null) {
												String bestCandidateValue = bestMatchedExampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
												exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);

												if(useMaps) {
													subjectIdValueOfQueryToExampleOfCandidateTable.put(subjectIdValueOfQueryTable.trim(), bestMatchedExampleOfCandidateTable);
												}
											}
										}
									}
							}
							else {
								// No need ot use any inner for loops for attributes of candidate table
								if(useMaps) {
									// Reached only when caching is on; query rows never paired for
									// the first column get no value here.
									if(subjectIdValueOfQueryToExampleOfCandidateTable.containsKey(subjectIdValueOfQueryTable.trim())) {
										bestMatchedExampleOfCandidateTable = subjectIdValueOfQueryToExampleOfCandidateTable.get(subjectIdValueOfQueryTable.trim());
										if(bestMatchedExampleOfCandidateTable != null) {
											String bestCandidateValue =  bestMatchedExampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
											exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);
										}
									}
								}
							}
						}
					}
				}
				
				
				// Advancing only with caching on is what routes later columns to the cached
				// branches; the counter is declared per table, so each new table scans again.
				if(useMaps) {
					attributeIndexOfCandidateTable++;
				}
			}
			//Once we have iterated over all attributes of a candidate table and added then, we can now increment the id
			indexOfSubjectIdsOfTables++;

		}

		/*
		 * Now perform some data processing for further density+coverage tuning of user's choice
		 */
		cloneOfQueryTable = removeMatchedSubjectIdsPerUserSelection(cloneOfQueryTable);
		// Order matters: detected id columns were dropped just before, and rebuilding the table
		// here turns marker cells into missing values so the following density check, which skips
		// question marks, does not count them as filled.
		cloneOfQueryTable = discardEmptyNominalMarkerValues(cloneOfQueryTable);
		// Only names recorded as added regular columns are checked; query columns and detected id
		// columns are never removed by density.
		cloneOfQueryTable = removeAttributesWithLowContributedDensity(cloneOfQueryTable, listOfAttributeAddedByFusion);
		// Drops annotation keys whose column no longer exists, including keys that do not follow
		// the Attribute : pattern.
		cloneOfQueryTable = resetAnnotations(cloneOfQueryTable);
		// Runs last so types are guessed on the final column set with missing values already in
		// place.
		cloneOfQueryTable = guessTypes(cloneOfQueryTable);

		/*
		 * Create the new version of attribute name to collection index map, restricted to attributes of the fused table.
		 */
		newAttributeNameToCollectionIndex = updateAttributeNameToCollectionIndexMap(newAttributeNameToCollectionIndex, cloneOfQueryTable);

		//Now set the fused table to output for user presentation/further processing
		SetOfCollectionAndList filteredEverything = new SetOfCollectionAndList();
		// Collection and subject-id names pass through unchanged here; the reducer chosen below
		// narrows the collection.
		filteredEverything.setCollection(setOfCollectionAndList.getCollection());
		filteredEverything.setNameOfMatchedSubjectIdAttribute(setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute());
		// The index map was trimmed above to columns that survived post-processing.
		filteredEverything.setFusedTable(cloneOfQueryTable);
		filteredEverything.setAttributeNameToCollectionIndex(newAttributeNameToCollectionIndex);

		/*
		 * Remove the tables that did not contribute any attribute into the fused table, either directly or after
		 * filtering the attributes by correlation.
		 */
		boolean applyCorrelatoin = false;
		// The flag chooses the reducer; both shrink the collection to tables with a surviving
		// regular column and remove detected id columns of the other tables.
		applyCorrelatoin = getParameterAsBoolean(PARAMETER_APPLY_CORRELATION_FILTER);
		// Without correlation, every table with a column left after the density check stays.
		if(!applyCorrelatoin) {
			filteredEverything = cleanFusedTableBeforeCorrelationApplied(filteredEverything);
		}
		else {
			//apply correlations to prepared fused table
			filteredEverything = applyAttributeWeightsByCorrelation(filteredEverything);
		}

		long endTimeMilliseconds = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "Data Fusion performed in : " + (endTimeMilliseconds - startTimeMilliseconds) + " milli seconds");

		return filteredEverything;
	}

	/**
	 * Keeps only those entries of the map whose key is the name of an attribute of the fused table.
	 * @param attributeNameToCollectionIndexMap
	 * @param fusedTable
	 * @return
	 */
	private Map<String, Integer> updateAttributeNameToCollectionIndexMap(Map<String, Integer> attributeNameToCollectionIndexMap, ExampleSet fusedTable) {

		// Worked example: with {city_1 → 0, pop → 1} and an enriched table that kept only city_1,
		// the result is {city_1 → 0}; the input map is left unchanged and a new map is returned.
		Map<String, Integer> newMap = new HashMap<>();
		Set<String> keys = attributeNameToCollectionIndexMap.keySet();
		// Each key is checked against all attributes, special ones included, so the cost is keys ×
		// attributes.
		for(String key : keys) {
			Iterator<Attribute> attributes = fusedTable.getAttributes().allAttributes();
			boolean keepKey = false;
			while(attributes.hasNext()) {
				Attribute attribute = attributes.next();
				// Keys are compared exactly against trimmed attribute names, case-sensitive.
				if(key.equals(attribute.getName().trim())) {
					keepKey = true;
					break;
				}
			}
			if(keepKey) {
				newMap.put(key, attributeNameToCollectionIndexMap.get(key));
			}
		}
		return newMap;
	}


	/**
	 * Performs attribute filtering on highly correlated attributes of fused table.
	 * @param setBeforeApplyingCorrelation Output of previous step in data fusion.
	 * @return
	 * @throws UserError 
	 */
	private  SetOfCollectionAndList applyAttributeWeightsByCorrelation(SetOfCollectionAndList setBeforeApplyingCorrelation) throws UserError {
		
		// The flag is read again here, so when it is off the input set is returned untouched.
		boolean applyCorrelatoin = false;
		double acceptableCorrelationWeight = 0d;
		
		// Same instance as the argument; its fields are replaced in place and it is returned.
		SetOfCollectionAndList setAfterApplyingCorrelation = setBeforeApplyingCorrelation;
		
		ExampleSet reducedFusedTable = null;
		try {
			// An undefined parameter leaves correlation off and the minimum weight at 0.0.
			applyCorrelatoin = getParameterAsBoolean(PARAMETER_APPLY_CORRELATION_FILTER);
			acceptableCorrelationWeight = getParameterAsDouble(PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT);
		} catch (UndefinedParameterError e1) {
			e1.printStackTrace();
		}
			
		if(applyCorrelatoin) {
			
			// Reduce fused table according to correlation weights.
			ExampleSet fusedTable = setBeforeApplyingCorrelation.getFusedTable();
			// Weights are computed and attributes removed on a clone, so the enriched table passed
			// in keeps its attributes and roles.
			reducedFusedTable = fusedTable.clone();
			
			try {

				// The weighting operator is created through the service and only its
				// calculateWeights method is called; it is not run as a process step.
				@SuppressWarnings("deprecation")
				CorrelationWeighting correlationWeightingOperator = OperatorService.createOperator(CorrelationWeighting.class);
				
				/*
				 * A Label is needed for calculating WEIGHTS.
				 * If the Label role is already assigned to another attribute, it is reassigned to that attribute
				 * after the weights have been calculated.
				 */
				Attributes attributesOfReducedFusedTable = reducedFusedTable.getAttributes();
				// Iterates the unmodified enriched table's attributes, so removals from the
				// clone's attribute view cannot disturb this iterator.
				Iterator<Attribute> attributesOfFusedTable = fusedTable.getAttributes().allAttributes();
				
				String correlationAttributeName = getParameterAsString(PARAMETER_CORRELATION_ATTRIBUTE);
				//The reduced table is where the Label role will now be set, so the attribute is looked up there.
				Attribute correlationTargetAttribute = attributesOfReducedFusedTable.get(correlationAttributeName, false);
				if(correlationTargetAttribute == null) {
					throw new AttributeNotFoundError(this, PARAMETER_CORRELATION_ATTRIBUTE, correlationAttributeName);
				}
				//Pre-existing Label Role, if any
				Attribute preExistingLabelAttribute = null;
				// Remembered so it can be put back into the label role once the target attribute
				// is done being the label.
				preExistingLabelAttribute = attributesOfReducedFusedTable.getLabel();
				if(preExistingLabelAttribute != null) {
					LOGGER.log(Level.INFO, "CORRELATION:  A pre-existing attribute with Role Label already exists. Preserved it: " + preExistingLabelAttribute.getName());
				}
				//Now assign label role to our desired correlation target
				attributesOfReducedFusedTable.setLabel(correlationTargetAttribute);
				LOGGER.log(Level.INFO, "CORRELATION: Set attribute " + correlationTargetAttribute.getName() + " to Role Label" );
				
				// Weights are computed against the chosen target as label and looked up by
				// attribute name below.
				AttributeWeights weights = correlationWeightingOperator.calculateWeights(reducedFusedTable);

				// Every attribute of the enriched table is checked, special ones included.
				while(attributesOfFusedTable.hasNext()) {
					Attribute attribute = attributesOfFusedTable.next();

					// Worked example: with minimum weight 0.3, an added column weighted 0.1 is
					// removed and one weighted 0.4 stays; columns of the input query table stay
					// whatever their weight. A NaN weight fails the < test, so such a column stays
					// and is only logged.
					if(weights.getWeight(attribute.getName()) < acceptableCorrelationWeight) {

						/*
						 * Remove, unless this attribute was an attribute of the query table in the first place.
						 */
						boolean marker = false;
						// Compared with queryTable, the input port's table, by trimmed name
						// ignoring case.
						Iterator<Attribute> queryTableAllAttributes = queryTable.getAttributes().allAttributes();
						while(queryTableAllAttributes.hasNext()) {
							Attribute queryTableAttribute = queryTableAllAttributes.next();
							if(queryTableAttribute.getName().trim().equalsIgnoreCase(attribute.getName().trim())) {
								marker = true;
							}
						}
						// Only columns added by fusion can be removed here.
						if(!marker) {
							attributesOfReducedFusedTable.remove(attribute);
						}
					
					} else {
						
						// Columns without a weight are kept; the log names them.
						if(Double.isNaN(weights.getWeight(attribute.getName()))) {
							LOGGER.log(Level.INFO, "CORRELATION: No Weight for Attribute with Name = " + attribute.getName() );
						}
					}
					
				}
				//Now remove the Label attribute and add it again as a regular attribute
				attributesOfReducedFusedTable.remove(correlationTargetAttribute);
				// The target is re-added as a regular attribute so it stays in the output after
				// losing the label role.
				attributesOfReducedFusedTable.addRegular(correlationTargetAttribute);
				
				/*
				 * Now restore the label role of a pre-existing Label attribute of the query table.
				 */
				if(preExistingLabelAttribute != null) {
					LOGGER.log(Level.INFO, "CORRELATION:  Restoring pre-existing attribute with Label role: " + preExistingLabelAttribute.getName());
					// Gives the earlier label attribute back its label role in the reduced table.
					attributesOfReducedFusedTable.setSpecialAttribute(preExistingLabelAttribute, Attributes.LABEL_NAME);
				}
				
				
			} catch (UserError e) {
				// A UserError such as an unknown correlation attribute stops the run; creation or
				// other operator errors are only printed and the partly reduced clone is used.
				e.printStackTrace();
				throw e;
			} catch (OperatorCreationException e) {
				// On creation failure no weights exist and the clone keeps every column.
				e.printStackTrace();
			} catch (OperatorException e) {
				e.printStackTrace();
			}
			
			// Annotation keys of removed columns are dropped before the clone is stored.
			reducedFusedTable = resetAnnotations(reducedFusedTable);
			// Stored now so the map reduction below works against the reduced table.
			setAfterApplyingCorrelation.setFusedTable(reducedFusedTable);

			//Create reduced attribute name to collection index map for consistency with reduced fused table.
			Map<String, Integer> newAttributeNameToCollectionIndex = updateAttributeNameToCollectionIndexMap(
					setAfterApplyingCorrelation.getAttributeNameToCollectionIndex(), reducedFusedTable);

			/*
			 * Now determine the set of tables from which the remaining attributes originate.
			 */
			Attributes acceptableRegularAttributes = reducedFusedTable.getAttributes();
			// One index per surviving regular column, so a table index repeats once for each of
			// its columns.
			List<Integer> listOfIndexOfCorrelatedTables = new ArrayList<>();

			//Now iterate over regular attributes of reduced fused table and look up the index of their source table.
			for(Attribute regularAttribute : acceptableRegularAttributes) {
				// Iterating Attributes directly yields regular columns only, so a table counts as
				// correlated only through a surviving regular column.
				String regularAttributeName = regularAttribute.getName().trim();
				Integer indexLocation = newAttributeNameToCollectionIndex.get(regularAttributeName);
				// If the index location is found, it means that the attribute name matches.
				if(indexLocation != null) {
					listOfIndexOfCorrelatedTables.add(indexLocation);
				}
			}

			//Get the collection that exists at this point.
			IOObjectCollection<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTables = setAfterApplyingCorrelation.getCollection();
			//get collection as a list to ease query of its index position information retrieved above.
			List<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTablesAsList = collectionWithPossiblyRedundantPreCorrelationTables.getObjects();
			//New collection which must be of equal or smaller size than previous collection.
			IOObjectCollection<ExampleSet> newSubSetCollection = new IOObjectCollection<>();

			// Guards against adding the same table twice.
			List<Integer> listOfTableIndicesAlreadyAddedToSubSetCollection = new ArrayList<>();

			//Add each contributing table only once.
			for(int i = 0; i < listOfIndexOfCorrelatedTables.size(); i++) {
				// Worked example: indices [2, 0, 2] give a new collection of table 2 then table 0,
				// in first-seen order rather than the collection's order.
				int indexValueThatCounts = listOfIndexOfCorrelatedTables.get(i).intValue();
				if(!listOfTableIndicesAlreadyAddedToSubSetCollection.contains(indexValueThatCounts)) {
					ExampleSet exampleSetThatCounts = collectionWithPossiblyRedundantPreCorrelationTablesAsList.get(indexValueThatCounts);
					newSubSetCollection.add(exampleSetThatCounts);
					listOfTableIndicesAlreadyAddedToSubSetCollection.add(indexValueThatCounts);
				}
			}

			// The subject-id name list is left as it was; only the collection is replaced.
			setAfterApplyingCorrelation.setCollection(newSubSetCollection);
			
			/*
			 * Remove special attributes that originate from a table that is no longer part of
			 * the correlated tables.
			 */
			ExampleSet cloneOfFusedCorrelatedTable = reducedFusedTable.clone();
			
			// Reads the roles from reducedFusedTable and removes from a further clone, so the role
			// iterator is not changed while it runs.
			Iterator<AttributeRole> possiblyRedundantSpecialAttributes = reducedFusedTable.getAttributes().specialAttributes();
			while(possiblyRedundantSpecialAttributes.hasNext()) {
				Attribute specialAttribute = possiblyRedundantSpecialAttributes.next().getAttribute();
				String specialAttributeName = specialAttribute.getName();
				Integer indexOfTableOfSpecialAttribute = newAttributeNameToCollectionIndex.get(specialAttributeName.trim());
				if(indexOfTableOfSpecialAttribute != null) {
					
					// A detected id column stays only if its source table also kept a regular
					// column; query columns have no map entry and are never touched.
					if(!listOfIndexOfCorrelatedTables.contains(indexOfTableOfSpecialAttribute)) {
						cloneOfFusedCorrelatedTable.getAttributes().remove(specialAttribute);
					}
					
				}
			}

			// Trims annotations again after special columns may have been removed.
			cloneOfFusedCorrelatedTable = resetAnnotations(cloneOfFusedCorrelatedTable);
			setAfterApplyingCorrelation.setFusedTable(cloneOfFusedCorrelatedTable);
			
			//Once above code is executed we still need to create a new reduced name to collection index map
			Map<String, Integer> newMap = updateAttributeNameToCollectionIndexMap(newAttributeNameToCollectionIndex, cloneOfFusedCorrelatedTable);
			setAfterApplyingCorrelation.setAttributeNameToCollectionIndex(newMap);
		}
		
		return setAfterApplyingCorrelation;
	}

	/**
	 * This method is invoked when no correlation filter is applied. It reduces the collection to the tables
	 * that contributed attributes to the fused table and removes special attributes of other tables.
	 * 
	 * @param setOfCollectionAndList An output of Data Fusion Process.
	 * @return
	 */
	private SetOfCollectionAndList cleanFusedTableBeforeCorrelationApplied(SetOfCollectionAndList setOfCollectionAndList) {
		
		// Starts from the map restricted to columns still present in the enriched table.
		Map<String, Integer> newAttributeNameToCollectionIndex = updateAttributeNameToCollectionIndexMap(
				setOfCollectionAndList.getAttributeNameToCollectionIndex(), setOfCollectionAndList.getFusedTable());
		
		// Iterating Attributes yields regular columns only, so a table contributes only through a
		// surviving regular column.
		Attributes acceptableRegularAttributes = setOfCollectionAndList.getFusedTable().getAttributes();
		List<Integer> listOfIndexOfMatchedTables = new ArrayList<>();

		//Now iterate over regular attributes and query this list to get the index location of table that was matched.
		for(Attribute regularAttribute : acceptableRegularAttributes) {
			String regularAttributeName = regularAttribute.getName().trim();
			Integer indexLocation = newAttributeNameToCollectionIndex.get(regularAttributeName);
			// If the index location is found, it means that the attribute name matches.
			if(indexLocation != null) {
				// Repeated indices are expected here; duplicates are filtered when building the
				// new collection.
				listOfIndexOfMatchedTables.add(indexLocation);
			}
		}

		IOObjectCollection<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTables = setOfCollectionAndList.getCollection();
		//get collection as a list to ease query of its index position information retrieved above.
		List<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTablesAsList = collectionWithPossiblyRedundantPreCorrelationTables.getObjects();
		ExampleSet fusedTable = setOfCollectionAndList.getFusedTable();
		IOObjectCollection<ExampleSet> newSubSetCollection = new IOObjectCollection<>();

		List<Integer> listOfTableIndicesAlreadyAddedToSubSetCollection = new ArrayList<>();

		//Add each contributing table only once.
		for(int i = 0; i < listOfIndexOfMatchedTables.size(); i++) {
			// Worked example: indices [1, 1, 0] give a collection of table 1 then table 0, each
			// once.
			int indexValueThatCounts = listOfIndexOfMatchedTables.get(i).intValue();
			if(!listOfTableIndicesAlreadyAddedToSubSetCollection.contains(indexValueThatCounts)) {
				ExampleSet exampleSetThatCounts = collectionWithPossiblyRedundantPreCorrelationTablesAsList.get(indexValueThatCounts);
				newSubSetCollection.add(exampleSetThatCounts);
				listOfTableIndicesAlreadyAddedToSubSetCollection.add(indexValueThatCounts);
			}
		}

		// Replaces the collection in place; the subject-id name list is not reordered with it.
		setOfCollectionAndList.setCollection(newSubSetCollection);
		
		// Removals are made on a clone while roles are read from fusedTable, so the role iterator
		// is not disturbed.
		ExampleSet cloneOfFusedCorrelatedTable = fusedTable.clone();

		// Only special roles are examined; with detected ids hidden earlier these are just the
		// query table's own roles, which have no map entry.
		Iterator<AttributeRole> possiblyRedundantSpecialAttributes = fusedTable.getAttributes().specialAttributes();
		while(possiblyRedundantSpecialAttributes.hasNext()) {
			Attribute specialAttribute = possiblyRedundantSpecialAttributes.next().getAttribute();
			String specialAttributeName = specialAttribute.getName();
			Integer indexOfTableOfSpecialAttribute = newAttributeNameToCollectionIndex.get(specialAttributeName.trim());
			if(indexOfTableOfSpecialAttribute != null) {
				
				// A detected id column is removed when its table left no regular column in the
				// enriched table.
				if(!listOfIndexOfMatchedTables.contains(indexOfTableOfSpecialAttribute)) {
					cloneOfFusedCorrelatedTable.getAttributes().remove(specialAttribute);
				}
				
			}
		}

		// Drops annotation keys of columns removed just above.
		cloneOfFusedCorrelatedTable = resetAnnotations(cloneOfFusedCorrelatedTable);
		setOfCollectionAndList.setFusedTable(cloneOfFusedCorrelatedTable);
		
		//Once above code is executed we still need to create a new reduced name to collection index map
		Map<String, Integer> newMap = updateAttributeNameToCollectionIndexMap(newAttributeNameToCollectionIndex, cloneOfFusedCorrelatedTable);
		// The final map lists only columns of the returned table.
		setOfCollectionAndList.setAttributeNameToCollectionIndex(newMap);
		
		return setOfCollectionAndList;
	}

	/**
	 * To clean impurities from column annotations
	 * @param fusedTableWithNecessaryAttribtuesOnly
	 * @return
	 */
	private ExampleSet resetAnnotations(ExampleSet fusedTableWithNecessaryAttribtuesOnly) {

		// Keys are read from the input table and removed from the returned clone, so the caller's
		// table is not edited.
		ExampleSet fusedTableWithReducedAnnotations = fusedTableWithNecessaryAttribtuesOnly.clone();
		new Annotations();

		Iterator<Attribute> attributes = fusedTableWithNecessaryAttribtuesOnly.getAttributes().allAttributes();
		// Every key is tested, not only keys written by fuse; a key that is not Attribute : plus a
		// current column name is removed, so other table annotations are dropped too.
		Set<String> keysOfTableAnnotations = fusedTableWithNecessaryAttribtuesOnly.getAnnotations().keySet();

		for(String key : keysOfTableAnnotations) {

			boolean marker = false;
			// Recreated per key because an iterator is used up after one pass.
			attributes = fusedTableWithNecessaryAttribtuesOnly.getAttributes().allAttributes();

			/*
			 * Check if there is still an attribute corresponding to this key
			 */
			while (attributes.hasNext()) {
				Attribute tempAttribute = attributes.next();
				// Compared ignoring case, e.g. the key Attribute : city_1 survives while a column
				// named city_1 exists.
				if (key.equalsIgnoreCase("Attribute : " + tempAttribute.getName())) {
					marker = true;
				}
			}
			//NOTE: a marker means this key needs not to be removed.
			//Otherwise remove this key as it does no longer exist in actual table anymore.
			if (!marker) {
				// Removal goes to the clone, so the key set being iterated is not modified.
				fusedTableWithReducedAnnotations.getAnnotations().removeAnnotation(key);
			}
		}
		return fusedTableWithReducedAnnotations;
	}

	/**
	 * Sets the value type (Int/Real/Nominal) of the fused columns.
	 * @param fusedExampleSet
	 * @return
	 */
	private ExampleSet guessTypes(ExampleSet fusedExampleSet) {

		// Create Guess Value Types Operator and apply new fused exampleset to it.
		ExampleSet typedFusedExampleSet = fusedExampleSet;

		// A value-type guesser is built from this operator's description and applied directly to
		// the table rather than run as a process step.
		GuessValueTypes valueGuesser = new GuessValueTypes(this.getOperatorDescription());
		try {
			// Passes the user's decimal point character on, so nominal cells holding numbers can
			// become numeric.
			valueGuesser.setParameter("decimal_point_character", getParameterAsString(PARAMETER_DECIMAL_POINT_DELIMITER));
			// Null or empty tables are returned unchanged.
			if(fusedExampleSet != null && fusedExampleSet.size() > 0) {
				typedFusedExampleSet = valueGuesser.apply(fusedExampleSet);
			}
		} catch (OperatorException e) {
			// On an operator error the untyped table is returned and the run continues.
			e.printStackTrace();
		}

		return typedFusedExampleSet;

	}

	/**
	 * Retrieve the best matched example of candidate table value from query table value - doing resolution between conflicts
	 * @param subjectIdValueOfQueryTable queryvalue against which best match from candidate tabls needs to be determined
	 * @param listOfMatchedInstancesInCandidateTable	A distinct set of values from candidate table containing multiple hits of same query table value
	 * @param subjectIdAttributeOfCandidateTable	A SubjectId Attribute of Candidate table whose value(s) will be used to return the best match
	 * @param candidateTable The candidate table referred to.
	 * @return The best Match example of query table value.
	 */
	private Example getBestMatchedExampleOfCandidateTable(String subjectIdValueOfQueryTable,
			ArrayList<String> listOfMatchedInstancesInCandidateTable, Attribute subjectIdAttributeOfCandidateTable,
			ExampleSet candidateTable) {

		// Starts at 0.0 with a strict > test, so a value must score above zero to be chosen, and
		// on a tie the earlier value in the list wins.
		double highestSimilarity = 0.0;
		String chosenInstanceValueOfCandidateTable = null;

		for(String candidateTableInstanceValue : listOfMatchedInstancesInCandidateTable) {

			double similarity = 0.0;

			try {
				// The resolution parameter is read per value and per branch; an index outside 0–2
				// leaves the similarity at 0.0, so nothing is chosen and null is returned.
				if(getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JACCARD) {
					similarity = getJaccardSimilarityOfTwoStrings(subjectIdValueOfQueryTable, candidateTableInstanceValue);
				} else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_LEVENSHTEIN) {
					similarity = getLevenshteinSimilarityOfTwoStrings(subjectIdValueOfQueryTable, candidateTableInstanceValue);
				}
				else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JAROWINKLER) {
					similarity = getJaroWinklerSimilarityOfTwoStrings(subjectIdValueOfQueryTable, candidateTableInstanceValue);
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}

			// Duplicate id values in the list score alike and cannot replace each other.
			if(similarity > highestSimilarity) {
				highestSimilarity = similarity;
				chosenInstanceValueOfCandidateTable = candidateTableInstanceValue;
			}
		}

		Example bestMatchedExampleOfCandidateTable = null;

		//Now get example of candidate table that has the instance of value
		for(Example example : candidateTable) {
			// Trimmed only; the chosen value is already lowercased, and equalsIgnoreCase bridges
			// the case difference.
			String subjectIdValue = example.getValueAsString(subjectIdAttributeOfCandidateTable).trim();
			// No break, so the last row carrying the chosen id wins; if nothing was chosen,
			// equalsIgnoreCase(null) is false for every row and null is returned.
			if(subjectIdValue.equalsIgnoreCase(chosenInstanceValueOfCandidateTable)) {
				bestMatchedExampleOfCandidateTable = example;
			}
		}

		// Null tells the caller to leave the query row's cell unset.
		return bestMatchedExampleOfCandidateTable;

	}

	/**
	 * The same logic as getBestMatchedExampleOfCandidateTable(), applied to the cloned query table whose
	 * subject id attribute is looked up by name.
	 * @param cloneOfQueryTable
	 * @param subjectIdValueOfCandidateTable
	 * @param listOfMatchedInstancesInQueryTable
	 * @return
	 */
	private Example getBestMatchedExampleOfClonedQueryTable (
			ExampleSet cloneOfQueryTable,
			String subjectIdValueOfCandidateTable,
			ArrayList<String> listOfMatchedInstancesInQueryTable ) {

		// The id attribute is found by trimmed, case-insensitive name across all attributes of the
		// clone, including its special ones.
		Iterator<Attribute> iteratorOfQueryTableAttributes = cloneOfQueryTable.getAttributes().allAttributes();
		Attribute subjectIdAttribute = null;
		while(iteratorOfQueryTableAttributes.hasNext()) {
			Attribute attribute = iteratorOfQueryTableAttributes.next();
			// Stops at the first name match; fuse guarantees added names differ from query names.
			if(attribute.getName().trim().equalsIgnoreCase(subjectIdAttributeNameOfQueryTable.trim())) {
				subjectIdAttribute = attribute;
				break;
			}
		}

		double highestSimilarity = 0.0;
		String chosenInstanceValueOfQueryTable = null;

		// Same scoring as getBestMatchedExampleOfCandidateTable: strict > from 0.0, earlier value
		// wins a tie.
		for(String queryTableCandidateInstanceValue : listOfMatchedInstancesInQueryTable) {

			double similarity = 0.0;

			try {
				if(getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JACCARD) {
					// The query value is trimmed and lowercased again although callers already
					// normalized it.
					similarity = getJaccardSimilarityOfTwoStrings(subjectIdValueOfCandidateTable, queryTableCandidateInstanceValue.trim().toLowerCase());
				} else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_LEVENSHTEIN) {
					similarity = getLevenshteinSimilarityOfTwoStrings(subjectIdValueOfCandidateTable, queryTableCandidateInstanceValue.trim().toLowerCase());
				}
				else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD) == RESOLUTION_METHOD_JAROWINKLER) {
					similarity = getJaroWinklerSimilarityOfTwoStrings(subjectIdValueOfCandidateTable, queryTableCandidateInstanceValue.trim().toLowerCase());
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}

			// Keeps the value text as listed, which is already trimmed and lowercased.
			if(similarity > highestSimilarity) {
				highestSimilarity = similarity;
				chosenInstanceValueOfQueryTable = queryTableCandidateInstanceValue;
			}
		}

		String subjectIdAttributeValue = null;
		Example chosenExample = null;
		// Finds the query row that owns the chosen value.
		for(Example example : cloneOfQueryTable) {
			subjectIdAttributeValue = example.getValueAsString(subjectIdAttribute).trim();
			if(subjectIdAttributeValue.equalsIgnoreCase(chosenInstanceValueOfQueryTable)) {
				chosenExample = example;
				// Breaks at the first match, so with duplicate query ids the earliest row receives
				// the value, unlike the candidate-side search which takes the last.
				break;
			}
		}
		// Null when no value scored above zero; the caller then skips the candidate row.
		return chosenExample;
	}

	/**
	 * Returns the value of the given attribute in the (last) example of the candidate table whose subject id equals the given value.
	 * @param subjectIdAttributeOfCandidateTable
	 * @param subjectIdValueOfCandidateTable
	 * @param attributeOfCandidateTable
	 * @param candidateTable
	 * @return
	 */
	private String getValueOfAttributeOfThisSubjectIdInstance(Attribute subjectIdAttributeOfCandidateTable,
			String subjectIdValueOfCandidateTable, Attribute attributeOfCandidateTable, ExampleSet candidateTable) {
		// Stays null when no row matches, which setValue then receives.
		String valueOfDesiredAttribute = null;
		//Now get example of candidate table that has the instance of value
		for(Example exampleOfCandidateTable : candidateTable) {
			String subjectIdValue = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable).trim();
			// The given value is trimmed and lowercased by the caller, so case and surrounding
			// spaces are ignored.
			if(subjectIdValue.equalsIgnoreCase(subjectIdValueOfCandidateTable)) {
				valueOfDesiredAttribute = exampleOfCandidateTable.getValueAsString(attributeOfCandidateTable).trim();
			}
		}
		return valueOfDesiredAttribute;
	}

	private double getJaccardSimilarityOfTwoStrings(String str1, String str2) {

		JaccardSimilarity jaccardSimilarityCalculator = new JaccardSimilarity();
		// Jaccard similarity over character sets. Worked example: paris vs paris, texas share 5 of
		// 10 distinct characters, giving 0.5.
		Double jaccardSimilarityValue = jaccardSimilarityCalculator.apply(str1.trim().toLowerCase(), str2.trim().toLowerCase());

		return jaccardSimilarityValue;
	}

	private double getLevenshteinSimilarityOfTwoStrings(String str1, String str2) {

		LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
		// Edit distance on trimmed, lowercased text.
		Integer distanceValue = levenshteinDistance.apply(str1.trim().toLowerCase(), str2.trim().toLowerCase());
		// Normalized by the longer trimmed length. Worked example: robert vs rupert has distance 2
		// over length 6, giving similarity 1 − 2/6 ≈ 0.67. Two empty strings give 0/0, a NaN that
		// fails every >= threshold.
		double distanceValueNormalized = (double)distanceValue / Math.max(str1.trim().length(), str2.trim().length());
		double levenshteinSimilarityValue = 1 - distanceValueNormalized;

		return levenshteinSimilarityValue;
	}

	private double getJaroWinklerSimilarityOfTwoStrings(String str1, String str2) {

		JaroWinklerDistance jaroWinklerDistance = new JaroWinklerDistance();
		// The library score is returned as is and compared directly with the Jaro-Winkler
		// threshold.
		return jaroWinklerDistance.apply(str1.trim().toLowerCase(), str2.trim().toLowerCase());

	}

	private double getNGramSimilarityOfTwoStrings(String str1, String str2) {

		//User specified n value for N-Gram Algo
		int nValue = 2;
		try {
			// Re-read on every comparison; stays 2 when undefined.
			nValue = getParameterAsInt(SUBJECT_ID_NGRAM_N_VALUE);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		// Unlike the other helpers, the strings reach NGram without trimming or lowercasing here;
		// callers pass normalized text.
		NGram nGram = new NGram(nValue);
		// The distance is turned into a similarity by subtracting it from 1.
		double nGramSimilarity = 1.0 - nGram.distance(str1, str2);

		return nGramSimilarity;

	}

	private double getCosineSimilarityOfTwoStrings(String str1, String str2) {

		CosineDistance cosineDistance = new CosineDistance();
		// CosineDistance compares word-token vectors, so a single-word pair that differs scores
		// distance 1.
		Double cosineDistanceSimilarityValue = cosineDistance.apply(str1.trim().toLowerCase(), str2.trim().toLowerCase());

		// Similarity is 1 minus the distance; identical word sets give 1.0.
		return 1.0 - cosineDistanceSimilarityValue;

	}

	private double getLongestCommonSubsequenceSimilarityOfTwoStrings(String str1, String str2) {

		LongestCommonSubsequenceDistance lcsd = new LongestCommonSubsequenceDistance();
		// Commons Text defines this distance as len(a) + len(b) − 2 · lcs; the strings are used
		// without trimming.
		int lcsDistance = lcsd.apply(str1, str2);
		// Dividing by the total length maps it into 0–1. Worked example: abc vs abd has lcs 2,
		// distance 2, normalized 2/6, similarity ≈ 0.67.
		double lcsNormalizedDistance = (double)lcsDistance / (str1.length() + str2.length());
		double lcsSimilarity = 1.0 - lcsNormalizedDistance;

		return lcsSimilarity;

	}

	/**
	 * 
	 * @param str1
	 * @param str2
	 * @return Levensthein Similarity of two strings if their Soundex Phonetic Encodings are equal, and 0 otherwise.
	 */
	private double getLevenshteinSimilarityOfSameSoundexPhoneticEncodedStrings(String str1, String str2) {

		/*
		 * We will only encode and then apply Levenshtein similarity if encodings are equal
		 */
		StringEncoder encoder = new Soundex();
		String encodedValue1 = null;
		String encodedValue2 = null;
		// Stays 0.0 unless both Soundex codes exist, are non-empty and are equal.
		double commonPhoneticEncodedLevenshteinSimilarity = 0.0;

		try {
			encodedValue1 = encoder.encode(str1);
			encodedValue2 = encoder.encode(str2);
		} catch (EncoderException e1) {
			e1.printStackTrace();
		}

		// Soundex codes are a letter plus three digits; robert and rupert both encode to R163 and
		// so score their Levenshtein similarity ≈ 0.67, while different codes score 0.0.
		if(encodedValue1 != null && encodedValue2 != null && encodedValue1.length() > 0 && encodedValue2.length() > 0 && encodedValue1.equalsIgnoreCase(encodedValue2)) {
			commonPhoneticEncodedLevenshteinSimilarity = getLevenshteinSimilarityOfTwoStrings(str1, str2);
		}

		return commonPhoneticEncodedLevenshteinSimilarity;

	}

	/**
	 * Trains a word vector model on the attribute names of the query table and of the tables in the collection.
	 * @param queryTableAttributes Title of all attributes of query table
	 * @param candidateTables All tables in the table collection
	 */
	private Word2VecModel trainWord2VecModel(List<String> queryTableAttributes, List<ExampleSet> candidateTables){

		// One sentence per table: its attribute names joined by spaces, lowercased, then split at
		// single spaces, so a multi-word name becomes several tokens.
		ArrayList<List<String>> partitioned = new ArrayList<>();
		Word2VecModel model = null;

		String flattenedString = null;
		String[] tokenizedString = null;

		List<String> preparedWord = null;

		//Total number of tokens the model is trained on
		int vocabularySize = 0;

		StringBuilder stringBuilder = new StringBuilder();

		//First query table attribute titles to this list.
		for (String token : queryTableAttributes) {
			// A trailing space follows every name, which yields an empty token that is removed
			// below.
			stringBuilder.append(token + " ");
		}
		flattenedString = stringBuilder.toString();
		//now tokens are prepared in lower case and splits are performed at white space
		tokenizedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(flattenedString.toLowerCase(), " ");
		// Arrays.asList gives a fixed-size list, so filtering builds a new list rather than
		// removing in place.
		preparedWord = Arrays.asList(tokenizedString);
		// splitByWholeSeparatorPreserveAllTokens keeps empty tokens between adjacent spaces; they
		// are dropped here.
		preparedWord = removeEmptyElements(preparedWord);

		// Counts tokens, not distinct words, and is only logged.
		vocabularySize = preparedWord.size();
		partitioned.add(preparedWord);

		//now combine with other tables in the same fashion.
		for(ExampleSet candidateTable : candidateTables) {

			// Candidate sentences follow the query sentence in collection order.
			List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));

			//Reset builder in case of a new table.
			stringBuilder = new StringBuilder();

			for (String token : candidateTableAttributes) {
				stringBuilder.append(token + " ");
			}

			flattenedString = stringBuilder.toString();
			tokenizedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(flattenedString.toLowerCase(), " ");

			preparedWord = Arrays.asList(tokenizedString);
			preparedWord = removeEmptyElements(preparedWord);

			// Running token total across all sentences for the log line.
			vocabularySize += preparedWord.size();

			partitioned.add(preparedWord);
		}

		try {
			//Now train model using user customized choice of parameters if given or default parameters
			int neuralNetworkType = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE);
			// All training settings come from parameters that are shown only when Word2Vec is the
			// schema method.
			int minVocabFrequency = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY);
			int layerSize = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_LAYERSIZE);
			int windowSize = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_WINDOWSIZE);
			int useNegativeSamples = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES);
			double downSamplingRate = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE);
			int numInterations = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_ITERATIONS);
			double initialLearningRate = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE);

			LOGGER.log(Level.INFO, "Model will be trained on a vocaulary of size = " + vocabularySize + " with Neural Network type = " +
					(neuralNetworkType == SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW? "CBOW" : "SKIP_GRAM") );

			// Training uses the processors count from validate(); the listener logs progress for
			// each stage.
			model =
					Word2VecModel.trainer()
					.setMinVocabFrequency(minVocabFrequency)
					.useNumThreads(processors)
					.setWindowSize(windowSize)
					.type(neuralNetworkType == SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW ? NeuralNetworkType.CBOW : NeuralNetworkType.SKIP_GRAM)
					.setLayerSize(layerSize)
					.useNegativeSamples(useNegativeSamples)
					.setDownSamplingRate(downSamplingRate)
					.setInitialLearningRate(initialLearningRate)
					.setNumIterations(numInterations)
					.setListener(new Word2VecTrainerBuilder.TrainingProgressListener() {
						@Override
						public void update(Word2VecTrainerBuilder.TrainingProgressListener.Stage stage, double progress) {
							// Progress arrives as a fraction and is logged as a percentage.
							LOGGER.log(Level.INFO, String.format("%s is %.2f%% complete",
												Format.formatEnum(stage), progress * 100));
						}
					}).train(partitioned);


		} catch (InterruptedException e) {
			// Interruption leaves the model null, which makes every table fail the Word2Vec schema
			// check.
			e.printStackTrace();
			// Restores the thread's interrupt flag after catching the interruption.
			Thread.currentThread().interrupt();
		} catch (UndefinedParameterError e) {
			// An undefined parameter also leaves the model null.
			e.printStackTrace();
		}

		LOGGER.log(Level.INFO, "Model trained!");
		// Callers must accept a null model.
		return model;
	}

	/**
	 * Used only inside fuse; filtering tests the same three cases inline.
	 */
	private boolean isMissingSubjectIdValue(String value) {
		// Null, blank and a lone question mark all count as a missing id, and such ids never pair.
		return value == null || value.trim().isEmpty() || value.trim().equals("?");
	}

	/**
	 * Returns a new list without empty strings, leaving the argument untouched.
	 */
	private List<String> removeEmptyElements(List<String> word) {

		List<String> newWord = new ArrayList<>();
		for(String element : word) {
			if(!element.isEmpty()) {
				newWord.add(element);
			}
		}
		return newWord;
	}

	/**
	 * Removes the detected subject id attributes of the candidate tables unless the user wants them shown.
	 */
	private ExampleSet removeMatchedSubjectIdsPerUserSelection(ExampleSet exampleSet) {

		// Roles are read from the input table and removed from a clone, so the role iterator is
		// unaffected.
		ExampleSet fusedTable = exampleSet.clone();

		// When the user wants detected ids shown, the clone is returned with every role intact.
		if (!getParameterAsBoolean(PARAMETER_SHOW_MATCHED_SUBJECT_IDS)) {
			Iterator<AttributeRole> specialAttributeRoles = exampleSet.getAttributes().specialAttributes();
			while (specialAttributeRoles.hasNext()) {
				AttributeRole specialAttributeRole = specialAttributeRoles.next();
				// Only roles with the detected prefix are removed, so the query table's
				// Subject_Attribute role stays.
				if (specialAttributeRole.getSpecialName().startsWith(SPECIAL_ATTRIBUTE_ROLE_NAME_SUBJECT_ID)) {
					LOGGER.log(Level.INFO, "Removing Special Attribute with Role = " + specialAttributeRole.getSpecialName());
					// Removing the role's attribute drops the whole column from the clone's view.
					fusedTable.getAttributes().remove(specialAttributeRole.getAttribute());
				}
			}
		}
		return fusedTable;
	}

	/**
	 * It replaces NominalMarker Values with Missing values in extended table
	 * @param exampleSet
	 * @return
	 */
	@SuppressWarnings("unused")
	private ExampleSet removeEmptyNominalMarkerValues(ExampleSet exampleSet) {

		ExampleSet newExampleSet = exampleSet;
		Attribute[] allAttributes = newExampleSet.getExampleTable().getAttributes();

		for (Example example : newExampleSet) {
			for (Attribute attribute : allAttributes) {
				if (example.getValueAsString(attribute).equals(EMPTY_NOMINAL_MARKER)) {
					example.setValue(attribute, null);
				}
			}
		}
		newExampleSet.recalculateAllAttributeStatistics();
		return newExampleSet;
	}

	/**
	 * Copies the extended table into a new table in which NominalMarker Values are missing values.
	 * @param exampleSet Extended (Fused) Table
	 * @return
	 */
	private ExampleSet discardEmptyNominalMarkerValues(ExampleSet exampleSet) {

		// Rebuilds the table from scratch with one nominal attribute per attribute, special ones
		// included, in allAttributes() order; listOfAtts and each values array must follow that
		// same order.
		List<Attribute> listOfAtts = new LinkedList<Attribute>();
		Attributes attributes = exampleSet.getAttributes();

		// This iteration order fixes the column positions used for every row below.
		Iterator<Attribute> allAttributes = attributes.allAttributes();
		while(allAttributes.hasNext()) {
			Attribute attribute = allAttributes.next();
			Attribute newTableAttribute = AttributeFactory.createAttribute(attribute.getName(), Ontology.NOMINAL);
			listOfAtts.add(newTableAttribute);
		}

		//Now create an example set builder object
		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);

		for (Example example : exampleSet) {

			// One row per example; every column, numeric query columns too, becomes nominal here
			// until guessTypes runs.
			double[] values = new double[listOfAtts.size()];

			allAttributes = attributes.allAttributes();
			int attributeIndex = 0;
			while(allAttributes.hasNext()) {
				Attribute attributeOfOriginalTable = allAttributes.next();

				Attribute attributeOfNewTable = listOfAtts.get(attributeIndex);

				// Cells showing the marker become NaN, the missing value.
				if (example.getValueAsString(attributeOfOriginalTable).equals(EMPTY_NOMINAL_MARKER)) {
					values[attributeIndex] = Double.NaN;
				}
				else {
					// Any other cell's text is added to the new attribute's mapping and the row
					// stores its index.
					values[attributeIndex] = attributeOfNewTable.getMapping().mapString(example.getValueAsString(attributeOfOriginalTable));
				}

				attributeIndex++;
			}
			attributeIndex = 0;

			//Now add all these
			exampleSetBuilder.addDataRow( new DoubleArrayDataRow(values) );

		}

		//Now build a table
		ExampleSet newExampleSet = exampleSetBuilder.build();

		//Now iterate over special attributes and assign the special roles as found in original table
		allAttributes = attributes.allAttributes();
		// Roles are copied by attribute name; attributes without a special role stay regular in
		// the built table.
		while(allAttributes.hasNext()) {

			Attribute attributeOfOriginalTable = allAttributes.next();
			AttributeRole roleOfOriginalTableAttribute = attributes.getRole(attributeOfOriginalTable);

			Attribute correspondingAttributeOfNewTable = newExampleSet.getAttributes().get(attributeOfOriginalTable.getName());

			// Special role names carry over unchanged, including the Detected_Subject_Id-n
			// suffixes.
			if(roleOfOriginalTableAttribute.isSpecial() ) {
				newExampleSet.getAttributes().setSpecialAttribute(correspondingAttributeOfNewTable, roleOfOriginalTableAttribute.getSpecialName());
			}

		}

		// Annotations are copied over so resetAnnotations can still see the per-column source
		// notes.
		newExampleSet.getAnnotations().addAll(exampleSet.getAnnotations());

		return newExampleSet;
	}

	/**
	 * Deletes newly added attributes which are not dense enough.
	 * @param exampleSet Fused Table
	 * @param listOfAttributeAddedByFusion only potential attributes added by fusion. These have Names - but are not Special attributes.
	 * @return
	 */
	private ExampleSet removeAttributesWithLowContributedDensity(ExampleSet exampleSet,
			List<String> listOfAttributeAddedByFusion) {

		// Loops over the example table's attributes while removing from the attribute view, so the
		// array is not affected by the removals.
		Attribute[] allAttributes = exampleSet.getExampleTable().getAttributes();

		for (Attribute attribute : allAttributes) {

			for(String regularAttributeName : listOfAttributeAddedByFusion) {

				// Names are compared trimmed and ignoring case against the names recorded as added
				// regular columns.
				if(attribute.getName().trim().equalsIgnoreCase(regularAttributeName.trim()) ) {

					if(!isAttributeDenseEnough(attribute, exampleSet)) {
						LOGGER.log(Level.INFO, "Post-FUSION: Removed Attribute :" + attribute.getName() + " -> NOT dense enough - !");
						// Only the view entry is removed; the column stays in the example table.
						exampleSet.getAttributes().remove(attribute);
					}
				}
			}

		}

		// The same table is returned, edited in place.
		return exampleSet;

	}

	/**
	 * This method checks if the added attribute to query table meets the
	 * attribute density specified by the user.
	 * @param attributeOfCandidateTable Added Attributes
	 * @param candidateTable exampleset for measuring density
	 * @return
	 */
	private boolean isAttributeDenseEnough(Attribute attributeOfCandidateTable, ExampleSet candidateTable) {

		boolean result = false;

		double attributeDensityParameter = 0.0;
		try {
			// Stays 0.0 if undefined, which lets every column pass.
			attributeDensityParameter = getParameterAsDouble(PARAMETER_CANDIDATE_TABLE_ATTRIBUTE_DENSITY);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		String attributeValue = null;
		int count = 0;
		for(Example example : candidateTable) {
			attributeValue = example.getValueAsString(attributeOfCandidateTable);
			// Empty cells and question marks count as absent.
			if(attributeValue != null && attributeValue.length() > 0 && !attributeValue.equals("?")) {
				count++;
			}
		}

		// Worked example: 10 rows with 4 filled cells give 0.4, failing the default minimum of
		// 0.5; an empty table gives 0/0 = NaN, which also fails.
		double densityOfAttribute = (double)count/candidateTable.size();

		// The threshold is inclusive, so 0.5 passes a minimum of 0.5.
		if(densityOfAttribute >= attributeDensityParameter) {
			result = true;
		}

		return result;
	}

	private SetOfCollectionAndList filterCollectionByUserCriteria() {

		// Starts with empty, non-null lists so callers get an empty result when there is nothing
		// to filter; fused table and map stay null.
		SetOfCollectionAndList setOfCollectionAndList = new SetOfCollectionAndList(new IOObjectCollection<ExampleSet>(), new ArrayList<String>(), null, null);
		long startTimeMilliseconds = System.currentTimeMillis();

		// Returns an empty set when the collection is missing or empty. Subject id filtering runs before
		// schema matching, which needs the paired subject id names.
		if(inputCollection != null && inputCollection.size() > 0) {
			// Returns tables and subject-id names as two parallel lists that schema matching then
			// narrows together.
			setOfCollectionAndList = findTablesWithSubjectIdAndAcceptableThresholds();
			setOfCollectionAndList = filterCollectionBySchemaMatchings(setOfCollectionAndList);
		}

		long endTimeMilliseconds = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "Data Filtering performed in : " + (endTimeMilliseconds - startTimeMilliseconds) + " milli seconds");

		return setOfCollectionAndList;
	}

	/**
	 * Detects the subject id attribute of each table in the collection and keeps the tables whose
	 * density, coverage and ratio are acceptable.
	 * @return
	 */
	private SetOfCollectionAndList findTablesWithSubjectIdAndAcceptableThresholds() {

		SetOfCollectionAndList setOfCollectionAndList = new SetOfCollectionAndList();
		IOObjectCollection<ExampleSet> tablesWithSubjectIdAndAcceptableThresholds = new IOObjectCollection<>();
		List<String> nameOfMatchedSubjectIdAttribute = new ArrayList<>();
		// Collected once per run; empty values are skipped, but a question mark is kept and
		// rejected later in the match conditions.
		List<String> listOfSubjectIdValuesOfQueryTable = getListOfSubjectIdsInQueryTable();

		String subjectIdParameter = null;
		String subjectIdParameterAttributeNameInLowerCase = null;
		String attributeNameInLowerCase = null;
		int chosenMethod = METHOD_TYPE_CONTAINS;
		double densityParameter = 0.0;
		double coverageParameter = 0.0;
		double ratioParameter = 0.0;
		double minimumUniquenessOfSubjectId = 0.0;
		boolean balanceCoverageAndPrecision = false;

		// Any undefined parameter leaves the defaults above, and an unread subject-id name
		// disables detection entirely.
		try {
			subjectIdParameter = getParameterAsString(PARAMETER_SUBJECT_ID);
			subjectIdParameterAttributeNameInLowerCase = subjectIdParameter.trim().toLowerCase();
			chosenMethod = getParameterAsInt(PARAMETER_SUBJECT_ID_MATCHING_METHOD);
			densityParameter = getParameterAsDouble(PARAMETER_TABLE_DENSITY);
			ratioParameter = getParameterAsDouble(PARAMETER_TABLE_RATIO);
			coverageParameter = getParameterAsDouble(PARAMETER_TABLE_COVERAGE);
			minimumUniquenessOfSubjectId = getParameterAsDouble(PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS);
			balanceCoverageAndPrecision = getParameterAsBoolean(PARAMETER_BALANCE_COVERAGE_AND_PRECISION);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		// Tables are examined in collection order, which fixes the order of the accepted lists.
		Iterator<ExampleSet> collectionIterator = inputCollection.getObjects().iterator();
		while(collectionIterator.hasNext()) {

			ExampleSet candidateExampleSet = collectionIterator.next();
			Attributes attributes = candidateExampleSet.getAttributes();
			// attributes.iterator() yields regular attributes only, so a candidate's special
			// attributes are never considered as its subject id.
			Iterator<Attribute> attributesIterator = attributes.iterator();

			while(attributesIterator.hasNext()) {

				Attribute attribute = attributesIterator.next();
				String attributeName = attribute.getName();

				// Names are matched with the same method as values; e.g. under Contains, the
				// parameter country matches a column named country name.
				if(subjectIdParameterAttributeNameInLowerCase != null && attributeName != null) {

					attributeNameInLowerCase = attributeName.trim().toLowerCase();

					//First match the attribute name, then check uniqueness of its values
					if(subjectIdMatchConfirmed(subjectIdParameterAttributeNameInLowerCase, attributeNameInLowerCase, chosenMethod)) {

						LOGGER.log(Level.INFO, " --- Label Matched for attribute " + attributeName + " -> proceeding to check uniqueness.");

						// Uniqueness is checked before any value pairing, so a column with
						// repeated ids is rejected cheaply.
						if(isPrimaryIdentifier(attribute, candidateExampleSet, minimumUniquenessOfSubjectId)) {

							// Declared inside this block, so each candidate attribute starts
							// counting from zero.
							int tableLevelCountOfInstanceMatches = 0;
							int nonMissingValues = 0;

							// The branches count matches in different directions, and each
							// increments once per new map key rather than per matching row.
							if(!balanceCoverageAndPrecision) {

								// Default count: for each query id, 1 if any candidate row matches
								// it; duplicate query ids each count again because the map is
								// rebuilt per query id.
								for(String subjectIdValueInQueryTable : listOfSubjectIdValuesOfQueryTable) {

									String subjectIdValueOfCandidateTable = null;
									Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<>();

									for(Example example : candidateExampleSet) {

										// Read as text so numeric id columns are compared as
										// strings too.
										subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
										// Proceed only if both instances are non-empty/non-question mark value strings
										if(subjectIdValueOfCandidateTable != null
												&& subjectIdValueOfCandidateTable.trim().length() > 0
												&& subjectIdValueInQueryTable.trim().length() > 0
												&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")
												&& !subjectIdValueInQueryTable.equalsIgnoreCase("?")
												&& subjectIdMatchConfirmed(subjectIdValueInQueryTable.trim().toLowerCase(), subjectIdValueOfCandidateTable.trim().toLowerCase(), chosenMethod)) {

											// Only the first match for this query id counts toward
											// coverage and ratio.
											if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {
												ArrayList<String> listOfMatchedInstancesInCandidateTable = new ArrayList<>();
												listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
												mapOfMultipleSubjectIdInstances.put(subjectIdValueInQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCandidateTable);
												// Later matches of the same query id only join the
												// list and do not raise the count.
												tableLevelCountOfInstanceMatches++;
											}
											else {
												ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueInQueryTable.trim().toLowerCase());
												listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
											}
										}
									}
									if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {}
								}
							}
							else if(balanceCoverageAndPrecision) {

								// With balancing and a candidate no larger than the query id list,
								// the count is taken per candidate row; otherwise it is taken per
								// query id as in the default branch.
								if(candidateExampleSet.size() <= listOfSubjectIdValuesOfQueryTable.size()) {

									// Each candidate row counts 1 if it matches any query id.
									for(Example example : candidateExampleSet) {

										String subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
										// Fresh per candidate row, so at most one key and at most
										// one count per row.
										Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<>();
										String subjectIdValueInQueryTable = null;

										for(int i = 0; i < listOfSubjectIdValuesOfQueryTable.size(); i++) {

											subjectIdValueInQueryTable = listOfSubjectIdValuesOfQueryTable.get(i);
											if(subjectIdValueOfCandidateTable != null
													&& subjectIdValueOfCandidateTable.trim().length() > 0
													&& subjectIdValueInQueryTable.trim().length() > 0
													&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")
													&& !subjectIdValueInQueryTable.equalsIgnoreCase("?")
													&& subjectIdMatchConfirmed(subjectIdValueInQueryTable.trim().toLowerCase(), subjectIdValueOfCandidateTable.trim().toLowerCase(), chosenMethod)) {

												// The first query id that matches counts this
												// candidate row; further matching query ids only
												// join the list.
												if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())) {
													ArrayList<String> listOfMatchedInstancesInQueryTable = new ArrayList<>();
													listOfMatchedInstancesInQueryTable.add(subjectIdValueInQueryTable.trim().toLowerCase());
													mapOfMultipleSubjectIdInstances.put(subjectIdValueOfCandidateTable.trim().toLowerCase(), listOfMatchedInstancesInQueryTable);
													tableLevelCountOfInstanceMatches++;
												}
												else {
													ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
													listOfMatchedInstancesInQueryTable.add(subjectIdValueInQueryTable.trim().toLowerCase());
												}
											}
										}
										if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())) {}
									}
								}
								else {

									// Candidate larger than the query id list: same per-query-id
									// counting as the default branch.
									for(String subjectIdValueInQueryTable : listOfSubjectIdValuesOfQueryTable) {

										String subjectIdValueOfCandidateTable = null;
										Map<String, ArrayList<String>> mapOfMultipleSubjectIdInstances = new HashMap<>();

										for(Example example : candidateExampleSet) {

											subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
											if(subjectIdValueOfCandidateTable != null
													&& subjectIdValueOfCandidateTable.trim().length() > 0
													&& subjectIdValueInQueryTable.trim().length() > 0
													&& !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")
													&& !subjectIdValueInQueryTable.equalsIgnoreCase("?")
													&& subjectIdMatchConfirmed(subjectIdValueInQueryTable.trim().toLowerCase(), subjectIdValueOfCandidateTable.trim().toLowerCase(), chosenMethod)) {

												if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {
													ArrayList<String> listOfMatchedInstancesInCandidateTable = new ArrayList<>();
													listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
													mapOfMultipleSubjectIdInstances.put(subjectIdValueInQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCandidateTable);
													tableLevelCountOfInstanceMatches++;
												}
												else {
													ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueInQueryTable.trim().toLowerCase());
													listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
												}
											}
										}
										if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())) {}
									}
								}
							}

							//Count non-missing subject id values of the candidate table for density
							for(Example example : candidateExampleSet) {
								// Density counts candidate rows with a non-empty id that is not a
								// question mark.
								String subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
								// The value is not trimmed here, so an id of spaces counts as
								// present.
								if(subjectIdValueOfCandidateTable.length() > 0 && !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")) {
									nonMissingValues++;
								}
							}

							int candidateTableRows = candidateExampleSet.size();
							// Worked example: 20 candidate rows, 18 filled ids and 9 matches
							// against a 12-row query table give density 0.9, coverage 9/12 = 0.75
							// and ratio 9/20 = 0.45, so with the default 0.5 thresholds the table
							// is rejected on ratio.
							double densityOfThisTable = (double)nonMissingValues / candidateTableRows;

							if(densityOfThisTable >= densityParameter) {

								int queryTableRows = queryTable.size();
								// Coverage divides by all query rows, including rows whose id is
								// empty.
								double coverageFromThisTable = (double)tableLevelCountOfInstanceMatches / queryTableRows;

								if(coverageFromThisTable >= coverageParameter) {

									// Ratio divides by all candidate rows, including rows with a
									// missing id.
									double ratioOfThisTable = (double)tableLevelCountOfInstanceMatches / candidateTableRows;

									if(ratioOfThisTable >= ratioParameter) {
										// Table and attribute name are added together, keeping the
										// lists aligned; the break stops at the first qualifying
										// attribute, so a table is added at most once.
										tablesWithSubjectIdAndAcceptableThresholds.add(candidateExampleSet);
										nameOfMatchedSubjectIdAttribute.add(attributeName);
										LOGGER.log(Level.INFO, "Table/Attribute ACCEPTED: Subject-Id attribute detected = " + attributeName + " with Density = " + densityOfThisTable
												+ "Ratio = " + ratioOfThisTable + ", Coverage = " + coverageFromThisTable + " are FINE!");
										//Subject id of this table found, continue with the next table
										break;
									}
									// Falls through to the next attribute, which may still qualify
									// as this table's subject id.
									LOGGER.log(Level.INFO, "Attribute REJECTED: Subject-Id = " + attributeName + " Found but Ratio  = " + ratioOfThisTable
											+ " < than desired. Looping over further attributes");
								}
								else {
									LOGGER.log(Level.INFO, "Attribute REJECTED: Subject-Id = " + attributeName + " Found but Coverage " + coverageFromThisTable
											+ " < than desired. Looping over further attributes");
								}
							}
							else {
								LOGGER.log(Level.INFO, "Attribute REJECTED: Subject-Id = " + attributeName + " Found but Density " + densityOfThisTable
										+ " < than desired. Looping over further attributes");
							}

							nonMissingValues = 0;
							tableLevelCountOfInstanceMatches = 0;
						}
						else {
							LOGGER.log(Level.INFO, " ------ Label Matched but Uniqueness check failed for attribute " + attributeName + " -> iterating over next attribute.");
						}
					}
				}
			}
		}

		LOGGER.log(Level.FINE, "*** Total Tables where SubjectId identified AND Density+Ratio+Coverage are Acceptable = "
				+ tablesWithSubjectIdAndAcceptableThresholds.size() + "\n");

		// The two lists are handed on as the filtered collection and its subject-id names.
		setOfCollectionAndList.setCollection(tablesWithSubjectIdAndAcceptableThresholds);
		setOfCollectionAndList.setNameOfMatchedSubjectIdAttribute(nameOfMatchedSubjectIdAttribute);

		return setOfCollectionAndList;
	}

	/**
	 * Checks whether two strings match using the chosen subject id matching method.
	 * @param subjectIdParameterInLowerCase
	 * @param attributeNameInLowerCase
	 * @param chosenMethod
	 * @return
	 */
	private boolean subjectIdMatchConfirmed(String subjectIdParameterInLowerCase, String attributeNameInLowerCase, int chosenMethod) {

		// Shared by name detection and value pairing; unknown method indexes fall to default and
		// return false.
		boolean subjectIdMatch = false;

		// Threshold-based methods read their minimum on every call and compare it with >=.
		switch(chosenMethod) {

		case METHOD_TYPE_EQUALS:
			// Both inputs are normalized by callers, so this is an exact match of trimmed
			// lowercase text.
			if(subjectIdParameterInLowerCase.equalsIgnoreCase(attributeNameInLowerCase)) {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_CONTAINS:
			// Containment in either direction, e.g. id and product id match whichever argument
			// comes first.
			if(subjectIdParameterInLowerCase.contains(attributeNameInLowerCase) || attributeNameInLowerCase.contains(subjectIdParameterInLowerCase)) {
				subjectIdMatch = true;
			}
			break;

		case METHOD_TYPE_CONTAINS_ANY: {
			// Splits each side at whitespace and matches if either side contains any word of the
			// other; e.g. country code and code match through code, and a one-letter word matches
			// any text containing that letter.
			String[] splitedAttributeValues = attributeNameInLowerCase.trim().split("\\s+");
			String[] splitedsubjectIdValues = subjectIdParameterInLowerCase.trim().split("\\s+");
			// containsAny here tests each split word as a substring of the other full string.
			subjectIdMatch = StringUtils.containsAny(subjectIdParameterInLowerCase, splitedAttributeValues)
					|| StringUtils.containsAny(attributeNameInLowerCase, splitedsubjectIdValues);
			break;
		}

		case METHOD_TYPE_REGEX_PATTERN: {
			String patternPreAndSuffix = "(.*)";
			// Pattern.quote makes each side literal and the (.*) wrappers let find() succeed
			// anywhere, so this tests containment in either direction.
			Pattern pattern1 = Pattern.compile(patternPreAndSuffix + Pattern.quote(subjectIdParameterInLowerCase) + patternPreAndSuffix, Pattern.UNICODE_CASE);
			Matcher matcher1 = pattern1.matcher(attributeNameInLowerCase);
			Pattern pattern2 = Pattern.compile(patternPreAndSuffix + Pattern.quote(attributeNameInLowerCase) + patternPreAndSuffix, Pattern.UNICODE_CASE);
			Matcher matcher2 = pattern2.matcher(subjectIdParameterInLowerCase);
			// The second pattern is compiled with the other string as the literal, covering the
			// reverse direction.
			subjectIdMatch = matcher1.find() || matcher2.find();
			break;
		}

		case METHOD_TYPE_FUZZY_SCORE: {
			FuzzyScore fuzzyScore = new FuzzyScore(Locale.ENGLISH);
			// Scores are taken both ways; the similarity is score(a, b) divided by their sum,
			// which is 0.5 whenever both directions score alike.
			int fuzzyScore1 = fuzzyScore.fuzzyScore(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			int fuzzyScore2 = fuzzyScore.fuzzyScore(attributeNameInLowerCase, subjectIdParameterInLowerCase);
			int sumOfBothWaySimiliarityScores = fuzzyScore1 + fuzzyScore2;
			double fuzzySimilarityScore = 0.0;
			// Both scores must be positive; otherwise the similarity stays 0.0, which passes only
			// a 0.0 threshold.
			if(fuzzyScore1 > 0 && fuzzyScore2 > 0) {
				fuzzySimilarityScore = (double)fuzzyScore1 / sumOfBothWaySimiliarityScores;
			}
			try {
				if(fuzzySimilarityScore >= getParameterAsDouble(SUBJECT_ID_FUZZY_SCORE_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_LEVENSHTEIN_DISTANCE: {
			// Worked example: robert and rupert score ≈ 0.67 and pass the default 0.5.
			double levenshteinSimilarityScore = getLevenshteinSimilarityOfTwoStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(levenshteinSimilarityScore >= getParameterAsDouble(SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_NGRAM_DISTANCE: {
			// Uses the n-gram size parameter, read on each call.
			double nGramSimilarityScore = getNGramSimilarityOfTwoStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(nGramSimilarityScore >= getParameterAsDouble(SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_COSINE_DISTANCE: {
			// Word-token based, so multi-word names can partly match while single different words
			// score 0.
			double cosineSimilarityScore = getCosineSimilarityOfTwoStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(cosineSimilarityScore >= getParameterAsDouble(SUBJECT_ID_COSINE_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_JARO_WINKLER_DISTANCE: {
			// Passes when the library score reaches the Jaro-Winkler threshold.
			double jaroWinklerSimilarityScore = getJaroWinklerSimilarityOfTwoStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(jaroWinklerSimilarityScore >= getParameterAsDouble(SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_JACCARD_SIMILARITY: {
			// Character-set based, so anagrams score 1.0.
			double jaccardSimilarityScore = getJaccardSimilarityOfTwoStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(jaccardSimilarityScore >= getParameterAsDouble(SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE: {
			// Normalized by total length, so it lies between 0 and 1.
			double lcsdSimilarityScore = getLongestCommonSubsequenceSimilarityOfTwoStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(lcsdSimilarityScore >= getParameterAsDouble(SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE: {
			// Scores 0.0 unless both strings share a Soundex code.
			double phoneticLevenshteinSimilarityScore = getLevenshteinSimilarityOfSameSoundexPhoneticEncodedStrings(subjectIdParameterInLowerCase, attributeNameInLowerCase);
			try {
				if(phoneticLevenshteinSimilarityScore >= getParameterAsDouble(SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM)) {
					subjectIdMatch = true;
				}
			} catch (UndefinedParameterError e) {
				e.printStackTrace();
			}
			break;
		}

		case METHOD_TYPE_KMP_ALGORITHM: {
			//search returns the text length if the pattern is not found
			KMP kmp = new KMP(subjectIdParameterInLowerCase);
			int offset1 = kmp.search(attributeNameInLowerCase);
			kmp = new KMP(attributeNameInLowerCase);
			int offset2 = kmp.search(subjectIdParameterInLowerCase);
			// A hit in either direction counts; each offset is compared with the length of the
			// text that was searched.
			if(offset1 < attributeNameInLowerCase.length() || offset2 < subjectIdParameterInLowerCase.length()) {
				subjectIdMatch = true;
			}
			break;
		}

		case METHOD_TYPE_FINITE_AUTOMATON_MATCH: {
			AutomatonMatcher automatonMatcher = new AutomatonMatcher();
			// A result above -1 in either direction counts as a hit.
			int automatonMatcherResult1 = automatonMatcher.match(subjectIdParameterInLowerCase, attributeNameInLowerCase, 0);
			int automatonMatcherResult2 = automatonMatcher.match(attributeNameInLowerCase, subjectIdParameterInLowerCase, 0);
			if(automatonMatcherResult1 > -1 || automatonMatcherResult2 > -1) {
				subjectIdMatch = true;
			}
			break;
		}

		case METHOD_TYPE_RABIN_KARP_ALGORITHM: {
			//search returns the text length if the pattern is not found
			RabinKarp rabinKarp = new RabinKarp(subjectIdParameterInLowerCase);
			int rabinKarpOffset1 = rabinKarp.search(attributeNameInLowerCase);
			rabinKarp = new RabinKarp(attributeNameInLowerCase);
			int rabinKarpOffset2 = rabinKarp.search(subjectIdParameterInLowerCase);
			// A hit in either direction counts; each offset is compared with the length of the
			// text that was searched.
			if(rabinKarpOffset1 < attributeNameInLowerCase.length() || rabinKarpOffset2 < subjectIdParameterInLowerCase.length()) {
				subjectIdMatch = true;
			}
			break;
		}

		case METHOD_TYPE_Z_ALGORITHM: {
			ZMatcher zMatcher = new ZMatcher();
			// A result above -1 in either direction counts as a hit.
			int zMatcherResult1 = zMatcher.match(subjectIdParameterInLowerCase, attributeNameInLowerCase, 0);
			int zMatcherResult2 = zMatcher.match(attributeNameInLowerCase, subjectIdParameterInLowerCase, 0);
			if(zMatcherResult1 > -1 || zMatcherResult2 > -1) {
				subjectIdMatch = true;
			}
			break;
		}

		case METHOD_TYPE_BOYER_MOORE_ALGORITHM: {
			BoyerMooreWiki boyerMooreWiki = new BoyerMooreWiki();
			// Each call passes the two strings in opposite orders; a result above -1 either way
			// counts as a hit.
			int boyerMooreResult1 = boyerMooreWiki.indexOf(subjectIdParameterInLowerCase.toCharArray(), attributeNameInLowerCase.toCharArray());
			int boyerMooreResult2 = boyerMooreWiki.indexOf(attributeNameInLowerCase.toCharArray(), subjectIdParameterInLowerCase.toCharArray());
			if(boyerMooreResult1 > -1 || boyerMooreResult2 > -1) {
				subjectIdMatch = true;
			}
			break;
		}

		// Any other index returns false, so no attribute or value matches.
		default:
			break;
		}

		return subjectIdMatch;
	}

	/**
	 * Computes the mean pair-wise match score of the attribute names of both tables with the chosen method
	 * and compares it with the user specified threshold.
	 * @param queryTableAttributes
	 * @param candidateTableAttributes
	 * @param chosenMethod
	 * @return
	 */
	private boolean schemaMatchAcceptable(List<String> queryTableAttributes, List<String> candidateTableAttributes, int chosenMethod) {

		// Starts false and is set only after a score is computed, so an unreadable threshold or
		// any exception leaves the table rejected.
		boolean subjectIdMatch = false;
		double schemaMatchAcceptableThreshold = 0.0;

		switch(chosenMethod) {

		// Worked example: query names [id, city] against candidate names [id, city, pop] give 6
		// pairs with 2 equal, a score of 0.33, below the default 0.5; identical schemas of n names
		// score only n/n² = 1/n.
		case 0:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_EQUALS_ABOVE);
				int matchCounter = 0;
				int totalComparisons = 0;
				for(String queryTableAttribute : queryTableAttributes) {
					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for(String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						if(queryTableAttributeInLowerCase.equalsIgnoreCase(candidateTableAttributeInLowerCase)) {
							matchCounter++;
						}
						totalComparisons++;
					}
				}
				// With an empty list on either side this is 0/0 = NaN and the table is rejected.
				double schemaMatches = (double)matchCounter / totalComparisons;
				if(schemaMatches >= schemaMatchAcceptableThreshold) {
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

		case 1:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_CONTAINS_ABOVE);
				int matchCounter = 0;
				int totalComparisons = 0;
				for(String queryTableAttribute : queryTableAttributes) {
					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for(String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						// Containment either way, e.g. city and city name count as one match.
						if(queryTableAttributeInLowerCase.contains(candidateTableAttributeInLowerCase)
								|| candidateTableAttributeInLowerCase.contains(queryTableAttributeInLowerCase)) {
							matchCounter++;
						}
						totalComparisons++;
					}
				}
				double schemaMatches = (double)matchCounter / totalComparisons;
				if(schemaMatches >= schemaMatchAcceptableThreshold) {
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

		case 2:
			try {
				schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_CONTAINS_ANY_ABOVE);
				int matchCounter = 0;
				int totalComparisons = 0;
				for(String queryTableAttribute : queryTableAttributes) {
					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for(String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						// Splitting runs for every pair, and a pair matches when either full name
						// contains any word of the other.
						String[] splittedQueryTableAttribute = queryTableAttributeInLowerCase.trim().split("\\s+");
						String[] splittedCandidateTableAttribute = candidateTableAttributeInLowerCase.trim().split("\\s+");
						// Worked example: country code and code match through the word code.
						if(StringUtils.containsAny(queryTableAttributeInLowerCase, splittedCandidateTableAttribute)
								|| StringUtils.containsAny(candidateTableAttributeInLowerCase, splittedQueryTableAttribute)) {
							matchCounter++;
						}
						totalComparisons++;
					}
				}
				double schemaMatches = (double)matchCounter / totalComparisons;
				if(schemaMatches >= schemaMatchAcceptableThreshold) {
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
				// One calculator is reused for all pairs.
				JaccardSimilarity jaccardSimilarityCalculator = new JaccardSimilarity();
				for(String queryTableAttribute : queryTableAttributes) {
					String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();
					for(String candidateTableAttribute : candidateTableAttributes) {
						String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
						// Character-set Jaccard per pair; the table score is the mean over all
						// pairs.
						Double jaccardSimilarityScore = jaccardSimilarityCalculator.apply(queryTableAttributeInLowerCase, candidateTableAttributeInLowerCase);
						totalSimilarityScore += jaccardSimilarityScore;
						totalComparisons++;
					}
				}
				// An empty list on either side divides by zero and yields NaN, which rejects the
				// table.
				double schemaMatchScore = totalSimilarityScore / totalComparisons;
				if(schemaMatchScore >= schemaMatchAcceptableThreshold) {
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

		default:
			subjectIdMatch = false;
			break;
		}

		return subjectIdMatch;
	}

	/**
	 * Computes the mean cosine similarity of the attribute names of both tables with the trained model
	 * and compares it with the user specified threshold.
	 * @param queryTableAttributes
	 * @param candidateTableAttributes
	 * @param model
	 * @return
	 */
	private boolean schemaMatchAcceptablePerWord2Vec(List<String> queryTableAttributes, List<String> candidateTableAttributes, Word2VecModel model) {

		boolean subjectIdMatch = false;
		double schemaMatchAcceptableThreshold = 0.0;
		try {
			// Stays 0.0 if undefined, which accepts every table that reaches the comparison.
			schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE);
		} catch (UndefinedParameterError e1) {
			e1.printStackTrace();
		}

		double cosineSimilarityOfTable = 0.0;
		// A null model, e.g. after failed training, rejects every table.
		if(model == null) {
			return subjectIdMatch;
		}
		// The searcher answers vocabulary and similarity queries for the trained model.
		Searcher searcher = model.forSearch();

		for(String queryTableAttribute : queryTableAttributes) {
			for(String candidateTableAttribute : candidateTableAttributes) {
				// Names are looked up whole after lowercasing, while training split them at
				// spaces, so multi-word names and rare tokens are not found; such pairs add
				// nothing but still count in the divisor.
				if(searcher.contains(queryTableAttribute.toLowerCase()) && searcher.contains(candidateTableAttribute.toLowerCase())) {
					try {
						// The searcher's pair score is summed as returned.
						double pairSimilarity = searcher.cosineDistance(queryTableAttribute.toLowerCase(), candidateTableAttribute.toLowerCase());
						cosineSimilarityOfTable += pairSimilarity;
					} catch (Searcher.UnknownWordException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Worked example: 2 × 3 names with one known pair scoring 0.9 give 0.9 / 6 = 0.15.
		cosineSimilarityOfTable /= (double)(queryTableAttributes.size() * candidateTableAttributes.size());

		// Inclusive threshold, compared with >=.
		if(cosineSimilarityOfTable >= schemaMatchAcceptableThreshold) {
			subjectIdMatch = true;
		}

		return subjectIdMatch;
	}

	/**
	 * Checks whether the share of distinct non-missing values of the attribute reaches the minimum uniqueness.
	 * @param attribute
	 * @param exampleSet
	 * @param minimumUniqueness
	 * @return
	 */
	private boolean isPrimaryIdentifier(Attribute attribute, ExampleSet exampleSet, double minimumUniqueness) {

		Set<String> attributeValueSet = new HashSet<>();
		String tableAnnotation = null;
		String documentAnnotation = null;
		double uniqueness = 0.0;
		boolean isPrimary = false;
		int emptyValue = 0;

		// Annotations are read only for the log line below.
		if(exampleSet.getAnnotations() != null && exampleSet.getAnnotations().size() > 0) {
			if(exampleSet.getAnnotations().getAnnotation(ANNOTATION_TABLE) != null) {
				tableAnnotation = exampleSet.getAnnotations().getAnnotation(ANNOTATION_TABLE);
			}
			if(exampleSet.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT) != null) {
				documentAnnotation = exampleSet.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT);
			}
		}

		for(Example example : exampleSet) {
			// Values are trimmed before the checks.
			String instanceValue = example.getValueAsString(attribute).trim();
			// Empty values and question marks count as empty and stay out of the distinct set, but
			// still count in the row total.
			if(instanceValue != null && instanceValue.length() > 0 && !instanceValue.equalsIgnoreCase("?")) {
				if(!attributeValueSet.contains(instanceValue)) {
					attributeValueSet.add(instanceValue);
				}
			}
			else {
				emptyValue++;
			}
		}

		// Worked example: 100 rows with 99 distinct ids and 1 blank give 0.99 and pass the
		// default; a second blank gives 0.98 and fails. An empty table gives NaN and fails.
		uniqueness = (double)attributeValueSet.size() / exampleSet.size();

		// Inclusive threshold, so a minimum of 1.0 demands every row hold a distinct id.
		if(uniqueness >= minimumUniqueness) {
			isPrimary = true;
			LOGGER.log(Level.INFO, "PASSED: Primary Id check for Attribute " + attribute.getName() + " of Table [Annotations: "
					+ tableAnnotation + " -AND- " + documentAnnotation + "] with unique values = " + uniqueness);
		}

		return isPrimary;
	}

	public List<String> getListOfSubjectIdsInQueryTable() {

		// Returns the query table's subject-id values trimmed; empty strings are skipped and
		// duplicates kept, so the list can be shorter than the table.
		List<String> listOfInstancesOfSubjectIdAttribute = new ArrayList<>();
		try {
			// Looked up by the parameter name in the input query table itself.
			Attribute subjectIdAttribute = queryTable.getAttributes().get(getParameterAsString(PARAMETER_SUBJECT_ID));
			for(Example example : queryTable) {
				String instanceValue = example.getValueAsString(subjectIdAttribute);
				// The length check runs before trimming, so a value of spaces is kept as an empty
				// string and rejected later by the match conditions.
				if(instanceValue != null && instanceValue.length() > 0) {
					listOfInstancesOfSubjectIdAttribute.add(instanceValue.trim());
				}
			}
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}
		return listOfInstancesOfSubjectIdAttribute;
	}

	/*
	 * Simple class to be used for passing the entire set of objects for further processing.
	 */
	protected class SetOfCollectionAndList{

		/**
		 * Tables passed between stages; during filtering and fusion table i pairs with name i of
		 * the list below.
		 */
		private IOObjectCollection<ExampleSet> collection;
		/**
		 * Detected subject-id name per table, in the same order as the collection.
		 */
		private List<String> nameOfMatchedSubjectIdOfTable;

		/**
		 * Null until fuse sets it.
		 */
		private ExampleSet fusedTable;
		/**
		 * Values are indexes into the collection as it stood when fusion ran, not into a later
		 * reduced collection.
		 */
		private Map<String, Integer> attributeNameToCollectionIndex;

		/**
		 * Leaves every field null; callers set what they need.
		 */
		public SetOfCollectionAndList() {
		}

		/**
		 * Stores the given references without copying them.
		 */
		public SetOfCollectionAndList(IOObjectCollection<ExampleSet> collection, List<String> nameOfMatchedSubjectIdAttribute, ExampleSet fusedTable, Map<String, Integer> attributeNameToCollectionIndex) {
			super();
			this.collection = collection;
			this.nameOfMatchedSubjectIdOfTable = nameOfMatchedSubjectIdAttribute;

			this.fusedTable = fusedTable;
			this.attributeNameToCollectionIndex = attributeNameToCollectionIndex;
		}

		/**
		 * @return the collection
		 */
		public IOObjectCollection<ExampleSet> getCollection() {
			return collection;
		}
		/**
		 * @param collection the collection to set
		 */
		public void setCollection(IOObjectCollection<ExampleSet> collection) {
			this.collection = collection;
		}
		/**
		 * @return the nameOfMatchedSubjectIdAttribute
		 */
		public List<String> getNameOfMatchedSubjectIdAttribute() {
			return nameOfMatchedSubjectIdOfTable;
		}
		/**
		 * @param nameOfMatchedSubjectIdAttribute the nameOfMatchedSubjectIdAttribute to set
		 */
		public void setNameOfMatchedSubjectIdAttribute(List<String> nameOfMatchedSubjectIdAttribute) {
			this.nameOfMatchedSubjectIdOfTable = nameOfMatchedSubjectIdAttribute;
		}

		/**
		 * @return the fusedTable
		 */
		public ExampleSet getFusedTable() {
			return fusedTable;
		}

		/**
		 * @param fusedTable the fusedTable to set
		 */
		public void setFusedTable(ExampleSet fusedTable) {
			this.fusedTable = fusedTable;
		}

		/**
		 * @return the attributeNameToCollectionIndex
		 */
		public Map<String, Integer> getAttributeNameToCollectionIndex() {
			return attributeNameToCollectionIndex;
		}

		/**
		 * @param attributeNameToCollectionIndex the attributeNameToCollectionIndex to set
		 */
		public void setAttributeNameToCollectionIndex(Map<String, Integer> attributeNameToCollectionIndex) {
			this.attributeNameToCollectionIndex = attributeNameToCollectionIndex;
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Each method-specific threshold and each Word2Vec setting is shown only while its method
		// is selected.
		List<ParameterType> types = super.getParameterTypes();

		// Declared non-optional and bound to the query table port, so its choices come from that
		// table's attribute names.
		ParameterTypeAttribute parameterTypeAttribute = new ParameterTypeAttribute(PARAMETER_SUBJECT_ID,
				"Select the subject identifier attribute of the query table. This attribute will be assigned the role of id internally. "
						+ "The tables in the provided collection would also be evaluated to automatically detect a subject id that most closely matches with this subject id. The values of subject id may be empty but non-empty values must be unique.",
				queryTableInputPort, false);
		types.add(parameterTypeAttribute);

		// Default is Contains Any (2); the code falls back to Contains only when the parameter
		// cannot be read.
		ParameterTypeCategory methodTypeParameter = new ParameterTypeCategory(PARAMETER_SUBJECT_ID_MATCHING_METHOD,
				"Select the method to be used for automatically detecting a subject identifier attribute for each table in the collection. This method performs a substring match on attribute names.",
				SUBJECT_ID_MATCHING_METHODS, METHOD_TYPE_CONTAINS_ANY, false);
		types.add(methodTypeParameter);

		// All similarity thresholds default to 0.5 and are limited to the range 0–1.
		ParameterTypeDouble similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_FUZZY_SCORE_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_FUZZY_SCORE));
		types.add(similarityThresholdParameterType);
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_LEVENSHTEIN_DISTANCE));
		types.add(similarityThresholdParameterType);
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_COSINE_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_COSINE_DISTANCE));
		types.add(similarityThresholdParameterType);

		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_NGRAM_DISTANCE));
		types.add(similarityThresholdParameterType);
		// Default 2, matching the fallback in getNGramSimilarityOfTwoStrings.
		ParameterTypeInt nGramValueParameter = new ParameterTypeInt(SUBJECT_ID_NGRAM_N_VALUE,"The value of n for N-Gram based distance similarity.", Integer.MIN_VALUE, Integer.MAX_VALUE, 2);
		nGramValueParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_NGRAM_DISTANCE));
		types.add(nGramValueParameter);

		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_JARO_WINKLER_DISTANCE));
		types.add(similarityThresholdParameterType);
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_JACCARD_SIMILARITY));
		types.add(similarityThresholdParameterType);
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE));
		types.add(similarityThresholdParameterType);
		similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM, "This threshold applies to English language only data. It represents Levenshtein similarity of two strings whose phonetic encoding is the same. Similarity score should be above this threshold.", 0.0, 1.0, 0.5);
		similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE));
		types.add(similarityThresholdParameterType);

		// Default 0.99 means at most one empty or repeated id per 100 rows.
		ParameterTypeDouble uniquenessParameter = new ParameterTypeDouble(PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS, "Specify how unique an attribute must be in order to be considered as subject identifier by the detection method. "
				+ "Uniquness is checked after the substring match on attribute name succeeds.", 0.0, 1.0, 0.99);
		types.add(uniquenessParameter);

		// Density, ratio and coverage are the three table filters applied in
		// findTablesWithSubjectIdAndAcceptableThresholds, each defaulting to 0.5.
		types.add(new ParameterTypeDouble(PARAMETER_TABLE_DENSITY,"Minimum density of a table's subject identifier attribute, "
				+ "in order to consider the table as a candidate for further processing.", 0, 1, 0.5, false));
		// Ratio is matches divided by candidate rows.
		types.add(new ParameterTypeDouble(PARAMETER_TABLE_RATIO,"Ratio of matched and total instances (Examples) in the candidate table.", 0, 1, 0.5, false));
		// Coverage is matches divided by query rows.
		types.add(new ParameterTypeDouble(PARAMETER_TABLE_COVERAGE,"Coverage is the ratio of matched and total instances (Examples) in the query table.", 0, 1, 0.5, false));

		// Off by default, so filtering normally ends after the subject-id checks.
		ParameterTypeBoolean applySchemaMatchingParameter = new ParameterTypeBoolean(PARAMETER_APPLY_SCHEMA_MATCHINGS,
				"If this parameter is set to true, the schema of tables in the provided collection is matched with that of query table.", false, false);
		types.add(applySchemaMatchingParameter);
		//Now add schema Mathcing related Parameters
		ParameterTypeCategory schemaMatchingParameter = new ParameterTypeCategory(PARAMETER_SCHEMA_MATCHING_METHOD,
				"Select the method for substring (symmetric) matching between the column names of query table and candidate tables. "
				+ "The mean of each pair-wise comparison is computed using the selected method to determine contextually-relevant tables.",
				SCHEMA_MATCHING_METHODS, METHOD_TYPE_CONTAINS, false);
		// The method list appears only while schema matching is on.
		schemaMatchingParameter.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_APPLY_SCHEMA_MATCHINGS, false, true));
		types.add(schemaMatchingParameter);
		// The literals 0, 1 and 2 in these conditions line up with Equals, Contains and Contains
		// Any in SCHEMA_MATCHING_METHODS.
		ParameterTypeDouble schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_EQUALS_ABOVE, "Similarity score should be above this threshold.", 0.0, 1.0, .5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, 0));
		types.add(schemaMatchThresholdParameter);
		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_CONTAINS_ABOVE, "Similarity score should be above this threshold.", 0.0, 1.0, .5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, 1));
		types.add(schemaMatchThresholdParameter);
		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_CONTAINS_ANY_ABOVE, "Similarity score should be above this threshold.", 0.0, 1.0, .5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, 2));
		types.add(schemaMatchThresholdParameter);
		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE, "Similarity score should be above this threshold.", 0.0, 1.0, .5);
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY));
		types.add(schemaMatchThresholdParameter);

		//Now add schema mathcing parameters when the word2vec model is employed.
		schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE, "The mean of cosine similarity between attribute names of query table and candidate table. Specify the mean to be above this threshold.", 0, 1.0, .5);
		// Threshold on the mean Word2Vec pair score computed in schemaMatchAcceptablePerWord2Vec.
		schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(schemaMatchThresholdParameter);

		// Position 0 (CBOW) is the default network type.
		ParameterTypeCategory modelTypeParameter = new ParameterTypeCategory(SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE,
				"Select the type of neural network to train.", SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPES, SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW, false);
		modelTypeParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(modelTypeParameter);

		// Minimum token frequency; with only one sentence per table most names occur few times,
		// and the default of 1 keeps them all.
		ParameterTypeInt type =
				new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY, "Specify the minimum frequency for a valid token to be considered part of the vocabulary.",
						1, Integer.MAX_VALUE, 1, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type =
				new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_LAYERSIZE, "Size of the word vector generated by the model.",
						1, Integer.MAX_VALUE, 100, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type =
				new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_WINDOWSIZE, "Text is split into windows during model generation. Specify the size of the window to consider.",
						1, Integer.MAX_VALUE, 7, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type =
				new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES, "Number of negative samples to use.",
						0, Integer.MAX_VALUE, 0, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		type =
				new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_ITERATIONS, "Set the number of iteration for training.",
						1, Integer.MAX_VALUE, 5, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(type);

		// These two rates must be positive; their values go straight to the trainer.
		ParameterTypeDouble doubleType =
				new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE, "Set threshold for occurrence of words. Words that appear with higher frequency in the training data, e.g. stopwords, will be randomly removed.",
						Double.MIN_VALUE, Double.MAX_VALUE, .0001);
		doubleType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(doubleType);

		doubleType =
				new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE, "Set the starting learning rate.",
						Double.MIN_VALUE, Double.MAX_VALUE, .05);
		doubleType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY));
		types.add(doubleType);

		// Default is Jaccard, position 0 of CONFLICT_RESOLUTION_METHODS.
		ParameterTypeCategory conflictResolutionParameter = new ParameterTypeCategory(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD,
				"Select the method to be used for conflict resolution during instance matching. "
						+ "This method is used to decide on the instance (example) value for new attributes being added to the query table from a "
						+ "candidate table that qualifies all given criteria. Conflicts i.e. multiple values may be discovered because in a candidate "
						+ "table, more than one subject id instance may match against one subject id instance of the query table or vice versa.",
						CONFLICT_RESOLUTION_METHODS, RESOLUTION_METHOD_JACCARD, false);
		types.add(conflictResolutionParameter);

		// Applies to added regular columns only; detected id columns are exempt.
		ParameterTypeDouble densityOfNewAttribute = new ParameterTypeDouble(PARAMETER_CANDIDATE_TABLE_ATTRIBUTE_DENSITY,"Specify the contributed density of new attribute to the extended table."
				+ " An attribute of the qualifying candidate table will only be added to the query table, if its density is above this threshold."
				+ " An exception to this rule is the attribute which is detected as subject identifier of the candidate table.", 0, 1, 0.5, false);
		types.add(densityOfNewAttribute);

		/*
		 * Automated data type guessing has the ability to type extended (fused) table's values as integer or real even if these were represented as nominals
		 * in candidate (originating) table. So this choice by user is needed here to specify what the desimal point character is.
		 */
		ParameterTypeString decimalPointCharacterParameter = new ParameterTypeString(PARAMETER_DECIMAL_POINT_DELIMITER
				, "Character that is used as decimal point in real values. Automated data type guessing has the ability to type extended (fused) table's values "
						+ "as integer or real even if these were represented as nominals in candidate (originating) table.", ".", false);
		// Default is a dot, passed to the type guesser by guessTypes.
		types.add(decimalPointCharacterParameter);

		// On by default; turning it off makes every column of every table repeat the full pairing
		// scan.
		ParameterTypeBoolean useCacheForFusion = new ParameterTypeBoolean(PARAMETER_USE_CACHE_FOR_FUSION
				, "If this parameter is set to true, a map object is used as a cache when performing fusion. Fusion is performed on qualifying tables only but"
						+ " depending on data, it can be computationally intensive. Using cache will significantly improve performance in terms of execution speed for larger data, but "
						+ "would require more memory space.", true, false);
		types.add(useCacheForFusion);

		// On by default, so detected id columns stay in the enriched table as special attributes.
		ParameterTypeBoolean showMatchedSubjectIds = new ParameterTypeBoolean(PARAMETER_SHOW_MATCHED_SUBJECT_IDS
				, "If this parameter is set to true, the subject identifier attributes detected in the candidate tables will be shown in the extended table as special roles.", true, false);
		types.add(showMatchedSubjectIds);

		// Off by default, in which case cleanFusedTableBeforeCorrelationApplied reduces the
		// collection instead.
		ParameterTypeBoolean applyCorrelationFilter = new ParameterTypeBoolean(PARAMETER_APPLY_CORRELATION_FILTER
				, "If this parameter is selected, then the discovered attributes are only added to the query table if they correlate with a specified attribute of the query table. "
						+ "The special attributes (subject id attributes) are shown in the extended table irrespective of correlation. Also, the original attributes of the query"
						+ " table are kept irrespective of correlation.", false, false);
		types.add(applyCorrelationFilter);
		// The target is chosen from the query table's attributes and must also exist in the
		// enriched table, or a UserError stops the run.
		ParameterTypeAttribute correlationAttribute = new ParameterTypeAttribute(PARAMETER_CORRELATION_ATTRIBUTE
				, "Select the correlation target attribute of query table.", queryTableInputPort, true, false);
		correlationAttribute.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_APPLY_CORRELATION_FILTER, true, true));
		types.add(correlationAttribute);

		// Default 0.0, at which only columns with a negative weight are removed.
		ParameterTypeDouble correlationWeight = new ParameterTypeDouble(PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT,
				"Specify the minimum weight for the attributes to be correlated with the specified correlation attribute.", 0d, 1.0d, 0.0d, false);
		correlationWeight.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_APPLY_CORRELATION_FILTER, false, true));
		types.add(correlationWeight);

		// Off by default; when on, filtering and fusion may scan over candidate rows instead of
		// query rows.
		ParameterTypeBoolean precisionBoostingParameter = new ParameterTypeBoolean(PARAMETER_BALANCE_COVERAGE_AND_PRECISION
				, "Select to boost precision of matched extended attribute value by resolving conflicts of candidate value "
						+ "that matched potentially with multiple query table values. This option also ensures that in "
						+ "case of multiple best matches, the best match is selected. "
						+ "This can reduce coverage in some cases.", false, false);
		types.add(precisionBoostingParameter);


		// The list contains the base operator's parameters followed by the ones added here.
		return types;
	}

	private DataSearchOperatorCollection getRelevantTablesCollection(IOObjectCollection<ExampleSet> inputCollection) throws UserError {

		return null;
	}

	/**
	 * This method returns an example set having three attributes. First attribute is to represent
	 * source of correspondence (source table), second attribute is to represent query attribute
	 * (attribute of original query table). Third attribute is to represent target table with similar
	 * schema (also called targetSchema)
	 * @return
	 */
	private ExampleSet createCorrespondencesAtSchemaLevel() {

		ExampleSet schemaCorrespondencesExampleSet = null;

		List<Attribute> listOfAtts = new LinkedList<Attribute>();

		Attribute tableAtt = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfAtts.add(tableAtt);

		Attribute attributeAtt = AttributeFactory.createAttribute("attribute", Ontology.NOMINAL);
		listOfAtts.add(attributeAtt);


		Attribute targetSchemaAtt = AttributeFactory.createAttribute("targetSchema", Ontology.NOMINAL);
		listOfAtts.add(targetSchemaAtt);

		//Now create an example set builder object
		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);

		schemaCorrespondencesExampleSet = exampleSetBuilder.build();

		return schemaCorrespondencesExampleSet;

	}


	private DataSearchExampleSet createExampleSetFromTableResponse (ExampleSet exampleSet) {

		return null;

	}


}
