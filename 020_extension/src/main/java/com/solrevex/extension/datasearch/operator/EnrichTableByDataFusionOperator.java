/*
 * Enriches a query example set with columns taken from a collection of candidate example sets.
 * doWork calls validate to load the inputs and parameters into instance fields.
 * filterCollectionByUserCriteria then keeps candidate tables that have a column whose name matches
 * the subject id and whose values pass the uniqueness, density, ratio and coverage minimums, and
 * schema matching can narrow that set further. fuse copies every column of each kept table into a
 * materialized clone of the query table, row by row through matched subject id values, then drops
 * sparse or uncorrelated columns and any table left with none. A SetOfCollectionAndList carries
 * the collection, the matched id names, the fused table and the column-to-table map between these
 * stages.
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

/**
 * Per-run state lives in instance fields: validate fills them and every later step reads them, so
 * validate must stay the first call in doWork. Category parameters return a position in one of the
 * label arrays below, and the int constants name those positions.
 */
public class EnrichTableByDataFusionOperator extends Operator {
    /**
     * Parameter keys. getParameterTypes registers each key and the methods below read parameters
     * through these constants.
     */
    public static final String PARAMETER_SUBJECT_ID = "subject id";
    public static final String PARAMETER_TABLE_DENSITY ="minimum density";
    public static final String PARAMETER_TABLE_RATIO ="minimum ratio";
    public static final String PARAMETER_TABLE_COVERAGE ="minimum coverage";
    public static final String PARAMETER_APPLY_CORRELATION_FILTER ="apply correlation"; 
    public static final String PARAMETER_CORRELATION_ATTRIBUTE ="correlation attribute"; 
    public static final String PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT = "minimum correlation weight"; 
    public static final String PARAMETER_DECIMAL_POINT_DELIMITER="decimal point character for type guess";
    /**
     * Annotation keys read from candidate tables, both to label the source of each added column
     * and for log messages; a table lacking them shows the text null in the source annotation.
     */
    public static final String ANNOTATION_TABLE = "Table or Page Title";
    public static final String ANNOTATION_DOCUMENT = "Document Title";
    public static final String PARAMETER_SUBJECT_ID_MATCHING_METHOD ="subject identifier matching method";
    public static final String PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS ="minimum uniqueness";
    public static final String PARAMETER_SHOW_MATCHED_SUBJECT_IDS = "show detected subject identifier(s)"; 
    public static final String PARAMETER_APPLY_SCHEMA_MATCHINGS = "compute schema matchings";
    public static final String PARAMETER_SCHEMA_MATCHING_METHOD ="schema matching method";
    public static final String PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD="instance matching conflict resolution";
    /**
     * The chosen position of this category is compared with the RESOLUTION_METHOD constants, so
     * the order must stay 0 Jaccard, 1 Levenshtein, 2 Jaro-Winkler. Any other value leaves every
     * similarity at 0, and then the conflict helpers choose no row.
     */
    public static final String[] CONFLICT_RESOLUTION_METHODS = new String[] {"Maximum Jaccard Similarity", "Maximum Levenshtein Similarity", "Maximum JaroWinkler Similarity"};  
    public static final int RESOLUTION_METHOD_JACCARD=0;
    public static final int RESOLUTION_METHOD_LEVENSHTEIN=1;
    public static final int RESOLUTION_METHOD_JAROWINKLER=2;
    /**
     * subjectIdMatchConfirmed switches on positions in this array. Each label must sit at the
     * index of its METHOD_TYPE constant, from Equals at 0 to Boyer-Moore at 16. Reordering or
     * inserting a label changes which method runs and which threshold parameter is shown for it.
     */
    public static final String[] SUBJECT_ID_MATCHING_METHODS = new String[] {"Equals", 
                                                                             "Contains", 
                                                                             "Contains Any", 
                                                                             "Regex Pattern",
                                                                             "Fuzzy Score", 
                                                                             "Levenshtein Distance",
                                                                             "N-Gram Distance",
                                                                             "Cosine Distance",
                                                                             "Jaro Winkler Similarity",
                                                                             "Jaccard Similarity",
                                                                             "Longest Common Subsequence",
                                                                             "English Phonetic Encoding with Levenshtein",
                                                                             "Knuth-Morris-Pratt Algorithm", 
                                                                             "Finite Automaton Match", 
                                                                             "Rabin-Karp Algorithm",
                                                                             "Z Algorithm (Linear Time Pattern Search)",
                                                                             "Boyer-Moore Algorithm"};
    /**
     * Schema matching reuses METHOD_TYPE_EQUALS, CONTAINS and CONTAINS_ANY for positions 0 to 2
     * and the SCHEMA_METHOD_TYPE constants for positions 3 and 4, so these five labels must keep
     * this order.
     */
    public static final String[] SCHEMA_MATCHING_METHODS = new String[] {"Equals", "Contains", "Contains Any", "Jaccard Similarity", "Word2Vec"}; 
    /**
     * Indices into SUBJECT_ID_MATCHING_METHODS. The first three also serve as the schema method
     * indices for Equals, Contains and Contains Any.
     */
    public static final int METHOD_TYPE_EQUALS=0;
    public static final int METHOD_TYPE_CONTAINS=1; 
    public static final int METHOD_TYPE_CONTAINS_ANY=2; 
    public static final int METHOD_TYPE_REGEX_PATTERN=3;
    public static final int METHOD_TYPE_FUZZY_SCORE=4; 
    public static final int METHOD_TYPE_LEVENSHTEIN_DISTANCE=5;
    public static final int METHOD_TYPE_NGRAM_DISTANCE=6;
    public static final int METHOD_TYPE_COSINE_DISTANCE=7;
    public static final int METHOD_TYPE_JARO_WINKLER_DISTANCE=8;
    public static final int METHOD_TYPE_JACCARD_SIMILARITY=9;
    public static final int METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE=10;
    public static final int METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE=11;
    public static final int METHOD_TYPE_KMP_ALGORITHM=12;
    public static final int METHOD_TYPE_FINITE_AUTOMATON_MATCH=13;
    public static final int METHOD_TYPE_RABIN_KARP_ALGORITHM=14;
    public static final int METHOD_TYPE_Z_ALGORITHM=15;
    public static final int METHOD_TYPE_BOYER_MOORE_ALGORITHM=16;
    /**
     * Threshold keys, one per similarity-based subject id method. Each is read only when its
     * method is chosen, and the method's score must be greater than or equal to it for a match.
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
     * Minimum mean pair score that a candidate table's attribute names must reach under the
     * matching schema method.
     */
    public static final String SCHEMA_MATCH_EQUALS_ABOVE = "minimum equals score";
    public static final String SCHEMA_MATCH_CONTAINS_ABOVE = "minimum contains score";
    public static final String SCHEMA_MATCH_CONTAINS_ANY_ABOVE = "minimum contains any score";
    public static final String SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE = "minimum jaccard similarity score";
    public static final String SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE = "type of neural network";
    /**
     * When training, position 0 selects CBOW and any other position selects skip-gram.
     */
    public static final String[] SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPES = new String[] {"CBOW", "Skip-Gram"};
    public static final int SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_CBOW = 0;
    public static final int SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPE_SKIPGRAM = 1;
    /**
     * Keys for the Word2Vec schema matching threshold and training settings; all are shown only
     * while Word2Vec is the chosen schema method.
     */
    public static final String SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE = "minimum table cosine similarity";
    public static final String SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY = "minimal vocabulary frequency";
    public static final String SCHEMA_MATCH_WORD2VEC_LAYERSIZE = "size of the generated vector.";
    public static final String SCHEMA_MATCH_WORD2VEC_WINDOWSIZE = "size of window";
    public static final String SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES = "number of negative samples";
    public static final String SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE = "down sampling rate for high occurrence words";
    public static final String SCHEMA_MATCH_WORD2VEC_ITERATIONS = "nuber of iterations";
    public static final String SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE = "initial learning rate";
    /**
     * Parallelism of the operator's concurrency context. It is set in validate and used as the
     * Word2Vec thread count, and it stays 1 until validate runs.
     */
    private int processors = 1;
    /**
     * Schema method indices for positions 3 and 4 of SCHEMA_MATCHING_METHODS. Positions 0 to 2 use
     * the METHOD_TYPE constants.
     */
    public static final int SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY=3;
    public static final int SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY=4;
    /**
     * Turns on the per-table caches in fuse. With the cache on, only the first column of a table
     * scans for matches and later columns reuse the row pairings found then.
     */
    public static final String PARAMETER_USE_CACHE_FOR_FUSION = "use cache for data fusion";
    /**
     * Minimum share of filled cells that a column added as regular must reach in the fused table
     * to be kept.
     */
    public static final String PARAMETER_CANDIDATE_TABLE_ATTRIBUTE_DENSITY="minimum density of new attribute";
    /**
     * The query table to enrich. Its subject id column is chosen by the subject id parameter and
     * given the id role in validate.
     */
    private InputPort queryTableInputPort = getInputPorts().createPort("example set", ExampleSet.class);
    /**
     * Candidate tables searched for matching subject ids. The port may deliver nothing, and then
     * no table is fused.
     */
    private InputPort collectionInputPort = getInputPorts().createPort("collection of example sets", IOObjectCollection.class);
    /**
     * Receives the fused table: the query columns plus the surviving added columns.
     */
    private OutputPort fusedTableOutputPort = getOutputPorts().createPort("enriched example set");
    /**
     * Receives the candidate tables that still contribute at least one column after pruning.
     */
    private OutputPort filteredCollectionOutputPort = getOutputPorts().createPort("filtered collection of example set");
    /**
     * Per-run state filled by validate. inputCollection is null when the collection port delivers
     * nothing.
     */
    private IOObjectCollection<ExampleSet> inputCollection = null;
    private ExampleSet queryTable = null;
    private String subjectIdAttributeNameOfQueryTable = null;
    /**
     * Nominal value mapped first into each new fused column, so cells that the fusion never sets
     * can be told apart from real values. The random UUID between question marks makes a clash
     * with real cell text practically impossible. discardEmptyNominalMarkerValues later turns
     * these cells into missing values.
     */
    private static final String EMPTY_NOMINAL_MARKER = "?" + UUID.randomUUID() + "?"; 
    /**
     * Prefix of the special role given to a candidate table's matched subject id column. The
     * table's collection position is appended, as in 'Detected Subject Id-0' for the first table
     * fused. removeMatchedSubjectIdsPerUserSelection finds these columns by this prefix alone.
     */
    private static final String SPECIAL_ATTRIBUTE_ROLE_NAME_SUBJECT_ID = "Detected Subject Id-";
    private static final Logger LOGGER = LogService.getRoot();    

    /**
     * Registers port metadata. The enriched output is declared as a newly generated example set.
     * The filtered collection's metadata passes through from the collection input as a subset,
     * because the output collection is built from tables of the input.
     */
    public EnrichTableByDataFusionOperator(OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(fusedTableOutputPort, ExampleSet.class);
        getTransformer().addRule(new ExampleSetPassThroughRule(collectionInputPort, filteredCollectionOutputPort, SetRelation.SUBSET));
    }

    /**
     * If the collection is missing or empty, filtering yields an empty set and fuse still rebuilds
     * and type-guesses the query table. The enriched output is then a retyped copy of the input.
     */
    @Override
    public void doWork() throws OperatorException {
        // Must come first, because filtering and fusion read queryTable, inputCollection and the
        // subject id name from the fields it sets.
        validate();
        /* First level filter which looks for subject identifier (alike) in the
         * candidate table and that the table meets density, ratio & coverage thresholds.
         * It returns a SetOfCollectionAndList object. If the user has enabled schema 
         * filtering then the second level filtering is also performed by applying the 
         * selected schema matching method, on the previously acquired list of filtered tables.
         */
        SetOfCollectionAndList setOfFilteredCollectionAndList = filterCollectionByUserCriteria();
        
        // Perform Fusion ie. extracting data
         setOfFilteredCollectionAndList = fuse(setOfFilteredCollectionAndList);
        
        // deliver filtered collection to  output port
        filteredCollectionOutputPort.deliver(setOfFilteredCollectionAndList.getCollection());
           
        // deliver fused data (complete fused table) to the output port    
        fusedTableOutputPort.deliver(setOfFilteredCollectionAndList.getFusedTable());     
    }
    
    /**
     * Loads the per-run inputs into fields and gives the query table's subject id column the id
     * role. Parameter and user errors are printed and swallowed, so a failing call leaves the
     * fields after it unchanged and the run goes on.
     */
    private void validate() {
        // Read on every run so the Word2Vec thread count follows the current concurrency setting.
        processors = Resources.getConcurrencyContext(this).getParallelism();
        LOGGER.log(Level.INFO,"Total Processors = " + processors);
        try {
            inputCollection = collectionInputPort.getDataOrNull(IOObjectCollection.class);
            queryTable = queryTableInputPort.getDataOrNull(ExampleSet.class);
            // Only the name is kept. fuse and getBestMatchedExampleOfClonedQueryTable look the
            // column up again by this name in the cloned table.
            subjectIdAttributeNameOfQueryTable = getParameter(PARAMETER_SUBJECT_ID);
            // setting subject id of query table
            queryTable.getAttributes()
                      .setId(queryTable.getAttributes().get(subjectIdAttributeNameOfQueryTable));
        } catch (UndefinedParameterError e) {
            e.printStackTrace();
        } catch (UserError e) {
            e.printStackTrace();
        } 
   }
    
    /**
     * Second-level filter. When schema matching is off, the input set is returned as it is.
     * Otherwise a new set keeps only the tables whose attribute names pass the chosen method, and
     * each kept table's matched id name is copied at the same position, so the collection and the
     * name list stay parallel. Only those two parts are filled; the fused table and the map stay
     * null.
     */
    private SetOfCollectionAndList filterCollectionBySchemaMatchings(SetOfCollectionAndList setOfCollectionAndList){
        SetOfCollectionAndList filteredSetOfCollectionAndList =
                new SetOfCollectionAndList();
        IOObjectCollection<ExampleSet> filteredTables = new IOObjectCollection<ExampleSet>();
        List<String> filteredNamesOfMatchedSubjectIdAttribute =
                 new ArrayList<String>();
        IOObjectCollection<ExampleSet> candidateTablesCollection =
                 setOfCollectionAndList.getCollection();
        List<String> nameOfMatchedSubjectIdAttribute =
                 setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute();
       
        if(getParameterAsBoolean(PARAMETER_APPLY_SCHEMA_MATCHINGS)){
            // Falls back to position 1, Contains, if the parameter cannot be read.
            int chosenMethod=1;
            try {
                chosenMethod = getParameterAsInt(PARAMETER_SCHEMA_MATCHING_METHOD);
            } catch (UndefinedParameterError e) {
                e.printStackTrace();
            }
     
            List<ExampleSet> candidateTables = candidateTablesCollection.getObjects();  
            // getting list of attributes for query table ONCE
            List<String> queryTableAttributes = getListOfAttributeNames(Lists.newArrayList(queryTable.getAttributes().allAttributes())); 
            if (chosenMethod==SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY){
              //  Initialize or Train Word2Vec here and employ it during schema matching
              LOGGER.log(Level.INFO,"WORD2VEC selected");
              // One model is trained on the names of the query table and of every candidate, so
              // every table is scored against the same vocabulary. A null model makes every table
              // fail.
              Word2VecModel model = trainWord2VecModel(queryTableAttributes,candidateTables);
              // indexForList follows the position in candidateTables, which is also the position
              // of that table's matched subject id name.
              int indexForList = 0;
              for(ExampleSet candidateTable : candidateTables){
                  List<String> candidateTableAttributes =  getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
                  boolean overallSchemaMatchAcceptable = schemaMatchAcceptablePerWord2Vec(queryTableAttributes,candidateTableAttributes,model);
                  if(overallSchemaMatchAcceptable==true){
                     filteredTables.add(candidateTable);
                     filteredNamesOfMatchedSubjectIdAttribute.add(nameOfMatchedSubjectIdAttribute.get(indexForList)); 
                  }
                  indexForList++;
              }    
            }
            else{    
              // Same walk as the Word2Vec branch, with one call to schemaMatchAcceptable per table
              // and the same parallel copying of names.
              int indexForList = 0;  
              for(ExampleSet candidateTable : candidateTables){
                List<String> candidateTableAttributes =  getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
                boolean overallSchemaMatchAcceptable = schemaMatchAcceptable(queryTableAttributes,candidateTableAttributes,chosenMethod); 
                if(overallSchemaMatchAcceptable==true){
                  filteredTables.add(candidateTable);
                  filteredNamesOfMatchedSubjectIdAttribute.add(nameOfMatchedSubjectIdAttribute.get(indexForList)); 
                }
                indexForList++;
              }
            }
            LOGGER.log(Level.FINE,"*** Total Tables with Acceptable Schema Matches = "+filteredTables.size() + "\n");
             filteredSetOfCollectionAndList.setCollection(filteredTables);
             filteredSetOfCollectionAndList.setNameOfMatchedSubjectIdAttribute(filteredNamesOfMatchedSubjectIdAttribute);   
             return filteredSetOfCollectionAndList;
        }      
        return setOfCollectionAndList;
    }
    
    /**
     * Turns attributes into their names in iteration order. Duplicates and surrounding spaces are
     * kept as they are.
     */
    private List<String> getListOfAttributeNames(List<Attribute> attributes){
        List<String> listOfAttributeNames = new ArrayList<String>();
             for(Attribute attribute : attributes){
                listOfAttributeNames.add(attribute.getName());  
             }
             LOGGER.log(Level.INFO,"-- getListOfAttributeNames() = " + listOfAttributeNames.toString());
             return listOfAttributeNames;
    }

    /**
     * Builds the enriched table. For each kept candidate table and each of its columns, a new
     * column is added to a materialized clone of the query table. It is filled row by row from
     * candidate rows whose subject id value matches a query row's subject id value under the
     * chosen method. The table is then pruned, rebuilt and retyped, the surviving tables are
     * picked, and a new set is returned with the fused table and the column-to-table map filled
     * in.
     */
    private SetOfCollectionAndList fuse(SetOfCollectionAndList setOfCollectionAndList) {
        long startTimeMilliseconds = System.currentTimeMillis(); 
        boolean useMaps = false;
        // Clone the query table to form the core of the new fused table
        ExampleSet cloneOfQueryTable1 = (ExampleSet) queryTable.clone();
        // materialize the clone in memory so that new attributes can be added to its example table
        ExampleSet cloneOfQueryTable = MaterializeDataInMemory.materializeExampleSet(cloneOfQueryTable1);
        
        // Names of columns added as regular attributes. Only these are later checked against the
        // minimum density, so detected subject id columns are exempt.
        List<String> listOfAttributeAddedByFusion = new ArrayList<String>();
        // Maps each added column name to the position of its source table in the collection being
        // fused. After pruning, it decides which tables survive.
        Map< String, Integer > newAttributeNameToCollectionIndex = new HashMap< String, Integer>(); 
        // Every name in the fused table, original and added. Each new column name is checked
        // against it so that it is unique.
        List<String> listOfQueryTableAttributeNames = new ArrayList<String>();
        Iterator<Attribute> iteratorOfQueryTableAttributes = cloneOfQueryTable.getAttributes().allAttributes();
        while(iteratorOfQueryTableAttributes.hasNext()){
            Attribute attribute = iteratorOfQueryTableAttributes.next();
            listOfQueryTableAttributeNames.add(attribute.getName());
        }
        IOObjectCollection<ExampleSet> tablesWithAcceptableThresholds = setOfCollectionAndList.getCollection();
        List<String> subjectIdsOfTablesWithAcceptableThresholds = setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute();
        int indexOfSubjectIdsOfTables = 0;
        Iterator<ExampleSet> collectionIterator = tablesWithAcceptableThresholds.getObjects().iterator();
        // One suffix counter for the whole run, not one per name. If 'population' clashes first it
        // becomes 'population_1', and a later clash of 'population' becomes 'population_2'. If
        // that name is also taken, the next suffix is appended to it, giving 'population_2_3'.
        long attributeNameSuffix = 0;
        // Taken from the clone, so ids are read from the same rows that receive the new values.
        Attribute subjectIdAttributeOfQueryTable = cloneOfQueryTable.getAttributes().get(subjectIdAttributeNameOfQueryTable);
        // Falls back to position 1, Contains, if the parameter cannot be read. The same method is
        // used for column names and for row ids.
        int chosenMethod=1;
        try {
            chosenMethod = getParameterAsInt(PARAMETER_SUBJECT_ID_MATCHING_METHOD);
            useMaps = getParameterAsBoolean(PARAMETER_USE_CACHE_FOR_FUSION);
            LOGGER.log(Level.INFO,"++ Use of Cache for Fusion = " +useMaps);
        } catch (UndefinedParameterError e) {
              e.printStackTrace();
        } 
        // indexOfSubjectIdsOfTables goes up once per table. It is both the table's position in the
        // collection and the index of its matched subject id name.
        while(collectionIterator.hasNext()){
              ExampleSet candidateTable = (ExampleSet)collectionIterator.next();
              // caches mapping subject id values to the matched examples of the other table
              Map<String,Example> subjectIdValueOfCandidateToExampleOfQueryTable = new HashMap<>();
              // Used only while the cache parameter is on. The first column of a table scans and
              // fills them, and every later column of that table reads only from them, so a row
              // left unpaired by the first scan gets no value in later columns. Keys are trimmed
              // but keep their case.
              Map<String,Example> subjectIdValueOfQueryToExampleOfCandidateTable = new HashMap<>();
              // Counts processed columns, but only while caching. With the cache off it stays 0
              // and every column repeats the full scan.
              int attributeIndexOfCandidateTable = 0;
              // iterate over each attribute for each candidate table and then over each of its instance(s)
              Iterator<Attribute> attributesOfCandidateTable = candidateTable.getAttributes().allAttributes();
              while(attributesOfCandidateTable.hasNext()){
                  Attribute attributeOfCandidateTable = attributesOfCandidateTable.next();
                  String newAttributeName = attributeOfCandidateTable.getName();
                  String newAttributeNameSuffixed =  newAttributeName;
                  // Loops until the name is free. Each round takes the next value of the shared
                  // counter and appends it to the current candidate name.
                  while(listOfQueryTableAttributeNames.contains(newAttributeNameSuffixed)){
                        LOGGER.log(Level.INFO,"**Attribute: " + newAttributeNameSuffixed + " EXISTS already, incrementing suffix");
                        attributeNameSuffix=attributeNameSuffix+1;
                        newAttributeNameSuffixed = newAttributeNameSuffixed + "_" + attributeNameSuffix;
                  }
                  // Recorded at once, so two columns with the same name in one run get distinct
                  // names.
                  listOfQueryTableAttributeNames.add(newAttributeNameSuffixed);
                  Attribute newAttribute = AttributeFactory.createAttribute(newAttributeNameSuffixed,1);
                  // the empty marker is mapped first so that values which are never set read as the empty marker
                  newAttribute.getMapping().mapString(EMPTY_NOMINAL_MARKER);
                  LOGGER.log(Level.INFO,"**Adding New Attribute: " + newAttribute.getName());
                  // Added to the underlying example table. The role assignment below decides
                  // whether it appears in the clone's attribute view as a detected subject id or
                  // as a regular column.
                  cloneOfQueryTable.getExampleTable().addAttribute(newAttribute); 
                    /*
                     * To track which table has the 'focus' new attribute
                     * updated by fusion, it is maintained in a map.
                     */
                     newAttributeNameToCollectionIndex.put(newAttributeNameSuffixed, indexOfSubjectIdsOfTables);
                  // if the current attribute happens to be the subject id attribute matched in candidate table, 
                  // then assign it a special 'Detected Subject Id-' role
                  if(subjectIdMatchConfirmed(newAttributeName.trim().toLowerCase(),subjectIdsOfTablesWithAcceptableThresholds.get(indexOfSubjectIdsOfTables).trim().toLowerCase(),chosenMethod)){
                     // The column's name was compared with the id name recorded for its table,
                     // using the detection method. With similarity methods more than one column of
                     // a table can pass, and each passing column is given this role name. The name
                     // carries the table's position, as in 'Detected Subject Id-2' for the third
                     // table.
                     String nameOfRole = SPECIAL_ATTRIBUTE_ROLE_NAME_SUBJECT_ID+indexOfSubjectIdsOfTables;  
                     cloneOfQueryTable.getAttributes().setSpecialAttribute(newAttribute, nameOfRole);  
                     LOGGER.log(Level.INFO,"**Attribute Role = Special ");
                  }    
                  else {
                     LOGGER.log(Level.INFO,"**Attribute Role = Regular ");
                     // set the attribute as a regular attribute
                     cloneOfQueryTable.getAttributes().addRegular(newAttribute);
                     // adding to list of regular attribtues that were added to the query table by the data fusion operator
                     listOfAttributeAddedByFusion.add(newAttribute.getName());   
                  }
                  /***** Creating Annotation (Source) for each new attribute added to Query Table *****/
                  String tableAnnotationValue = null;
                  // A title that is missing becomes the text null inside the source annotation,
                  // because concatenating a null reference yields 'null'.
                  String documentAnnotationValue = null; 
                  if((candidateTable.getAnnotations() != null) && (candidateTable.getAnnotations().size()>0) ){
                           if(candidateTable.getAnnotations().getAnnotation(ANNOTATION_TABLE)!=null){
                                 tableAnnotationValue=candidateTable.getAnnotations().getAnnotation(ANNOTATION_TABLE);
                           }
                           if(candidateTable.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT)!=null){
                           documentAnnotationValue=candidateTable.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT);
                           }
                  }
                  // resetAnnotations matches the key format 'Attribute : <name>' against current
                  // column names. Changing it here without changing it there drops every source
                  // annotation.
                  Annotations annotations = new Annotations();
                  annotations.setAnnotation("Attribute : "+newAttribute.getName(), "Source: {"+ANNOTATION_TABLE+" = "+ tableAnnotationValue + "} , {"+ANNOTATION_DOCUMENT+" = " + documentAnnotationValue +"}");
                  cloneOfQueryTable.getAnnotations().addAll(annotations);
                  /*************************************************************************************************/
                  // Acquiring subject Id attribute of current candidate table                                            
                  Attribute subjectIdAttributeOfCandidateTable = candidateTable.getAttributes().get(subjectIdsOfTablesWithAcceptableThresholds.get(indexOfSubjectIdsOfTables));
                  String currentAttributeValueOfCandidateTable = null;
                  // Picks the side that drives the scan. Strictly fewer candidate rows drives from
                  // the candidate side; otherwise the query side drives. Detection used <= for the
                  // same split, so tables of equal size are scanned from the query side here but
                  // from the candidate side there.
                  if(candidateTable.size() < cloneOfQueryTable.size()){
                    LOGGER.log(Level.INFO,"*FUSION: Candidate Table is Smaller*");    
                      // Each candidate row is compared with every query row. A missing id on
                      // either side, meaning null, blank after trim or '?', never matches.
                      for(Example exampleOfCandidateTable:candidateTable){
                         String subjectIdValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable);
                         currentAttributeValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
                         Example bestMatchedExampleOfClonedQueryTable = null;
                         // Full scan when this is the table's first column or caching is off.
                         // Otherwise only the cache built during the first column is consulted.
                         if (attributeIndexOfCandidateTable==0 || !useMaps  ){
                             // Keyed by the candidate row's id, trimmed and lower-cased, and
                             // collecting every matching query id. It is recreated for each
                             // candidate row, so it holds at most that one key.
                             Map<String, ArrayList<String> > mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String> >();
                             for(Example exampleOfClonedQueryTable : cloneOfQueryTable){
                                 String subjectIdValueOfQueryTable = exampleOfClonedQueryTable.getValueAsString(subjectIdAttributeOfQueryTable);
                                 if (!isMissingSubjectIdValue(subjectIdValueOfQueryTable) && !isMissingSubjectIdValue(subjectIdValueOfCandidateTable) && subjectIdMatchConfirmed(subjectIdValueOfQueryTable.trim().toLowerCase(),subjectIdValueOfCandidateTable.trim().toLowerCase(),chosenMethod)){
                                   if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())){
                                      ArrayList<String> listOfMatchedInstancesInQueryTable =  new ArrayList<String>();
                                      listOfMatchedInstancesInQueryTable.add(subjectIdValueOfQueryTable.trim().toLowerCase());
                                      mapOfMultipleSubjectIdInstances.put(subjectIdValueOfCandidateTable.trim().toLowerCase(), listOfMatchedInstancesInQueryTable);
                                      // The first matching query row is remembered as the match.
                                      // Further matches only extend the list, which leads to
                                      // conflict resolution below.
                                      bestMatchedExampleOfClonedQueryTable = exampleOfClonedQueryTable;
                                      if(useMaps){
                                      subjectIdValueOfCandidateToExampleOfQueryTable.put(subjectIdValueOfCandidateTable.trim(), bestMatchedExampleOfClonedQueryTable);
                                      }
                                    }else{
                                      ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
                                      listOfMatchedInstancesInQueryTable.add(subjectIdValueOfQueryTable.trim().toLowerCase());
                                    }
                                }
                            }
                            // A single match writes straight into the first matching query row.
                            // Several matches are resolved by the similarity of the id strings.
                            // Under Contains, candidate 'paris' matches query 'paris' and 'paris
                            // texas'; Jaccard gives 1.0 and 5/9, so 'paris' is chosen. If no id
                            // scores above 0, the candidate row is skipped.
                            ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
                          if(listOfMatchedInstancesInQueryTable!=null && listOfMatchedInstancesInQueryTable.size()>0){
                           if(listOfMatchedInstancesInQueryTable.size()==1){
                              // Candidate rows are processed in order, so when two candidate rows
                              // land on the same query row, the later one's value overwrites the
                              // earlier one.
                              bestMatchedExampleOfClonedQueryTable.setValue(newAttribute, currentAttributeValueOfCandidateTable);
                          }else{
                           /* If you get multiple matches of subject id instance in query table against 
                            * a subject id instance in the candidate table, resolve conflict */
                             bestMatchedExampleOfClonedQueryTable = getBestMatchedExampleOfClonedQueryTable(cloneOfQueryTable, subjectIdValueOfCandidateTable.trim().toLowerCase(), listOfMatchedInstancesInQueryTable);
                             if(bestMatchedExampleOfClonedQueryTable == null){
                                 continue;
                             }
                             bestMatchedExampleOfClonedQueryTable.setValue(newAttribute, currentAttributeValueOfCandidateTable);
                          if(useMaps){
                            // With caching on, the resolved row replaces the first match stored
                            // above, so later columns follow the resolution.
                            subjectIdValueOfCandidateToExampleOfQueryTable.put(subjectIdValueOfCandidateTable.trim(), bestMatchedExampleOfClonedQueryTable);
                          }}}
                          }else if(useMaps && subjectIdValueOfCandidateToExampleOfQueryTable.containsKey(subjectIdValueOfCandidateTable.trim())){
                             // Cached path: a candidate id not stored during the first column's
                             // scan leaves this column unset for that row, and the cell keeps the
                             // empty marker.
                             bestMatchedExampleOfClonedQueryTable = subjectIdValueOfCandidateToExampleOfQueryTable.get(subjectIdValueOfCandidateTable.trim());
                             bestMatchedExampleOfClonedQueryTable.setValue(newAttribute, currentAttributeValueOfCandidateTable);
                         }
                        }}
                  else {
                    LOGGER.log(Level.INFO,"*FUSION: Query Table is Smaller*");
                      // Each query row is compared with every candidate row, using the same
                      // missing-value rules. The map is keyed by the query row's id and collects
                      // the matching candidate ids.
                      for(Example exampleOfClonedQueryTable : cloneOfQueryTable){                    
                          String subjectIdValueOfQueryTable = exampleOfClonedQueryTable.getValueAsString(subjectIdAttributeOfQueryTable);
                          String bestCandidateValue = null;                              
                          Example bestMatchedExampleOfCandidateTable = null;
                          if(attributeIndexOfCandidateTable==0 || !useMaps){
                            Map<String, ArrayList<String> > mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String> >();
                            for(Example exampleOfCandidateTable : candidateTable){
                               String subjectIdValueOfCandidateTable = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable);
                               if (!isMissingSubjectIdValue(subjectIdValueOfQueryTable) && !isMissingSubjectIdValue(subjectIdValueOfCandidateTable) && subjectIdMatchConfirmed(subjectIdValueOfQueryTable.trim().toLowerCase(),subjectIdValueOfCandidateTable.trim().toLowerCase(),chosenMethod)){                                    
                                   if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfQueryTable.trim().toLowerCase())){
                                      ArrayList<String> listOfMatchedInstancesInCanditateTable = new ArrayList<String>();
                                      listOfMatchedInstancesInCanditateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
                                      mapOfMultipleSubjectIdInstances.put(subjectIdValueOfQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCanditateTable );
                                      // The first matching candidate row goes into the cache.
                                      // Later matches only extend the list.
                                      bestMatchedExampleOfCandidateTable = exampleOfCandidateTable;
                                      if(useMaps){
                                         subjectIdValueOfQueryToExampleOfCandidateTable.put(subjectIdValueOfQueryTable.trim(), bestMatchedExampleOfCandidateTable);
                                        }
                                   }
                                   else{
                                      ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfQueryTable.trim().toLowerCase());
                                      listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
                                    } 
                               }} 
                               // With one match, the value is fetched again by looking up that
                               // candidate id among all candidate rows. The lookup lands on the
                               // row it came from, because any other row with the same id would
                               // also have matched. The value is trimmed here but not on the
                               // conflict or cached paths.
                               ArrayList<String> listOfMatchedInstancesInCandidateTable= mapOfMultipleSubjectIdInstances.get(subjectIdValueOfQueryTable.trim().toLowerCase());
                               if(listOfMatchedInstancesInCandidateTable!=null && listOfMatchedInstancesInCandidateTable.size()>0){
                               if(listOfMatchedInstancesInCandidateTable.size()==1){
                                 String subjectIdValueOfCandidateTable = listOfMatchedInstancesInCandidateTable.get(0);
                                 bestCandidateValue = getValueOfAttributeOfThisSubjectIdInstance(subjectIdAttributeOfCandidateTable, subjectIdValueOfCandidateTable, attributeOfCandidateTable,candidateTable);                                                
                                 exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);
                               }
                               else {
                                 // Conflict Resolution when there are multiple matches of subject id instances between a candidate table and query table
                                 bestMatchedExampleOfCandidateTable=getBestMatchedExampleOfCandidateTable(subjectIdValueOfQueryTable.trim().toLowerCase(),listOfMatchedInstancesInCandidateTable,subjectIdAttributeOfCandidateTable,candidateTable);
                                 bestCandidateValue = bestMatchedExampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
                                 exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);
                                 if(useMaps){
                                    subjectIdValueOfQueryToExampleOfCandidateTable.put(subjectIdValueOfQueryTable.trim(), bestMatchedExampleOfCandidateTable);
                                 }
                            }
                            }}
                          else if(useMaps && subjectIdValueOfQueryToExampleOfCandidateTable.containsKey(subjectIdValueOfQueryTable.trim())){
                                bestMatchedExampleOfCandidateTable = subjectIdValueOfQueryToExampleOfCandidateTable.get(subjectIdValueOfQueryTable.trim());
                                bestCandidateValue = bestMatchedExampleOfCandidateTable.getValueAsString(attributeOfCandidateTable);
                                exampleOfClonedQueryTable.setValue(newAttribute, bestCandidateValue);   
                          }
                   }}
                  if (useMaps){
                      attributeIndexOfCandidateTable++;
                  }
                }  //// ending loop of Attribute for a candidate table 
                indexOfSubjectIdsOfTables++;
       } ///// ending loop for all tables of the collection 
        
        // removing the subjectId attributes detected in the candidate table(s) unless the user chose to show them
        cloneOfQueryTable = removeMatchedSubjectIdsPerUserSelection(cloneOfQueryTable);
           
       // replace empty nominal marker values (created during fusion) by missing values
       cloneOfQueryTable = discardEmptyNominalMarkerValues(cloneOfQueryTable);
           
       // removing Regular attributes (created during fusion) that contribute less than the minimum density
       cloneOfQueryTable = removeAttributesWithLowContributedDensity(cloneOfQueryTable,listOfAttributeAddedByFusion);
       
       // Removing annotations of non-existing attributes
       cloneOfQueryTable = resetAnnotations(cloneOfQueryTable);

        // at this point the actual fused table has been created, so typing must be applied
        cloneOfQueryTable = guessTypes(cloneOfQueryTable);
        // cleaning nominal attribute indices map of irrelevant attribtue names
        newAttributeNameToCollectionIndex = updateAttributeNameToCollectionIndexMap(newAttributeNameToCollectionIndex, cloneOfQueryTable);

        // The order of the steps above matters. Empty-marker cells must become missing values
        // before the density check, or they would count as filled. Type guessing runs after the
        // rebuild because the rebuild stores every value through a string mapping. The collection
        // and name list pass through unchanged; pruning below decides which tables stay.
        SetOfCollectionAndList filteredEverything = new SetOfCollectionAndList();
        filteredEverything.setCollection( setOfCollectionAndList.getCollection() );
        filteredEverything.setNameOfMatchedSubjectIdAttribute( setOfCollectionAndList.getNameOfMatchedSubjectIdAttribute() );
        filteredEverything.setFusedTable( cloneOfQueryTable );
        filteredEverything.setAttributeNameToCollectionIndex( newAttributeNameToCollectionIndex );
        
        // Apply Correlation by discarding some added attributes (and the corresponding tables of the filtered collection)
        boolean applyCorrelatoin = false;
        applyCorrelatoin = getParameterAsBoolean(PARAMETER_APPLY_CORRELATION_FILTER);
        // Both paths drop the tables whose columns no longer appear and remove those tables'
        // detected subject id columns. The correlation path first also removes added columns that
        // correlate weakly with the target.
        if (!applyCorrelatoin){
            // then simply remove regular attributes and corresponding tables that are to be updated based on nominal index map
            filteredEverything = cleanFusedTableBeforeCorrelationApplied( filteredEverything );
        }else{
            // Apply weighting by correlation
            filteredEverything = applyAttributeWeightsByCorrelation( filteredEverything );
        }

        long endTimeMilliseconds = System.currentTimeMillis();
        LOGGER.log(Level.INFO,"Fusion Time = "+ (endTimeMilliseconds - startTimeMilliseconds) +" milli seconds");
        
        return filteredEverything;
    }
    
    /**
     * Returns a new map holding only the entries whose key equals, with case, the trimmed name of
     * some column still in the table. The input map is only read. The cost is the number of keys
     * times the number of columns.
     */
    private Map<String, Integer> updateAttributeNameToCollectionIndexMap(
            Map<String, Integer> attributeNameToCollectionIndexMap, ExampleSet fusedTable) {
        Map<String, Integer> newMap = new HashMap< String, Integer >();
        Set< String > keys = attributeNameToCollectionIndexMap.keySet();
        for(String key: keys){
            Iterator<Attribute> attributes = fusedTable.getAttributes().allAttributes();
            boolean keepKey = false;
            while( attributes.hasNext() ){
                Attribute attribute = attributes.next();
                if( key.equals( attribute.getName().trim() ) ){
                    keepKey = true;
                    break;
                }
            }
            if( keepKey ){
               newMap.put( key, attributeNameToCollectionIndexMap.get(key) );
            }
        }
        return newMap;
    }

    /**
     * Removes columns whose correlation weight against the chosen target is below the minimum,
     * keeps only the tables that still contribute a column, and strips the detected subject id
     * columns of the dropped tables. The weight check never removes a column named like an
     * original query column. If the target cannot be found, no column is removed, but the table
     * selection still runs.
     */
    private SetOfCollectionAndList applyAttributeWeightsByCorrelation(SetOfCollectionAndList setBeforeApplyingCorrelation){
        boolean applyCorrelatoin = false;
        double acceptableCorrelationWeight = 0;
        SetOfCollectionAndList setAfterApplyingCorrelation = setBeforeApplyingCorrelation;
        ExampleSet reducedFusedTable = null;
            try {
                applyCorrelatoin = getParameterAsBoolean(PARAMETER_APPLY_CORRELATION_FILTER);
                acceptableCorrelationWeight = getParameterAsDouble(PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT);            
        } catch (UndefinedParameterError e) {
              e.printStackTrace();
        } 
         // Read again here; doWork's path through fuse calls this method only when the flag is on.
         if ( applyCorrelatoin )
         {  
             ExampleSet fusedTable=setBeforeApplyingCorrelation.getFusedTable();
             // The target gets the label role on this clone, not on the table passed in. Weights
             // are computed on the clone.
             reducedFusedTable =  (ExampleSet) fusedTable.clone();
            try {
               CorrelationWeighting correlationWeightingOperator;
               correlationWeightingOperator = OperatorService.createOperator(CorrelationWeighting.class);
               Attributes attributesOfReducedFusedTable = reducedFusedTable.getAttributes();
               Iterator<Attribute> attributesOfFusedTable = fusedTable.getAttributes().allAttributes();
               // get the correlation attribute from the fused table
               Attribute correlationTargetAttribute =  attributesOfReducedFusedTable.get( getParameterAsString( PARAMETER_CORRELATION_ATTRIBUTE ), false );
               if(  correlationTargetAttribute != null )
               {
                attributesOfReducedFusedTable.setLabel(correlationTargetAttribute);
                LOGGER.log(Level.INFO,"CORRELATION: Set attribute " + correlationTargetAttribute.getName() + " to Role Label");              
                AttributeWeights weights = correlationWeightingOperator.calculateWeights( reducedFusedTable );
                LOGGER.log(Level.INFO, "CORRELATION: Size of Weights = " + weights.getSize() + " toResultString = " + weights.toResultString());
            while (attributesOfFusedTable.hasNext()){
               Attribute attribute = attributesOfFusedTable.next();
               // drop the attribute if its weight is below the specified acceptable correlation weight 
               if( weights.getWeight(attribute.getName()) < acceptableCorrelationWeight ){
                   boolean marker = false;
                   // Compared by trimmed, case-insensitive name against the untouched query table,
                   // so the query's own columns survive whatever their weight.
                   Iterator<Attribute> queryTableAllAttributes = queryTable.getAttributes().allAttributes();
                   // check if attribute to remove is an original attribute of the query table
                   while( queryTableAllAttributes.hasNext() ){
                       Attribute queryTableAttribute = queryTableAllAttributes.next();
                       if( queryTableAttribute.getName().trim().equalsIgnoreCase( attribute.getName().trim() ) ){
                           marker = true;
                       }
                   }
                   // remove attribute only if it is not an original attribute of query table
                   if( !marker ){
                   attributesOfReducedFusedTable.remove(attribute);
                   }
               }
               else if (Double.isNaN(weights.getWeight(attribute.getName()))){
                   LOGGER.log(Level.INFO, "CORRELATION: No Weight for Attribute with Name = " + attribute.getName());
               }
            }}
               else {
               LOGGER.log(Level.INFO, "CORRELATION:  Could not grab attribute");    
               }
            } catch (OperatorCreationException e) {
               e.printStackTrace();
            } catch (OperatorException e) {
               e.printStackTrace(); 
            }

            // update table annotations and set the possibly-reduced table as fused table of the SetOfCollections
            reducedFusedTable = resetAnnotations( reducedFusedTable );
            setAfterApplyingCorrelation.setFusedTable( reducedFusedTable );
            
            // And let's drop the irrelevant non-special attributes from the nominal indices map  
            Map< String, Integer > newAttributeNameToCollectionIndex = updateAttributeNameToCollectionIndexMap( setAfterApplyingCorrelation.getAttributeNameToCollectionIndex(), reducedFusedTable );
            // Collects the positions of tables that still contribute a column. Every attribute
            // yielded by Attributes.iterator() that has a map entry adds its table's position,
            // once per column, so duplicates are expected and are removed below.
            Attributes acceptableRegularAttributes = reducedFusedTable.getAttributes();
            List< Integer > listOfIndexOfCorrelatedTables = new ArrayList<Integer>();
			for (Iterator<Attribute> iterator = acceptableRegularAttributes.iterator(); iterator.hasNext();)
            {
				Attribute regularAttribute = (Attribute) iterator.next();
                String regularAttributeName = regularAttribute.getName().trim();
                Integer indexLocation = newAttributeNameToCollectionIndex.get( regularAttributeName );
                if( indexLocation != null ){
                listOfIndexOfCorrelatedTables.add(indexLocation);
                }
            }            
            // remove non correlated tables
            IOObjectCollection<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTables = setAfterApplyingCorrelation.getCollection();
            List<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTablesAsList = collectionWithPossiblyRedundantPreCorrelationTables.getObjects();
            // Tables are added in the order their positions first appear in that scan, which need
            // not be the original order. The map values keep counting positions in the collection
            // as it was before this rebuild.
            IOObjectCollection<ExampleSet> newSubSetCollection =  new IOObjectCollection();
            List<Integer> listOfTableIndicesAlreadyAddedToSubSetCollection = new ArrayList<Integer>();
            for( int i=0; i<listOfIndexOfCorrelatedTables.size(); i++ )
            {
               int indexValueThatCounts = listOfIndexOfCorrelatedTables.get( i );
               if( !listOfTableIndicesAlreadyAddedToSubSetCollection.contains( indexValueThatCounts ) )
               {
               ExampleSet exampleSetThatCounts = collectionWithPossiblyRedundantPreCorrelationTablesAsList.get( indexValueThatCounts );
               newSubSetCollection.add( exampleSetThatCounts );
               listOfTableIndicesAlreadyAddedToSubSetCollection.add( indexValueThatCounts );
               }
            }
            // update the tables collection of the set of collection and list object
            setAfterApplyingCorrelation.setCollection( newSubSetCollection );
            
            // remove all attributes from the reduced fused table that are special subject id attributes of non-correlated tables
            ExampleSet cloneOfFusedCorrelatedTable = ( ExampleSet ) reducedFusedTable.clone();
            Iterator<AttributeRole> possiblyRedundantSpecialAttributes = reducedFusedTable.getAttributes().specialAttributes();
            while( possiblyRedundantSpecialAttributes.hasNext() ){
            	  Attribute specialAttribute = possiblyRedundantSpecialAttributes.next().getAttribute();
            	  String specialAttributeName = specialAttribute.getName();
            	  Integer indexOfTableOfSpecialAttribute = newAttributeNameToCollectionIndex.get( specialAttributeName.trim() );
            	  if( indexOfTableOfSpecialAttribute != null ){
            		  if( !listOfIndexOfCorrelatedTables.contains( indexOfTableOfSpecialAttribute ) ){
            			  cloneOfFusedCorrelatedTable.getAttributes().remove( specialAttribute );
            		  }
            	  }
            }
            
            // update table annotations and set the fused table of the SetOfCollections
            cloneOfFusedCorrelatedTable = resetAnnotations( cloneOfFusedCorrelatedTable );
            setAfterApplyingCorrelation.setFusedTable( cloneOfFusedCorrelatedTable );
            
            // update the nominal indices map
            Map< String, Integer > newMap = updateAttributeNameToCollectionIndexMap( newAttributeNameToCollectionIndex, cloneOfFusedCorrelatedTable );
            setAfterApplyingCorrelation.setAttributeNameToCollectionIndex( newMap );
         } /// if parameter that enables appying correlation needs to be true for rest of the processing
        return setAfterApplyingCorrelation;
    }

    
	/**
	 * Same table selection as the correlation path, but without weighting. A table stays only if
	 * at least one attribute yielded by Attributes.iterator() over the fused table maps to it. If
	 * no such column maps to table 2, for example because both columns added from it were too
	 * sparse, table 2 leaves the collection and its mapped detected id column is removed.
	 */
	private SetOfCollectionAndList cleanFusedTableBeforeCorrelationApplied(
			SetOfCollectionAndList setOfCollectionAndList) {

		// The map is first narrowed to columns that still exist, so a pruned column cannot keep
		// its table alive.
		Map< String, Integer > newAttributeNameToCollectionIndex = updateAttributeNameToCollectionIndexMap( setOfCollectionAndList.getAttributeNameToCollectionIndex(), setOfCollectionAndList.getFusedTable() );
        Attributes acceptableRegularAttributes = setOfCollectionAndList.getFusedTable().getAttributes();
        List< Integer > listOfIndexOfMatchedTables = new ArrayList<Integer>();
		for (Iterator<Attribute> iterator = acceptableRegularAttributes.iterator(); iterator.hasNext();)
        {
			Attribute regularAttribute = (Attribute) iterator.next();
            String regularAttributeName = regularAttribute.getName().trim();
            Integer indexLocation = newAttributeNameToCollectionIndex.get( regularAttributeName );
            if( indexLocation != null ){
            listOfIndexOfMatchedTables.add(indexLocation);
            }
        }            
        // remove tables
        IOObjectCollection<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTables = setOfCollectionAndList.getCollection();
        List<ExampleSet> collectionWithPossiblyRedundantPreCorrelationTablesAsList = collectionWithPossiblyRedundantPreCorrelationTables.getObjects();
        ExampleSet fusedTable = setOfCollectionAndList.getFusedTable();
        // The new collection follows the order in which table positions first appear, and the map
        // values still count positions in the collection that was passed in.
        IOObjectCollection<ExampleSet> newSubSetCollection =  new IOObjectCollection();
        List<Integer> listOfTableIndicesAlreadyAddedToSubSetCollection = new ArrayList<Integer>();
        for( int i=0; i<listOfIndexOfMatchedTables.size(); i++ )
        {
           int indexValueThatCounts = listOfIndexOfMatchedTables.get( i );
           if( !listOfTableIndicesAlreadyAddedToSubSetCollection.contains( indexValueThatCounts ) )
           {
           ExampleSet exampleSetThatCounts = collectionWithPossiblyRedundantPreCorrelationTablesAsList.get( indexValueThatCounts );
           newSubSetCollection.add( exampleSetThatCounts );
           listOfTableIndicesAlreadyAddedToSubSetCollection.add( indexValueThatCounts );
           }
        }
        // populate the tables collection in the set of collections object with a possibly-reduced collection
        setOfCollectionAndList.setCollection( newSubSetCollection );
        
        // remove all attributes from the reduced fused table that are special subject id attributes of non-correlated tables
        ExampleSet cloneOfFusedCorrelatedTable = ( ExampleSet ) fusedTable.clone();
        // Removals go to the clone while the special roles of fusedTable are iterated. A special
        // column without a map entry stays.
        Iterator<AttributeRole> possiblyRedundantSpecialAttributes = fusedTable.getAttributes().specialAttributes();
        while( possiblyRedundantSpecialAttributes.hasNext() ){
        	  Attribute specialAttribute = possiblyRedundantSpecialAttributes.next().getAttribute();
        	  String specialAttributeName = specialAttribute.getName();
        	  Integer indexOfTableOfSpecialAttribute = newAttributeNameToCollectionIndex.get( specialAttributeName.trim() );
        	  if( indexOfTableOfSpecialAttribute != null ){
        		  if( !listOfIndexOfMatchedTables.contains( indexOfTableOfSpecialAttribute ) ){
        			  cloneOfFusedCorrelatedTable.getAttributes().remove( specialAttribute );
        		  }
        	  }
        }
        
        // update table annotations and set the fused table of the SetOfCollections
        cloneOfFusedCorrelatedTable = resetAnnotations( cloneOfFusedCorrelatedTable );
        setOfCollectionAndList.setFusedTable( cloneOfFusedCorrelatedTable );
        
        // update the nominal indices map
        Map< String, Integer > newMap = updateAttributeNameToCollectionIndexMap( newAttributeNameToCollectionIndex, cloneOfFusedCorrelatedTable );
        setOfCollectionAndList.setAttributeNameToCollectionIndex( newMap );

        return setOfCollectionAndList;
	}

	// Scraping annotations of non-existing attributes from the fused table
	private ExampleSet resetAnnotations(ExampleSet fusedTableWithNecessaryAttribtuesOnly) {
		// Works on a clone. An annotation stays only if its key equals 'Attribute : <name>' for a
		// current column, ignoring case. Every other key is removed, including annotations carried
		// over from the query table itself.
		ExampleSet fusedTableWithReducedAnnotations = (ExampleSet)fusedTableWithNecessaryAttribtuesOnly.clone();
		Annotations attributeAnnotations=new Annotations();
        Iterator<Attribute> attributes = fusedTableWithNecessaryAttribtuesOnly.getAttributes().allAttributes();
        LOGGER.log(Level.INFO,"Attribute Annotations = " + attributeAnnotations.size());
      
        Set<String> keysOfTableAnnotations = fusedTableWithNecessaryAttribtuesOnly.getAnnotations().keySet();
        for( String key : keysOfTableAnnotations ){
            boolean marker = false;
            attributes = fusedTableWithNecessaryAttribtuesOnly.getAttributes().allAttributes();
            while( attributes.hasNext() ){
                Attribute tempAttribute = attributes.next();
                if( key.equalsIgnoreCase( "Attribute : "+tempAttribute.getName() ) ){
                    marker = true;
                }    
            }
            if( !marker ){
               fusedTableWithReducedAnnotations.getAnnotations().removeAnnotation(key);   
            }    
        }
        return fusedTableWithReducedAnnotations;
	}

    /**
     * Runs GuessValueTypes, created directly with this operator's description, over the fused
     * table with the chosen decimal point character. If any operator error occurs, a warning is
     * logged and the untyped table is returned.
     */
    private ExampleSet guessTypes(ExampleSet fusedExampleSet) {
		ExampleSet typedFusedExampleSet = fusedExampleSet;
        GuessValueTypes valueGuesser = new GuessValueTypes(getOperatorDescription());
        try{    
            valueGuesser.setParameter("decimal_point_character", getParameterAsString(PARAMETER_DECIMAL_POINT_DELIMITER));
            typedFusedExampleSet = valueGuesser.apply(fusedExampleSet);
        } catch (OperatorException e) {
            LOGGER.log(Level.WARNING, "Error in GuessValueTypes: "+e.getMessage());
            e.printStackTrace();
        }
		return typedFusedExampleSet;
    }

    /**
     * Scores each listed candidate id against the query id with the chosen resolution method and
     * keeps the strictly highest, so ties go to the earlier id and a list that scores all zero
     * chooses nothing. It then returns the last candidate row whose trimmed id equals the chosen
     * one, ignoring case, or null if nothing was chosen.
     */
    private Example getBestMatchedExampleOfCandidateTable(String subjectIdValueOfQueryTable, ArrayList<String> listOfMatchedInstancesInCandidateTable, Attribute subjectIdAttributeOfCandidateTable, ExampleSet candidateTable) {
        double highestSimilarity=0;
        String chosenInstanceValueOfCandidateTable = null;  
        for(String candidateTableInstanceValue : listOfMatchedInstancesInCandidateTable){
            double similarity=0;
            try {
                if(getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD)==RESOLUTION_METHOD_JACCARD){
                    // Jaccard Similarity
                    similarity = getJaccardSimilarityOfTwoStrings(subjectIdValueOfQueryTable, candidateTableInstanceValue);      
                }else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD)==RESOLUTION_METHOD_LEVENSHTEIN){
                    similarity = getLevenshteinSimilarityOfTwoStrings(subjectIdValueOfQueryTable, candidateTableInstanceValue);      
                }else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD)==RESOLUTION_METHOD_JAROWINKLER){
                    similarity = getJaroWinklerSimilarityOfTwoStrings(subjectIdValueOfQueryTable, candidateTableInstanceValue);      
                }
            } catch (UndefinedParameterError e) {
                e.printStackTrace();
            }
            // Under Levenshtein, query 'new york' scores 1-5/13 ≈ 0.62 against 'new york city' and
            // 1-4/8 = 0.5 against 'york', so 'new york city' wins.
            if( similarity > highestSimilarity){
               highestSimilarity = similarity ;
               chosenInstanceValueOfCandidateTable = candidateTableInstanceValue;
            }    
        }
        Example bestMatchedExampleOfCandidateTable = null;
        for(Example example : candidateTable){  
            String subjectIdValue = example.getValueAsString(subjectIdAttributeOfCandidateTable).trim();
            if(subjectIdValue.equalsIgnoreCase(chosenInstanceValueOfCandidateTable)){
               bestMatchedExampleOfCandidateTable = example;
            }
         }
      return bestMatchedExampleOfCandidateTable;
    }

    /**
     * A linear scan that returns the trimmed value of the given column from the last row whose
     * trimmed id equals the given id, ignoring case. It returns null if no row matches.
     */
    private String getValueOfAttributeOfThisSubjectIdInstance(
                   Attribute subjectIdAttributeOfCandidateTable,
                   String subjectIdValueOfCandidateTable,
                   Attribute attributeOfCandidateTable,
                   ExampleSet candidateTable) {
          String valueOfDesiredAttribute=null;
          for(Example exampleOfCandidateTable : candidateTable){  
              String subjectIdValue = exampleOfCandidateTable.getValueAsString(subjectIdAttributeOfCandidateTable).trim();
              if(subjectIdValue.equalsIgnoreCase(subjectIdValueOfCandidateTable)){
                valueOfDesiredAttribute = exampleOfCandidateTable.getValueAsString(attributeOfCandidateTable).trim();   
              }
          }
          return valueOfDesiredAttribute;
    }

    /**
     * Finds the query's subject id column in the clone by trimmed, case-insensitive name and picks
     * the listed query id most similar to the candidate id. It returns the first clone row that
     * holds that id, or null if no listed id scored above 0; the caller then skips the candidate
     * row.
     */
    private Example getBestMatchedExampleOfClonedQueryTable(ExampleSet cloneOfQueryTable, String subjectIdValueOfCandidateTable, ArrayList<String> listOfMatchedInstancesInQueryTable) {
        Iterator<Attribute> iteratorOfQueryTableAttributes = cloneOfQueryTable.getAttributes().allAttributes(); 
        Attribute subjectIdAttribute = null; 
        while( iteratorOfQueryTableAttributes.hasNext() ){
            Attribute attribute = iteratorOfQueryTableAttributes.next();
            if ( attribute.getName().trim().equalsIgnoreCase(subjectIdAttributeNameOfQueryTable.trim()) ){
             subjectIdAttribute = attribute;
             break; /// as soon as we find the subject id attribute of clone, exit loop
            }
        }
        double highestSimilarity=0;
        String chosenInstanceValueOfQueryTable = null;    
        for(String queryTableCandidateInstanceValue : listOfMatchedInstancesInQueryTable){
            double similarity=0;
            try {                
                if(getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD)==RESOLUTION_METHOD_JACCARD){
                    // Jaccard Similarity
                    similarity = getJaccardSimilarityOfTwoStrings(subjectIdValueOfCandidateTable, queryTableCandidateInstanceValue.trim().toLowerCase());      
                }else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD)==RESOLUTION_METHOD_LEVENSHTEIN){
                    similarity = getLevenshteinSimilarityOfTwoStrings(subjectIdValueOfCandidateTable, queryTableCandidateInstanceValue.trim().toLowerCase());      
                }else if (getParameterAsInt(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD)==RESOLUTION_METHOD_JAROWINKLER){
                    similarity = getJaroWinklerSimilarityOfTwoStrings(subjectIdValueOfCandidateTable, queryTableCandidateInstanceValue.trim().toLowerCase());      
                }
            } catch (UndefinedParameterError e) {
                e.printStackTrace();
            }
            if( similarity > highestSimilarity){
               highestSimilarity = similarity ;
               chosenInstanceValueOfQueryTable = queryTableCandidateInstanceValue;
            }    
        }
        String subjectIdAttributeValue=null;
        Example chosenExample = null;
        for(Example example : cloneOfQueryTable){
          subjectIdAttributeValue = example.getValueAsString(subjectIdAttribute).trim();
          if(subjectIdAttributeValue.equalsIgnoreCase(chosenInstanceValueOfQueryTable)){
             chosenExample = example;
             break; //  as soon as we find match, exit loop
          }
        }  
        return chosenExample;
    }

    /**
     * Jaccard index of the two strings' character sets after trimming and lower-casing, as
     * commons-text computes it. 'abc' and 'abd' share {a,b} out of {a,b,c,d}, which gives 0.5.
     */
    private double getJaccardSimilarityOfTwoStrings(String firstValue,String secondValue) {  
          JaccardSimilarity jaccardSimilarityCalculator = new JaccardSimilarity();
          Double jaccardSimilarityValue = jaccardSimilarityCalculator.apply(firstValue.trim().toLowerCase(),secondValue.trim().toLowerCase());
          return jaccardSimilarityValue;
    }

    /**
     * Edit distance divided by the longer trimmed length, subtracted from 1. 'city' and 'cities'
     * need 3 edits over a length of 6, giving 0.5. Two empty strings give 0 divided by 0, which is
     * NaN and fails every >= threshold.
     */
    private double getLevenshteinSimilarityOfTwoStrings(String firstValue,String secondValue) {
          LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
          Integer distanceValue = levenshteinDistance.apply(firstValue.trim().toLowerCase(),secondValue.trim().toLowerCase());
          double distanceValueNormalized = distanceValue.doubleValue()/(Math.max(firstValue.trim().length(), secondValue.trim().length()));
          double levenshteinSimilarityValue = 1-distanceValueNormalized;  
          return levenshteinSimilarityValue;
    }    

    /**
     * Passes the trimmed, lower-cased strings to commons-text JaroWinklerDistance and returns its
     * value unchanged. Callers treat a higher value as a closer match.
     */
    private double getJaroWinklerSimilarityOfTwoStrings(String firstValue,String secondValue) {
          JaroWinklerDistance jaroWinklerDistance = new JaroWinklerDistance();
          Double jaroWinklerSimilarityValue = jaroWinklerDistance.apply(firstValue.trim().toLowerCase(),secondValue.trim().toLowerCase());
          return jaroWinklerSimilarityValue;
    }    
    
     /**
      * Uses n from the parameter, or 2 if it cannot be read, and returns 1 minus the project NGram
      * distance. The strings are passed as given, without trimming.
      */
     private double getNGramSimilarityOfTwoStrings(String firstValue,String secondValue) {
            int nValue = 2;
            try {
                nValue = getParameterAsInt(SUBJECT_ID_NGRAM_N_VALUE);
            } catch (UndefinedParameterError e) {
                e.printStackTrace();
            }
                    
            NGram nGram = new NGram(nValue);
            double nGramSimilarity = 1-nGram.distance(firstValue, secondValue);
            return nGramSimilarity;
     }   
     
     /**
      * commons-text CosineDistance compares word-count vectors and returns 1 minus their cosine.
      * Subtracting it from 1 therefore gives the cosine similarity of the trimmed, lower-cased
      * strings.
      */
     private double getCosineSimilarityOfTwoStrings(String firstValue,String secondValue) {
            CosineDistance cosineDistance = new CosineDistance();
            Double cosineDistanceSimilarityValue = cosineDistance.apply(firstValue.trim().toLowerCase(),secondValue.trim().toLowerCase());
            return 1 - cosineDistanceSimilarityValue;
     }  
     
     /**
      * commons-text returns the combined length minus twice the longest common subsequence.
      * Dividing by the combined length and subtracting from 1 gives 2·LCS/(len1+len2). 'name' and
      * 'names' have distance 9-8 = 1, so the similarity is 1-1/9 ≈ 0.89. Two empty strings give
      * NaN.
      */
     private double getLongestCommonSubsequenceSimilarityOfTwoStrings(String firstValue,String secondValue) {
            LongestCommonSubsequenceDistance lcsd = new LongestCommonSubsequenceDistance();
            int lcsDistance = lcsd.apply(firstValue,secondValue);
            double lcsNormalizedDistance = (double)lcsDistance/(firstValue.length()+secondValue.length());
            double lcsSimilarity = 1 - lcsNormalizedDistance; 
            return lcsSimilarity;
     }  
     
     /**
      * Scores 0 unless both strings have the same non-empty Soundex code. In that case it returns
      * the Levenshtein similarity of the raw strings. 'smith' and 'smyth' share a code and differ
      * by one edit in five characters, scoring 0.8. An encoding error is printed and also scores
      * 0.
      */
     private double getLevenshteinSimilarityOfSameSoundexPhoneticEncodedStrings(String firstValue, String secondValue){
            StringEncoder encoder = new Soundex();
            String encodedValue1=null;
            String encodedValue2=null;
            double commonPhoneticEncodedLevenshteinSimilarity = 0;
            try {
                encodedValue1 = encoder.encode(firstValue);
                encodedValue2 = encoder.encode(secondValue);
            } catch (EncoderException e1) {
                e1.printStackTrace();
            }
            if(encodedValue1!=null && encodedValue2!=null && encodedValue1.length()>0 && encodedValue2.length() >0 && encodedValue1.equalsIgnoreCase(encodedValue2)){
               commonPhoneticEncodedLevenshteinSimilarity =  getLevenshteinSimilarityOfTwoStrings(firstValue,secondValue);
            }
            return  commonPhoneticEncodedLevenshteinSimilarity;
    }

    /**
     * Builds one training sentence per table, query table first. Each sentence is the table's
     * attribute names joined with spaces, lower-cased and split on single spaces with empty tokens
     * removed, so 'Country Name' contributes 'country' and 'name'. The model is trained on all
     * sentences. If training is interrupted or a parameter cannot be read, null is returned; on
     * interruption the thread's interrupt flag is also restored.
     */
    private Word2VecModel trainWord2VecModel(List<String> queryTableAttributes,
            List<ExampleSet> candidateTables) {
        ArrayList<List<String>> partitioned = new ArrayList<List<String>>();
        Word2VecModel model = null;
        String flattenedString = null;
        String[] tokenizedString = null;
        List<String> preparedWord = null;   
        // Total token count over all sentences, used only in the log message.
        int vocabularySize = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (String token : queryTableAttributes) {  
            stringBuilder.append(token+" "); 
        }
        flattenedString = stringBuilder.toString();
         tokenizedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(flattenedString.toLowerCase(), " ");
        //Partition on spaces
        preparedWord = Arrays.asList(tokenizedString);            
        preparedWord= removeEmptyElements(preparedWord);
        vocabularySize = preparedWord.size();
        partitioned.add(preparedWord);
        for(ExampleSet candidateTable : candidateTables){
            List<String> candidateTableAttributes = getListOfAttributeNames(Lists.newArrayList(candidateTable.getAttributes().allAttributes()));
            stringBuilder = new StringBuilder();
            for (String token : candidateTableAttributes) {  
                stringBuilder.append(token+" "); 
            }
            flattenedString = stringBuilder.toString();
            tokenizedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(flattenedString.toLowerCase(), " ");
            // Partition on spaces
            preparedWord = Arrays.asList(tokenizedString);
            preparedWord= removeEmptyElements(preparedWord);
            vocabularySize = vocabularySize + preparedWord.size();
            partitioned.add(preparedWord);
        }  
        try {          
            // Every setting comes from a parameter. Network choice 0 gives CBOW and anything else
            // skip-gram. The thread count is the parallelism read in validate.
            int neuralNetworkType = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE);
            int minVocabFrequency = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY);
            int layerSize = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_LAYERSIZE);
            int windowSize = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_WINDOWSIZE);
            int useNegativeSamples = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES);
            double downSamplingRate = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE);
            int numInterations = getParameterAsInt(SCHEMA_MATCH_WORD2VEC_ITERATIONS);
            double initialLearningRate = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE);
            LOGGER.log(Level.INFO,"Model will be trained on a vocaulary of size = " + vocabularySize + " with Neural Network type = " + ((neuralNetworkType==0)?"CBOW":"SKIP_GRAM"));  
            model = Word2VecModel.trainer()
                                 .setMinVocabFrequency(minVocabFrequency)
                                 .useNumThreads(processors)
                                 .setWindowSize(windowSize)
                                 .type(neuralNetworkType==0 ? NeuralNetworkType.CBOW : NeuralNetworkType.SKIP_GRAM)
                                 .setLayerSize(layerSize)
                                 .useNegativeSamples(useNegativeSamples)
                                 .setDownSamplingRate(downSamplingRate)
                                 .setInitialLearningRate(initialLearningRate)
                                 .setNumIterations(numInterations)
                                 .setListener(new Word2VecTrainerBuilder.TrainingProgressListener() {
                                     @Override
                                     public void update(Word2VecTrainerBuilder.TrainingProgressListener.Stage stage, double progress) {
                                             LOGGER.log(Level.INFO,String.format("%s is %.2f%% complete", Format.formatEnum(stage), progress * 100));
                                     }  
                                 })
                                 .train(partitioned);
        }catch (InterruptedException e) {
                 e.printStackTrace();
                 Thread.currentThread().interrupt();
        }catch (UndefinedParameterError e) {
                 e.printStackTrace();
        }        
        LOGGER.log(Level.INFO,"Model trained!");
        return model;
    }

    /**
     * Treats null, blank and '?' (after trim) as a missing subject id value. The fusion scans
     * never try to match such values.
     */
    private boolean isMissingSubjectIdValue(String value){
        return value == null || value.trim().isEmpty() || value.trim().equals("?");
    }

    /**
     * Returns a new list without empty strings. splitByWholeSeparatorPreserveAllTokens keeps an
     * empty token for repeated spaces and for the space appended after the last name, and those
     * tokens would otherwise be trained as words.
     */
    private List<String> removeEmptyElements(List<String> word){
        List<String> newWord = new ArrayList<String>();
        for (String element : word) {
        if(!element.isEmpty()){
           newWord.add(element);
            }
        }
       return newWord;
    }

    /**
     * Returns a clone. When showing detected ids is off, every special column whose role starts
     * with the detected subject id prefix is removed from the clone while the original's roles are
     * iterated. When the option is on, the clone is returned with no change.
     */
    private ExampleSet removeMatchedSubjectIdsPerUserSelection(ExampleSet exampleSet){
        ExampleSet fusedTable = (ExampleSet)exampleSet.clone();
        if(!getParameterAsBoolean(PARAMETER_SHOW_MATCHED_SUBJECT_IDS)){
            Iterator<AttributeRole> specialAttributeRoles = exampleSet.getAttributes().specialAttributes();
            while(specialAttributeRoles.hasNext()){
                 AttributeRole specialAttributeRole = specialAttributeRoles.next();
                 if(specialAttributeRole.getSpecialName().startsWith(SPECIAL_ATTRIBUTE_ROLE_NAME_SUBJECT_ID)){
                    LOGGER.log(Level.INFO,"Removing Special Attribute with Role = " + specialAttributeRole.getSpecialName());
                    fusedTable.getAttributes().remove(specialAttributeRole.getAttribute());
                 }
            }
        }
        return fusedTable;
    }
    
    private ExampleSet removeEmptyNominalMarkerValues(ExampleSet exampleSet){  
        ExampleSet newExampleSet = exampleSet;
        Attribute[] allAttributes = newExampleSet.getExampleTable().getAttributes();
        for(Example example : newExampleSet){
           for(Attribute attribute : allAttributes){
               if(example.getValueAsString(attribute).equals(EMPTY_NOMINAL_MARKER)){
                    LOGGER.log(Level.INFO,"**Found EMPTY_NOMINAL_MARKER **");  
                    example.setValue(attribute, null);
               }else{
                   LOGGER.log(Level.INFO,"**Found EMPTY_NOMINAL_MARKER **");
               }
           }
        }
        newExampleSet.recalculateAllAttributeStatistics();
        return newExampleSet;
    }
    
    // custom logic should be in place for handling special attributes
    private ExampleSet discardEmptyNominalMarkerValues(ExampleSet exampleSet){  
       // Rebuilds the table instead of editing it. One new attribute is made per current
       // attribute, regular and special, in allAttributes order, and one row per example. Marker
       // cells become NaN and every other value is entered through the new attribute's string
       // mapping. Special roles are then restored by name and the annotations copied. Because
       // attribute objects change, later steps must find columns by name.
       LOGGER.log(Level.INFO,"** discardEmptyNominalMarkerValues **");  
       List<Attribute> listOfAtts = new LinkedList<Attribute>();
       Attributes attributes = exampleSet.getAttributes();
       Iterator<Attribute> allAttributes = attributes.allAttributes();
       // start by forming table list of attributes
       while(allAttributes.hasNext()){
           Attribute attribute = allAttributes.next();
           Attribute newTableAttribute = AttributeFactory.createAttribute(attribute.getName(),1);
           listOfAtts.add(newTableAttribute);  
       }
       // create a table bulider using list of attributes
       ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);    
       // iterate over rows of original table
       for(Example example : exampleSet){
           // values lines up with listOfAtts because both follow the same allAttributes order,
           // which is restarted for each row.
           double[] values = new double[listOfAtts.size()];
           allAttributes = attributes.allAttributes();
           int attributeIndex = 0;
           while(allAttributes.hasNext()){
               Attribute attributeOfOriginalTable = allAttributes.next();
               Attribute attributeOfNewTable = listOfAtts.get(attributeIndex);
                 if(example.getValueAsString(attributeOfOriginalTable).equals(EMPTY_NOMINAL_MARKER)){
                      values[attributeIndex] = Double.NaN;
                 }else{
                      values[attributeIndex] = attributeOfNewTable.getMapping().mapString(example.getValueAsString(attributeOfOriginalTable)) ;
                 }
                 attributeIndex=attributeIndex+1;
            }
            attributeIndex=0;
            // Each row is built from the current example's values only, so the rebuilt table keeps
            // the original row order.
            exampleSetBuilder.addDataRow(new DoubleArrayDataRow(values));
        } 
        ExampleSet newExampleSet = exampleSetBuilder.build();
        allAttributes = attributes.allAttributes();
        while(allAttributes.hasNext()){
           Attribute attributeOfOriginalTable = allAttributes.next();
           AttributeRole roleOfOriginalTableAttribute = attributes.getRole(attributeOfOriginalTable);
           // Matched by name. The builder created each new attribute under the same name as its
           // original.
           Attribute correspondingAttributeOfNewTable = newExampleSet.getAttributes().get(attributeOfOriginalTable.getName());      
           if(roleOfOriginalTableAttribute.isSpecial()){
              newExampleSet.getAttributes().setSpecialAttribute(correspondingAttributeOfNewTable, roleOfOriginalTableAttribute.getSpecialName());
           }
        }
        newExampleSet.getAnnotations().addAll(exampleSet.getAnnotations());
        LOGGER.log(Level.INFO,"** discardEmptyNominalMarkerValues = Table created with examples = " + newExampleSet.size()+ " ALL attributes = " + newExampleSet.getAttributes().allSize() + " SPECIAL attributes = " +newExampleSet.getAttributes().specialSize() + " Annotations size = "+newExampleSet.getAnnotations().size());
        return newExampleSet;
    }
    
    /**
     * Checks every attribute of the underlying example table whose trimmed name matches, ignoring
     * case, one of the names added as regular columns. It removes the column from the view when
     * isAttributeDenseEnough fails. Matching by name is needed because
     * discardEmptyNominalMarkerValues replaced the attribute objects. The set is changed in place
     * and returned.
     */
    private ExampleSet removeAttributesWithLowContributedDensity(ExampleSet exampleSet, List<String> listOfAttributeAddedByFusion){  
        Attribute[] allAttributes = exampleSet.getExampleTable().getAttributes();
        for(Attribute attribute : allAttributes){
            for (String regularAttributeName : listOfAttributeAddedByFusion){
                if(attribute.getName().trim().equalsIgnoreCase(regularAttributeName.trim())){
                  if(!isAttributeDenseEnough(attribute, exampleSet)){
                     LOGGER.log(Level.INFO,"Post-FUSION: Removed Attribute :"+attribute.getName()+ " -> NOT dense enough -  !"); 
                     exampleSet.getAttributes().remove(attribute);
                  }  
                }
            }
        }
        return exampleSet;
    }   
    
    /**
     * Density is the share of rows whose value string is non-empty and not '?', compared with >=
     * against the minimum density for new columns. 18 filled cells out of 40 rows give 0.45, below
     * the default 0.5, so the column fails. An empty table gives NaN and fails.
     */
    private boolean isAttributeDenseEnough(Attribute attributeOfCandidateTable, ExampleSet candidateTable){
        boolean result = false;
        double attributeDensityParameter = 0;
        try {
            attributeDensityParameter = getParameterAsDouble(PARAMETER_CANDIDATE_TABLE_ATTRIBUTE_DENSITY);
        } catch (UndefinedParameterError e) {
            e.printStackTrace();
        }
        String attributeValue = null; 
        int count = 0;
        for(Example example : candidateTable){
             attributeValue = example.getValueAsString(attributeOfCandidateTable);
             if( attributeValue != null && attributeValue.length()>0 && !attributeValue.equals("?")){
                 count=count+1;
             }  
        }
        double densityOfAttribute = (double)count/candidateTable.size();
        if(densityOfAttribute >= attributeDensityParameter){
            result = true;    
        }
        return result;
    }
        
    /**
     * Returns an empty set when the collection input is missing or empty. Schema matching can only narrow
     * the first-level result.
     */
    private SetOfCollectionAndList filterCollectionByUserCriteria() {
                // first level filtering - Subject Identifier Detection and Density+Coverage+Ratio 
                SetOfCollectionAndList setOfCollectionAndList = new SetOfCollectionAndList(new IOObjectCollection<ExampleSet>(), new ArrayList<String>(), null, null);
                // The fused table and the index map start as null here; fuse fills both later.
                if(inputCollection!=null && inputCollection.size() >0 ){
                   setOfCollectionAndList = findTablesWithSubjectIdAndAcceptableThresholds();
                   // second level filtering - Schema Matching 
                   setOfCollectionAndList = filterCollectionBySchemaMatchings(setOfCollectionAndList);
                }
                return setOfCollectionAndList;
    }

    /**
     * First-level filter. For each candidate table it tries the columns in order. A column's name
     * must match the subject id parameter name under the chosen method, the column must pass
     * isPrimaryIdentifier, and its values must reach the density, ratio and coverage minimums. The
     * first column that passes every check is recorded and the next table is examined, so each
     * kept table has one matched name at the same list position.
     */
    private SetOfCollectionAndList findTablesWithSubjectIdAndAcceptableThresholds() {
        SetOfCollectionAndList setOfCollectionAndList =
                new SetOfCollectionAndList();
        IOObjectCollection<ExampleSet> tablesWithSubjectIdAndAcceptableThresholds = new IOObjectCollection<ExampleSet>();
        List<String> nameOfMatchedSubjectIdAttribute =
                new ArrayList<String>();
        // The query id values are taken once. Blank values are left out, but '?' values stay and
        // are skipped at comparison time.
        List<String>  listOfSubjectIdValuesOfQueryTable =
                 getListOfSubjectIdsInQueryTable();  
        String subjectIdParameter = null;
        String subjectIdParameterAttributeNameInLowerCase = null;
        String attributeNameInLowerCase = null;
        // Fallbacks in case a parameter cannot be read: position 1 (Contains) as the method and 0
        // as every minimum.
        int chosenMethod=1; 
        double densityParameter=0f;
        double coverageParameter=0f;
        double ratioParameter=0f;
        double minimumUniquenessOfSubjectId=0f;
        try {  
            subjectIdParameter = getParameterAsString(PARAMETER_SUBJECT_ID);
            subjectIdParameterAttributeNameInLowerCase = subjectIdParameter.trim().toLowerCase();
            chosenMethod = getParameterAsInt(PARAMETER_SUBJECT_ID_MATCHING_METHOD);   
            densityParameter = getParameterAsDouble(PARAMETER_TABLE_DENSITY);
            ratioParameter = getParameterAsDouble(PARAMETER_TABLE_RATIO);
            coverageParameter = getParameterAsDouble(PARAMETER_TABLE_COVERAGE);
            minimumUniquenessOfSubjectId = getParameterAsDouble(PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS);
        } catch (UndefinedParameterError e) {
               e.printStackTrace();
        } 
        Iterator<ExampleSet> collectionIterator = inputCollection.getObjects().iterator();  
        while(collectionIterator.hasNext()){
            ExampleSet candidateExampleSet = collectionIterator.next();
            Attributes attributes = candidateExampleSet.getAttributes();
            // Candidate columns come from Attributes.iterator(), not from allAttributes().
            Iterator<Attribute> attributesIterator = attributes.iterator();
            while(attributesIterator.hasNext()){
                 Attribute attribute = attributesIterator.next();
                 String attributeName = attribute.getName();
                 // Compared only when both names exist. If the subject id parameter could not be
                 // read, no table is matched.
                 if((subjectIdParameterAttributeNameInLowerCase!=null) && (attributeName!=null)){
                    attributeNameInLowerCase=attributeName.trim().toLowerCase();
                 /* finds attributes among candidate tables that could potentially match a subject id value or if an existing subject id 
                  * just confirms the match of subject id attribute in the candidate tables. */
                 if(subjectIdMatchConfirmed(subjectIdParameterAttributeNameInLowerCase,attributeNameInLowerCase,chosenMethod)){
                    // The name matched; the column must now be unique enough before any of its
                    // values are compared.
                    if(isPrimaryIdentifier(attribute, candidateExampleSet, minimumUniquenessOfSubjectId)){
                        // The match count is the number of rows on the driving side that match at
                        // least one row on the other side. nonMissingValues counts the non-missing
                        // ids in this column.
                        int tableLevelCountOfInstanceMatches = 0;
                        int nonMissingValues = 0;
                        // The smaller side drives. With no more candidate rows than query id
                        // values, each candidate row is compared with every query id; otherwise
                        // each query id is compared with every candidate row. The map is rebuilt
                        // per driving row, so the first match raises the count and later ones only
                        // append.
                        if(candidateExampleSet.size() <= listOfSubjectIdValuesOfQueryTable.size()){
                            LOGGER.log(Level.INFO,"***** Candidate Table is Smaller *****");
                            for(Example example:candidateExampleSet){  
                                String subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
                                Map<String, ArrayList<String> > mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String> >();
                                String subjectIdValueInQueryTable = null;
                               for(int i=0; i<listOfSubjectIdValuesOfQueryTable.size();i++){
                                    subjectIdValueInQueryTable = listOfSubjectIdValuesOfQueryTable.get(i);
                                    // Blank values and values equal to '?' on either side are
                                    // skipped.
                                    if(subjectIdValueOfCandidateTable!=null && subjectIdValueOfCandidateTable.trim().length()>0 && subjectIdValueInQueryTable.trim().length()>0 ){
                                        if(!(subjectIdValueOfCandidateTable.equalsIgnoreCase("?")) && !(subjectIdValueInQueryTable.equalsIgnoreCase("?"))){
                                            // The query value is passed first and the candidate
                                            // value second, which matters for Fuzzy Score.
                                            if(subjectIdMatchConfirmed(subjectIdValueInQueryTable.trim().toLowerCase(),subjectIdValueOfCandidateTable.trim().toLowerCase(),chosenMethod)){
                                                    if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())){
                                                        ArrayList<String> listOfMatchedInstancesInQueryTable =  new ArrayList<String>(); 
                                                        listOfMatchedInstancesInQueryTable.add(subjectIdValueInQueryTable.trim().toLowerCase());
                                                        mapOfMultipleSubjectIdInstances.put(subjectIdValueOfCandidateTable.trim().toLowerCase(), listOfMatchedInstancesInQueryTable);
                                                        tableLevelCountOfInstanceMatches++;
                                                   }
                                                   else{
                                                        ArrayList<String> listOfMatchedInstancesInQueryTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueOfCandidateTable.trim().toLowerCase());
                                                        listOfMatchedInstancesInQueryTable.add(subjectIdValueInQueryTable.trim().toLowerCase());
                                                    } 
                                   }}}}
                                 if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueOfCandidateTable.trim().toLowerCase())){
                                }
                            }
                        }else{
                            LOGGER.log(Level.INFO,"***** Query Table is Smaller *****");
                            for( String subjectIdValueInQueryTable : listOfSubjectIdValuesOfQueryTable ){
                                String subjectIdValueOfCandidateTable = null; 
                                Map<String, ArrayList<String> > mapOfMultipleSubjectIdInstances = new HashMap<String, ArrayList<String> >();
                                for(  Example example : candidateExampleSet ){  
                                   subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
                                   if( subjectIdValueOfCandidateTable!=null && subjectIdValueOfCandidateTable.trim().length()>0 && subjectIdValueInQueryTable.trim().length()>0 ){
                                       if(!(subjectIdValueOfCandidateTable.equalsIgnoreCase("?")) && !(subjectIdValueInQueryTable.equalsIgnoreCase("?"))){
                                          if( subjectIdMatchConfirmed(subjectIdValueInQueryTable.trim().toLowerCase(),subjectIdValueOfCandidateTable.trim().toLowerCase(),chosenMethod)){                                    
                                            if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())){
                                               ArrayList<String> listOfMatchedInstancesInCandidateTable = new ArrayList<String>();
                                               //add candidate's attribute value
                                               listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
                                               // add to map
                                               mapOfMultipleSubjectIdInstances.put(subjectIdValueInQueryTable.trim().toLowerCase(), listOfMatchedInstancesInCandidateTable );
                                               tableLevelCountOfInstanceMatches++;
                                            }
                                            else{
                                               ArrayList<String> listOfMatchedInstancesInCandidateTable = mapOfMultipleSubjectIdInstances.get(subjectIdValueInQueryTable.trim().toLowerCase());
                                               listOfMatchedInstancesInCandidateTable.add(subjectIdValueOfCandidateTable.trim().toLowerCase());
                                            }
                                   }}}
                                }
                               if(!mapOfMultipleSubjectIdInstances.containsKey(subjectIdValueInQueryTable.trim().toLowerCase())){
                                }
                            }
                        }
                          
                       // Density counts every candidate row whose id string is non-empty and not
                       // '?', whether or not it matched.
                       for(Example example : candidateExampleSet){
                           String subjectIdValueOfCandidateTable = example.getValueAsString(attribute);
                           if(subjectIdValueOfCandidateTable.length()>0 && !subjectIdValueOfCandidateTable.equalsIgnoreCase("?")){
                             nonMissingValues=nonMissingValues+1;
                           }                      
                        }
                        // Take 10 candidate rows, 8 non-missing ids, 20 query rows and 6 matches:
                        // density is 0.8, ratio 0.3 and coverage 0.6. With the default minimums of
                        // 0.5 the ratio fails and the next column is tried. The ratio divides by
                        // all query rows, including rows whose id was blank. A table with no rows
                        // gives NaN density and is rejected.
                        int candidateTableRows = candidateExampleSet.size();
                        double densityOfThisTable = (double)nonMissingValues /candidateTableRows;
                        LOGGER.log(Level.INFO," Non-Missing Values = "+nonMissingValues + " Candidate Table Rows = "+candidateTableRows + " Instance Matches = "+ tableLevelCountOfInstanceMatches);
                        if(densityOfThisTable >= densityParameter){
                            int queryTableRows = queryTable.size();
                            double ratioOfThisTable = (double)tableLevelCountOfInstanceMatches /queryTableRows;
                            if(ratioOfThisTable >= ratioParameter){
                                double coverageOfThisTable = (double)tableLevelCountOfInstanceMatches /candidateTableRows;
                                if(coverageOfThisTable >= coverageParameter){
                                   tablesWithSubjectIdAndAcceptableThresholds.add(candidateExampleSet);
                                   nameOfMatchedSubjectIdAttribute.add(attributeName);
                                   LOGGER.log(Level.INFO,"Table ACCEPTED: Subject-Id Found with Density = "+densityOfThisTable+", Ratio = "+ratioOfThisTable + " and Coverage = " + coverageOfThisTable + " are FINE!");
                                   // Leaves the column loop, so a table is added at most once.
                                   break; // break out of inner loop and move to next table of collection
                                  }
                                else{  
                                   LOGGER.log(Level.INFO,"Table REJECTED: Subject-Id Found but Coverage < than desired. Looping over further attributes");                  
                                }
                            }else{
                               LOGGER.log(Level.INFO,"Table REJECTED: Subject-Id Found but Ratio < than desired. Looping over further attributes");                  
                            }
                        }else{
                            LOGGER.log(Level.INFO,"Table REJECTED: Subject-Id Found but Density < than desired. Looping over further attributes");                  
                        }
                        // Reset so the next column of the same table starts counting from zero.
                        nonMissingValues=0;
                        tableLevelCountOfInstanceMatches=0;
                 }}}
            }
        }
        LOGGER.log(Level.FINE,"*** Total Tables where SubjectId identified AND Density+Coverage+Ratio are Acceptable = "+tablesWithSubjectIdAndAcceptableThresholds.size() + "\n");
        setOfCollectionAndList.setCollection(tablesWithSubjectIdAndAcceptableThresholds);
        setOfCollectionAndList.setNameOfMatchedSubjectIdAttribute(nameOfMatchedSubjectIdAttribute);
        return setOfCollectionAndList;
    }
    
    /**
     * Decides whether two strings match under the method at position chosenMethod of
     * SUBJECT_ID_MATCHING_METHODS. It compares column names during detection and cell values
     * during fusion, and callers pass trimmed, lower-cased strings. Threshold methods read their
     * parameter on every call and treat an unreadable parameter as no match. An index outside the
     * listed cases also gives false.
     */
    private boolean subjectIdMatchConfirmed(String subjectIdParameterInLowerCase, String attributeNameInLowerCase, int chosenMethod){
        boolean subjectIdMatch = false;
        switch(chosenMethod){
                // is the subject id value of query table,equal to subject id attribute(found in candidate) .. ignoring case
            case METHOD_TYPE_EQUALS: if(subjectIdParameterInLowerCase.equalsIgnoreCase(attributeNameInLowerCase)){
                                        subjectIdMatch=true;
                                     }
                                     break;
        
              // is the subject id value of query table,a substring of subject id attribute(found in candidate) ..
            case METHOD_TYPE_CONTAINS: if(subjectIdParameterInLowerCase.contains(attributeNameInLowerCase) || attributeNameInLowerCase.contains(subjectIdParameterInLowerCase)){
                                        // Either string inside the other counts, so 'name' matches
                                        // 'country name'. An empty string is contained in every
                                        // string, so it matches anything.
                                        subjectIdMatch=true;
                                    }
                                    break;
        
             // is the subject id value of query table,a substring of any of subject id attributes(found in candidate) ..
             // or is the subject id attribute(found in candidate) a substring of any of subject id of query stable
             case METHOD_TYPE_CONTAINS_ANY:
                                    // Splits both strings on whitespace and matches if any token
                                    // of one occurs as a substring of the other. 'country code'
                                    // and 'postal code' match through 'code'.
                                    String[] splitedAttributeValues = attributeNameInLowerCase.trim().split("\\s+");
                                    String[] splitedsubjectIdValues = subjectIdParameterInLowerCase.trim().split("\\s+");
                                    if(StringUtils.containsAny( subjectIdParameterInLowerCase, splitedAttributeValues) || StringUtils.containsAny(attributeNameInLowerCase, splitedsubjectIdValues)){
                                        subjectIdMatch=true;
                                    }
                                    break;
                case METHOD_TYPE_REGEX_PATTERN: 
                                    // Each string is quoted literally and wrapped in '(.*)' before
                                    // find, so this is a substring test in both directions, like
                                    // Contains. Both inputs are already lower-case.
                                    String patternPreAndSuffix = "(.*)";
                                    Pattern pattern1 = Pattern.compile(patternPreAndSuffix + Pattern.quote(subjectIdParameterInLowerCase) + patternPreAndSuffix, Pattern.UNICODE_CASE);
                                    Matcher matcher1 = pattern1.matcher(attributeNameInLowerCase);
                                    Pattern pattern2 = Pattern.compile(patternPreAndSuffix + Pattern.quote(attributeNameInLowerCase)+ patternPreAndSuffix, Pattern.UNICODE_CASE);
                                    Matcher matcher2 = pattern2.matcher(subjectIdParameterInLowerCase);
                                    // is the subject id value of query table,a substring wrapped around the subject id attribute(found in candidate) ..
                                    // or is the subject id attribute(found in candidate) a substring wrapped around the subject id of query stable
                                    if(matcher1.find() || matcher2.find()){
                                        subjectIdMatch=true;
                                    }
                                    break;   
                     // Fuzzy Score
                case METHOD_TYPE_FUZZY_SCORE: 
                                    // Scores both directions with commons-text FuzzyScore and uses
                                    // score1/(score1+score2), or 0 unless both scores are
                                    // positive. Identical strings score the same both ways and
                                    // give exactly 0.5, which passes the default 0.5 threshold.
                                    // Swapping the arguments turns a ratio r into 1-r, and the
                                    // ratio always stays below 1.
                                    FuzzyScore fuzzyScore = new FuzzyScore(Locale.ENGLISH);
                                    int fuzzyScore1 = fuzzyScore.fuzzyScore(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                    int fuzzyScore2 = fuzzyScore.fuzzyScore(attributeNameInLowerCase,subjectIdParameterInLowerCase);
                                    int sumOfBothWaySimiliarityScores = fuzzyScore1+fuzzyScore2;
                                    double fuzzySimilarityScore = 0;
                                    if(fuzzyScore1 > 0 && fuzzyScore2 >0){
                                        fuzzySimilarityScore = (double)fuzzyScore1/sumOfBothWaySimiliarityScores;
                                    }
                                    try{
                                        if( fuzzySimilarityScore >=getParameterAsDouble(SUBJECT_ID_FUZZY_SCORE_MINIMUM)){
                                            subjectIdMatch=true;   
                                        }
                                    } catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                    }        
                                    break;
                           
                 case METHOD_TYPE_LEVENSHTEIN_DISTANCE: 
                                        // Levenshtein similarity as in
                                        // getLevenshteinSimilarityOfTwoStrings. 'city' against
                                        // 'cities' scores 0.5, which just passes the default
                                        // threshold.
                                        double levenshteinSimilarityScore = getLevenshteinSimilarityOfTwoStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                       try{
                                        if( levenshteinSimilarityScore >=getParameterAsDouble( SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM)){
                                            subjectIdMatch=true;   
                                        }
                                    } catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                    }        
                                    break;
                                           
                  case METHOD_TYPE_NGRAM_DISTANCE: 
                                       // The n-gram score depends on the n parameter read inside
                                       // the helper.
                                       double nGramSimilarityScore = getNGramSimilarityOfTwoStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                        try{
                                        if( nGramSimilarityScore >=getParameterAsDouble( SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM)){
                                            subjectIdMatch=true;   
                                        }
                                    } catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                    }        
                                    break;
                           
                  case METHOD_TYPE_COSINE_DISTANCE: 
                                        // Word-based cosine, so 'first name' and 'name first'
                                        // score 1 because they have the same word counts.
                                        double cosineSimilarityScore = getCosineSimilarityOfTwoStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                        try{
                                        if( cosineSimilarityScore >=getParameterAsDouble( SUBJECT_ID_COSINE_SIMILARITY_MINIMUM)){
                                            subjectIdMatch=true;   
                                        }
                                    } catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                    }        
                                    break;
                            
                  case METHOD_TYPE_JARO_WINKLER_DISTANCE: 
                                        double jaroWinklerSimilarityScore = getJaroWinklerSimilarityOfTwoStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                        try{
                                            if( jaroWinklerSimilarityScore >=getParameterAsDouble( SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM)){
                                                subjectIdMatch=true;   
                                            }
                                        } catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                        }        
                                        break;
                                
                case METHOD_TYPE_JACCARD_SIMILARITY: 
                                        double jaccardSimilarityScore = getJaccardSimilarityOfTwoStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                        try{
                                            if( jaccardSimilarityScore >=getParameterAsDouble( SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM)){
                                                subjectIdMatch=true;   
                                            }
                                        } catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                        }        
                                        break;
                                
                case METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE : 
                                        // The LCS score uses the untrimmed strings as passed.
                                        double lcsdSimilarityScore = getLongestCommonSubsequenceSimilarityOfTwoStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                        try{
                                            if( lcsdSimilarityScore >=getParameterAsDouble( SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM)){
                                                subjectIdMatch=true;   
                                            }
                                        }   catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                        }        
                                        break;
                                
                case METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE: 
                                        // Scores 0 unless both Soundex codes agree, so strings
                                        // that are spelled alike but sound different never match.
                                        double phoneticLevenshteinSimilarityScore = getLevenshteinSimilarityOfSameSoundexPhoneticEncodedStrings(subjectIdParameterInLowerCase,attributeNameInLowerCase);
                                        try{
                                            if( phoneticLevenshteinSimilarityScore >=getParameterAsDouble( SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM)){
                                                subjectIdMatch=true;   
                                            }
                                        }   catch (UndefinedParameterError e) {
                                            e.printStackTrace();
                                        }        
                                        break; 
                case METHOD_TYPE_KMP_ALGORITHM:
                                    // Searches each string for the other with the project KMP
                                    // class. An offset below the length of the searched text
                                    // counts as a hit.
                                    KMP kmp = new KMP(subjectIdParameterInLowerCase);
                                    int offset1 = kmp.search(attributeNameInLowerCase);
                                    kmp = new KMP(attributeNameInLowerCase);
                                    int offset2 = kmp.search(subjectIdParameterInLowerCase);
                                    if(offset1 < attributeNameInLowerCase.length() || offset2 < subjectIdParameterInLowerCase.length()){
                                      subjectIdMatch = true;
                                    }
                                    break;
                                         
                case METHOD_TYPE_FINITE_AUTOMATON_MATCH :
                                    // A result of -1 means no match. Both argument orders are
                                    // tried, so containment either way counts.
                                    AutomatonMatcher automatonMatcher = new AutomatonMatcher();
                                    int automatonMatcherResult1 = automatonMatcher.match(subjectIdParameterInLowerCase,attributeNameInLowerCase,0);
                                    int automatonMatcherResult2 = automatonMatcher.match(attributeNameInLowerCase,subjectIdParameterInLowerCase,0);
                                    if(automatonMatcherResult1 > -1 || automatonMatcherResult2 > -1){
                                      subjectIdMatch = true;
                                    }
                                    break;
                case METHOD_TYPE_RABIN_KARP_ALGORITHM :
                                    // Same test as KMP: each string is searched for the other, and
                                    // an offset below the searched text's length is a hit.
                                    RabinKarp rabinKarp = new RabinKarp(subjectIdParameterInLowerCase);
                                    int rabinKarpOffset1 = rabinKarp.search(attributeNameInLowerCase);
                                    rabinKarp = new RabinKarp(attributeNameInLowerCase);
                                    int rabinKarpOffset2 = rabinKarp.search(subjectIdParameterInLowerCase);
                                    if(rabinKarpOffset1 < attributeNameInLowerCase.length() || rabinKarpOffset2 < subjectIdParameterInLowerCase.length()){
                                      subjectIdMatch = true;
                                    }
                                    break; 
                case METHOD_TYPE_Z_ALGORITHM :
                                    // -1 means no match; both orders are tried.
                                    ZMatcher zMatcher = new ZMatcher();
                                    int zMatcherResult1 = zMatcher.match(subjectIdParameterInLowerCase,attributeNameInLowerCase,0);
                                    int zMatcherResult2 = zMatcher.match(attributeNameInLowerCase,subjectIdParameterInLowerCase,0);
                                    if(zMatcherResult1 > -1 || zMatcherResult2 > -1){
                                      subjectIdMatch = true;
                                    }
                                    break;  
                case METHOD_TYPE_BOYER_MOORE_ALGORITHM :
                                    // Each string is searched for the other, and a result above -1
                                    // counts as a hit.
                                    BoyerMooreWiki boyerMooreWiki = new BoyerMooreWiki();
                                    int boyerMooreResult1 = boyerMooreWiki.indexOf(subjectIdParameterInLowerCase.toCharArray(), attributeNameInLowerCase.toCharArray());
                                    int boyerMooreResult2 = boyerMooreWiki.indexOf(attributeNameInLowerCase.toCharArray(),subjectIdParameterInLowerCase.toCharArray());
                                    if(boyerMooreResult1 > -1 || boyerMooreResult2 > -1){
                                       subjectIdMatch = true;
                                    }
                                    break;                    
        }
     return subjectIdMatch;		
    }

    /**
     * Scores a candidate table's attribute names against the query's over all name pairs and
     * accepts the table when the score reaches the method's threshold. For Equals, Contains and
     * Contains Any the score is the share of matching pairs; for Jaccard it is the mean
     * character-set similarity. Names are lower-cased but not trimmed. Any error is printed and
     * the table is rejected.
     */
    private boolean schemaMatchAcceptable(List<String> queryTableAttributes, List<String> candidateTableAttributes, int chosenMethod){
        boolean subjectIdMatch = false;
        double schemaMatchAcceptableThreshold = 0;
        switch(chosenMethod){
                // share of equal attribute name pairs between query table and candidate table
            case METHOD_TYPE_EQUALS: 
                                try{
                                   schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_EQUALS_ABOVE);  
                                   int matchCounter = 0;
                                   int totalComparisons = 0;
                                   for(String queryTableAttribute : queryTableAttributes){
                                       String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();  
                                       for(String candidateTableAttribute: candidateTableAttributes){
                                           String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
                                           if (queryTableAttributeInLowerCase.equalsIgnoreCase(candidateTableAttributeInLowerCase)){
                                              matchCounter=matchCounter+1;
                                           }                   
                                          totalComparisons = totalComparisons + 1;  
                                      }
                               }
                               // Query names id, name and population against candidate names name
                               // and area give 6 pairs with one equal pair, about 0.17, which
                               // fails the default 0.5. If either list is empty, 0 divided by 0 is
                               // NaN and the table is rejected.
                               double schemaMatches = (double)matchCounter/totalComparisons; 
                               if(schemaMatches>=schemaMatchAcceptableThreshold){
                                   subjectIdMatch=true;   
                               }else{
                                   subjectIdMatch=false;
                               }    
                            } catch (UndefinedParameterError e) {
                                     e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
            
            case METHOD_TYPE_CONTAINS: try{
                                schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_CONTAINS_ABOVE);   
                                int matchCounter = 0;
                                int totalComparisons = 0; 
                                for(String queryTableAttribute : queryTableAttributes){
                                    String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();  
                                    for(String candidateTableAttribute: candidateTableAttributes){
                                        String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
                                        // A pair counts when one name contains the other, as with
                                        // 'name' and 'country name'.
                                        if (queryTableAttributeInLowerCase.contains(candidateTableAttributeInLowerCase) || candidateTableAttributeInLowerCase.contains(queryTableAttributeInLowerCase)){
                                            matchCounter=matchCounter+1;
                                        }       
                                        totalComparisons = totalComparisons + 1;      
                                     }
                                }   
                                double schemaMatches = (double)matchCounter/totalComparisons; 
                                if(schemaMatches>=schemaMatchAcceptableThreshold){
                                    subjectIdMatch=true;   
                                }else{
                                    subjectIdMatch=false;
                                 }    
                            }          catch (UndefinedParameterError e) {
                                              e.printStackTrace();   
                                       }
                                       catch (Exception e) {
                                           e.printStackTrace();
                                       }
                                       break;
        
            case METHOD_TYPE_CONTAINS_ANY: try{
                                schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_CONTAINS_ANY_ABOVE);   
                                int matchCounter = 0;
                                int totalComparisons = 0;             
                                for(String queryTableAttribute : queryTableAttributes){
                                    String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();  
                                    for(String candidateTableAttribute: candidateTableAttributes){
                                        String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();
                                        String[] splittedQueryTableAttribute = queryTableAttributeInLowerCase.trim().split("\\s+");
                                        String[] splittedCandidateTableAttribute = candidateTableAttributeInLowerCase.trim().split("\\s+");
                                        // A pair counts when any whitespace token of one name
                                        // occurs inside the other name.
                                        if(StringUtils.containsAny(queryTableAttributeInLowerCase, splittedCandidateTableAttribute) || StringUtils.containsAny(candidateTableAttributeInLowerCase, splittedQueryTableAttribute)){
                                            matchCounter=matchCounter+1;
                                        }
                                        totalComparisons = totalComparisons + 1;      
                           }                
                         }
                         double schemaMatches = (double)matchCounter/totalComparisons;
                         if(schemaMatches>=schemaMatchAcceptableThreshold){
                             subjectIdMatch=true;   
                         }else{
                             subjectIdMatch=false;
                         }
                     }          catch (UndefinedParameterError e) {
                         e.printStackTrace();   
                     }
                     catch (Exception e) {
                         e.printStackTrace();
                     }
                     break; 
         case SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY: 
        	                try{
        	                    schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE); 
                                double totalSimilarityScore = 0; 
                                int totalComparisons = 0;
                                JaccardSimilarity jaccardSimilarityCalculator = new JaccardSimilarity();
        	                    for(String queryTableAttribute : queryTableAttributes){
        		                   String queryTableAttributeInLowerCase = queryTableAttribute.toLowerCase();  
                                    for(String candidateTableAttribute: candidateTableAttributes){
                                       String candidateTableAttributeInLowerCase = candidateTableAttribute.toLowerCase();  
                                       Double jaccardSimilarityScore = jaccardSimilarityCalculator.apply(queryTableAttributeInLowerCase,candidateTableAttributeInLowerCase);
                                       totalSimilarityScore = totalSimilarityScore + jaccardSimilarityScore;
                                       totalComparisons = totalComparisons + 1;      
                                 }
                            }
                         // The mean Jaccard value over all pairs. Each pair adds its similarity in
                         // 0 to 1 instead of a 0 or 1 count.
                         double schemaMatchScore = (double)totalSimilarityScore/totalComparisons;
                         if(schemaMatchScore>=schemaMatchAcceptableThreshold){
                             subjectIdMatch=true;   
                         }else{
                             subjectIdMatch=false;
                         }
                    }          catch (UndefinedParameterError e) {
                               e.printStackTrace();
            			        } 
                     catch (Exception e) {
                           e.printStackTrace();
                     }
                     break;
            // Word2Vec, at position 4, is handled by schemaMatchAcceptablePerWord2Vec, so reaching
            // this case gives false.
            default : 
                     subjectIdMatch = false;
                     
        
          }
      return subjectIdMatch;   
    }
  
   // giving direct access to the model for cosine distance match
    private boolean schemaMatchAcceptablePerWord2Vec(List<String> queryTableAttributes,
            List<String> candidateTableAttributes, Word2VecModel model) {
        // Mean over all name pairs of the model's cosine value. A pair with an unknown word counts
        // as 0 but still counts in the divisor. With 3 query names and 2 candidate names there are
        // 6 pairs, so known pairs summing to 2.4 give 0.4, below the default 0.5. Lookups use the
        // whole lower-cased name, while training split names on spaces, so a name containing a
        // space is never found.
        LOGGER.log(Level.INFO,"ENTERED: schemaMatchAcceptablePerWord2Vec()"); 
        boolean subjectIdMatch = false;
        double schemaMatchAcceptableThreshold=0d;
        try {
            schemaMatchAcceptableThreshold = getParameterAsDouble(SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE);
            LOGGER.log(Level.INFO,"User threshold for schema  acceptability: " + schemaMatchAcceptableThreshold);     
        } catch (UndefinedParameterError e1) {
            e1.printStackTrace();
        }
        double cosineSimilarityOfTable = 0;
        // Training failed or was interrupted, so the table is rejected.
        if(model == null){
            return subjectIdMatch;
        }
        Searcher searcher = model.forSearch(); 
        // iterating over attributes of the query table
       for(String queryTableAttribute : queryTableAttributes){
           // iterating over attribtes of the candidate table
           for(String candidateTableAttribute: candidateTableAttributes){
                //  check if two words from the same pair are present in the vocabulary of the model
                 if (searcher.contains(queryTableAttribute.toLowerCase()) && searcher.contains(candidateTableAttribute.toLowerCase())) {
                     try {
                         double pairSimilarity = searcher.cosineDistance(queryTableAttribute.toLowerCase(),candidateTableAttribute.toLowerCase());
                         cosineSimilarityOfTable = cosineSimilarityOfTable + pairSimilarity;
                         LOGGER.log(Level.INFO,"Pair Similarity = " + pairSimilarity);
                      } catch (Searcher.UnknownWordException e) {
                         e.printStackTrace();
                      }
                 }else{
                     LOGGER.log(Level.INFO,"One or both words are not present in network's vocabulary");
                   }
          }
       }
       LOGGER.log(Level.INFO,"Cosine Similarity Divide By " + queryTableAttributes.size() + " * "+ candidateTableAttributes.size());
       // With an empty name list on either side, 0 divided by 0 is NaN and the table fails the
       // threshold.
       cosineSimilarityOfTable=cosineSimilarityOfTable/((queryTableAttributes.size())*(candidateTableAttributes.size()));
       LOGGER.log(Level.INFO,"Cosine Similarity of Candidate Table= " + cosineSimilarityOfTable);
       // Cosine Similarity of Table Compared Against Acceptability Threshold
       if(cosineSimilarityOfTable>=schemaMatchAcceptableThreshold){
          subjectIdMatch = true;
       }
       LOGGER.log(Level.INFO,"EXIT: schemaMatchAcceptablePerWord2Vec() with " + subjectIdMatch);
       return subjectIdMatch;
    }

    /**
     * Uniqueness is the number of distinct non-missing trimmed values divided by all rows,
     * including the missing ones. 100 rows with 97 distinct values give 0.97, below the default
     * 0.99, so the column is not used as the subject id. The annotations are read only for the log
     * messages.
     */
    private boolean isPrimaryIdentifier(Attribute attribute, ExampleSet exampleSet, double minimumUniqueness){
        Set<String> attributeValueSet =  new HashSet<String>();
        String tableAnnotation = null;
        String documentAnnotation = null;
        double uniqueness=0d;
        boolean isPrimary = false;
        int emptyValue=0;
        
        if((exampleSet.getAnnotations() != null) && (exampleSet.getAnnotations().size()>0) ){
            if(exampleSet.getAnnotations().getAnnotation(ANNOTATION_TABLE)!=null){
                tableAnnotation = exampleSet.getAnnotations().getAnnotation(ANNOTATION_TABLE);
            }
            if(exampleSet.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT)!=null){
                documentAnnotation = exampleSet.getAnnotations().getAnnotation(ANNOTATION_DOCUMENT);
            }
          }
        for(Example example : exampleSet){
            String instanceValue = example.getValueAsString(attribute).trim();
            if( instanceValue!=null && instanceValue.length()>0 && ! instanceValue.equalsIgnoreCase("?")){
                if(!attributeValueSet.contains(instanceValue) ){
                    attributeValueSet.add(instanceValue);
                }else{
                   // duplicate value: the attribute is not a 100% primary id
                   LOGGER.log(Level.INFO,"Note a 100% Primary Id for Table having Annotations: "+tableAnnotation+ " AND : "  +documentAnnotation+ " - Uniqueness will be considered!");    
               }
            }else{ emptyValue = emptyValue+1;}
         }
        uniqueness = (double) attributeValueSet.size()/exampleSet.size();
        if(uniqueness>=minimumUniqueness){
            isPrimary = true;
        }
        LOGGER.log(Level.INFO,"PASSED: Subject Identification checks for Table [Annotations: "+tableAnnotation+ " -AND- "  +documentAnnotation+ "]"+ " with unique values = " +uniqueness);
        return isPrimary;             
    }
  
    /**
     * Returns the trimmed, non-empty subject id values of the query table in row order, keeping
     * duplicates. The column is looked up by the parameter name for every row. If the parameter
     * cannot be read, the error is printed and an empty list is returned.
     */
    public List<String>  getListOfSubjectIdsInQueryTable(){
        List<String> listOfInstancesOfSubjectIdAttribute =  new ArrayList<String>();  
        try{
           for(final Example example : queryTable){
             Attribute subjectIdAttribute= queryTable.getAttributes().get(getParameterAsString(PARAMETER_SUBJECT_ID));
             String instanceValue = example.getValueAsString(subjectIdAttribute);
             if(instanceValue!=null && instanceValue.length()>0 ){
                listOfInstancesOfSubjectIdAttribute.add(instanceValue.trim());
             }
           }
        } catch(UndefinedParameterError undefinedParameter) {
          undefinedParameter.printStackTrace();
        }
        return listOfInstancesOfSubjectIdAttribute;
    }
    
    /**
     * Carrier passed between the filter and fusion stages. collection and
     * nameOfMatchedSubjectIdOfTable are parallel lists as the filters produce them. fusedTable and
     * attributeNameToCollectionIndex are filled by fuse and replaced by the pruning steps. The
     * setters store the given references without copying.
     */
    protected class SetOfCollectionAndList{
    	private IOObjectCollection<ExampleSet> collection;
    	private List<String> nameOfMatchedSubjectIdOfTable;
    	private ExampleSet fusedTable;
    	/**
    	 * Maps each added column name to the position of its source table in the collection it was
    	 * fused from.
    	 */
    	private Map< String, Integer > attributeNameToCollectionIndex;
    	
    	public SetOfCollectionAndList(){
    		
    	}
    	
    	public SetOfCollectionAndList( IOObjectCollection<ExampleSet> collection, List<String> nameOfMatchedSubjectIdAttribute, ExampleSet fusedTable, Map<String, Integer> attributeNameToCollectionIndex ){
    		this.collection = collection;
    		this.nameOfMatchedSubjectIdOfTable = nameOfMatchedSubjectIdAttribute;
    		this.fusedTable = fusedTable;
    		this.attributeNameToCollectionIndex = attributeNameToCollectionIndex;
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
		public void setNameOfMatchedSubjectIdAttribute(
				List<String> nameOfMatchedSubjectIdAttribute) {
			this.nameOfMatchedSubjectIdOfTable = nameOfMatchedSubjectIdAttribute;
		}
    	public ExampleSet getFusedTable() {
			return fusedTable;
		}
		public void setFusedTable(ExampleSet fusedTable) {
			this.fusedTable = fusedTable;
		}	
		public Map< String, Integer > getAttributeNameToCollectionIndex() {
			return attributeNameToCollectionIndex;
		}
		public void setAttributeNameToCollectionIndex( Map<String, Integer> attributeNameToCollectionIndex ) {
			this.attributeNameToCollectionIndex = attributeNameToCollectionIndex;
		}
    }

    /**
     * Declares the parameters. Threshold parameters appear only while their method is selected:
     * EqualTypeCondition compares the category's chosen position with the given constant, so each
     * constant must equal its label's position in the array. The defaults are Contains Any for
     * subject id detection, Contains for schema matching, 0.5 for most thresholds and 0.99 for
     * uniqueness.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterTypeAttribute parameterTypeAttribute = new ParameterTypeAttribute(
                PARAMETER_SUBJECT_ID,
                "Select the subject identifier attribute of the query table. This attribute will be assigned the role of id internally. The tables in the provided collection would also be evaluated to automatically detect a subject id that most closely matches with this subject id. The values of subject id may be empty but non-empty values must be unique.",
                queryTableInputPort, false);
        types.add(parameterTypeAttribute);
        // Default position 2, Contains Any.
        ParameterTypeCategory methodTypeParameter = new ParameterTypeCategory(PARAMETER_SUBJECT_ID_MATCHING_METHOD,
                "Select the method to be used for automatically detecting a subject identifier attribute for each table in the collection. This method performs a substring match on attribute names.",
                SUBJECT_ID_MATCHING_METHODS, 2, false);
        types.add(methodTypeParameter);
        
        ParameterTypeDouble similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_FUZZY_SCORE_MINIMUM, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_FUZZY_SCORE}));
        types.add(similarityThresholdParameterType);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_LEVENSHTEIN_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_LEVENSHTEIN_DISTANCE}));
        types.add(similarityThresholdParameterType);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_COSINE_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_COSINE_DISTANCE}));
        types.add(similarityThresholdParameterType);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_NGRAM_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.",0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_NGRAM_DISTANCE}));
        types.add(similarityThresholdParameterType);
        
        // The n value has no range limit here and is passed unchanged to NGram.
        ParameterTypeInt nGramValueParameter = new ParameterTypeInt(SUBJECT_ID_NGRAM_N_VALUE,"The value of n for N-Gram based distance similarity.", Integer.MIN_VALUE, Integer.MAX_VALUE, 2);
        nGramValueParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_NGRAM_DISTANCE}));
        types.add(nGramValueParameter);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_JARO_WINKLER_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_JARO_WINKLER_DISTANCE}));
        types.add(similarityThresholdParameterType);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_JACCARD_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_JACCARD_SIMILARITY}));
        types.add(similarityThresholdParameterType);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_LONGEST_COMMON_SUBSEQUENCE_SIMILARITY_MINIMUM, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_LONGEST_COMMON_SUBSEQUENCE_DISTANCE}));
        types.add(similarityThresholdParameterType);
        
        similarityThresholdParameterType = new ParameterTypeDouble(SUBJECT_ID_PHONETIC_ENCODING_WITH_LEVENSHTEIN_SIMILARITY_MINIMUM, "This threshold applies to English language only data. It represents Levenshtein similarity of two strings whose phonetic encoding is the same. Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        similarityThresholdParameterType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SUBJECT_ID_MATCHING_METHOD, SUBJECT_ID_MATCHING_METHODS, false, new int[] {METHOD_TYPE_PHONETIC_ENCODING_WITH_LEVENSHTEIN_DISTANCE}));
        types.add(similarityThresholdParameterType);
             
        // Checked only after a column's name has matched, against the share of distinct
        // non-missing values over all rows.
        ParameterTypeDouble uniquenessParameter = new ParameterTypeDouble(PARAMETER_SUBJECT_ID_MINIMUM_UNIQUENESS,
                "Specify how unique an attribute must be in order to be considered as subject identifier by the detection method. Uniquness is checked after the substring match on attribute name succeeds.",
                0d, 1d, 0.99d);
        types.add(uniquenessParameter);

        // The density, ratio and coverage minimums all lie in 0 to 1 and are compared with >=
        // during first-level filtering.
        ParameterTypeDouble densityParameter = new ParameterTypeDouble(PARAMETER_TABLE_DENSITY,
                "Minimum density of a table's subject identifier attribute, in order to consider the table as a candidate for further processing.",
                0d, 1d, 0.5d, false);
        types.add(densityParameter);
        
        ParameterTypeDouble ratioParameter = new ParameterTypeDouble(PARAMETER_TABLE_RATIO,
                "Ratio of matched and total instances (Examples) in the query table.",
                0d, 1d, 0.5d, false);
        types.add(ratioParameter);
        
        ParameterTypeDouble coverageParameter = new ParameterTypeDouble(PARAMETER_TABLE_COVERAGE,
                "Coverage is the ratio of matched and total instances (Examples) in the candidate table.",
                0d, 1d, 0.5d, false);
        types.add(coverageParameter);
        
        ParameterTypeBoolean applySchemaMatchingParameter = new ParameterTypeBoolean(PARAMETER_APPLY_SCHEMA_MATCHINGS, "If this parameter is set to true, the schema of tables in the provided collection is matched with that of query table.",false, false);
        types.add(applySchemaMatchingParameter);
        
        // Default position 1, Contains. Shown only while schema matching is on.
        ParameterTypeCategory schemaMatchingParameter = new ParameterTypeCategory(PARAMETER_SCHEMA_MATCHING_METHOD,
                "Select the method for substring (symmetric) matching between the column names of query table and candidate tables. The mean of each pair-wise comparison is computed using the selected method to determine contextually-relevant tables.",
                SCHEMA_MATCHING_METHODS, 1, false);
        schemaMatchingParameter.registerDependencyCondition(new BooleanParameterCondition(this,PARAMETER_APPLY_SCHEMA_MATCHINGS ,true, true));
        types.add(schemaMatchingParameter);
                
        // These conditions reuse the subject id METHOD_TYPE constants 0 to 2, because the first
        // three schema labels sit at the same positions.
        ParameterTypeDouble schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_EQUALS_ABOVE, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {METHOD_TYPE_EQUALS}));
        types.add(schemaMatchThresholdParameter);
        
        schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_CONTAINS_ABOVE, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {METHOD_TYPE_CONTAINS}));
        types.add(schemaMatchThresholdParameter);
               
        schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_CONTAINS_ANY_ABOVE, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {METHOD_TYPE_CONTAINS_ANY}));
        types.add(schemaMatchThresholdParameter);   
      
        schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_JACCARD_SIMILARITY_ABOVE, "Similarity score should be above this threshold.", 0d, 1d, 0.5d);
        schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_JACCARD_SIMILARITY}));
        types.add(schemaMatchThresholdParameter); 
               
        schemaMatchThresholdParameter = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_COSINE_SIMILARITY_ABOVE, 
        		                                                "The mean of cosine similarity between attribute names of query table and candidate table. Specify the mean to be above this threshold.", 
        		                                                 0d, 1d, 0.5d);
        schemaMatchThresholdParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(schemaMatchThresholdParameter); 
        
        // Position 0 is CBOW, which is the default.
        ParameterTypeCategory modelTypeParameter = new ParameterTypeCategory(SCHEMA_MATCH_WORD2VEC_NEURAL_NET_CHOICE,
                "Select the type of neural network to train.", SCHEMA_MATCH_WORD2VEC_NEURAL_NET_TYPES, 0, false);
        modelTypeParameter.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(modelTypeParameter);
        
        ParameterTypeInt type;
        // Tokens rarer than this are left out of the vocabulary, and pairs using them then count
        // as 0 in the Word2Vec schema score.
        type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_MINVOCABFREQUENCY,
                "Specify the minimum frequency for a valid token to be considered part of the vocabulary.", 1,          Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(type);
        
        type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_LAYERSIZE,
                "Size of the word vector generated by the model.", 1, Integer.MAX_VALUE, 100, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(type);
      
        type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_WINDOWSIZE,
                "Text is split into windows during model generation. Specify the size of the window to consider.", 1, Integer.MAX_VALUE, 7, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(type);
          
        type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_USE_NEGATIVE_SAMPLES,
                "Number of negative samples to use.", 0, Integer.MAX_VALUE, 0, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(type);
         
        type = new ParameterTypeInt(SCHEMA_MATCH_WORD2VEC_ITERATIONS,
                "Set the number of iteration for training.", 1, Integer.MAX_VALUE, 5, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(type);
        
        ParameterTypeDouble doubleType; 
        // Both rates accept any positive double. Double.MIN_VALUE is the smallest positive value,
        // so zero is excluded.
        doubleType = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_DOWN_SAMPLING_RATE,
                "Set threshold for occurrence of words. Words that appear with higher frequency in the training data, e.g. stopwords, will be randomly removed.",
                Double.MIN_VALUE, Double.MAX_VALUE, 0.0001d);
        doubleType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(doubleType);

        doubleType = new ParameterTypeDouble(SCHEMA_MATCH_WORD2VEC_INITIAL_LEARNING_RATE,
                "Set the starting learning rate.", Double.MIN_VALUE, Double.MAX_VALUE, 0.05d);
        doubleType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SCHEMA_MATCHING_METHOD, SCHEMA_MATCHING_METHODS, false, new int[] {SCHEMA_METHOD_TYPE_WORD2VEC_SIMILARITY}));
        types.add(doubleType);
   
        // Default position 0, Jaccard. It decides which row wins when several ids match during
        // fusion.
        ParameterTypeCategory conflictResolutionParameter = new ParameterTypeCategory(PARAMETER_INSTANCE_MATCHING_CONFLICT_RESOLUTION_METHOD,
                "Select the method to be used for conflict resolution during instance matching. This method is used to decide on the instance (example) value for new attributes being added to the query table from a candidate table that qualifies all given criteria. Conflicts i.e. multiple values may be discovered because in a candidate table, more than one subject id instance may match against one subject id instance of the query table or vice versa.",
                CONFLICT_RESOLUTION_METHODS, 0, false);
        types.add(conflictResolutionParameter);
        
        // Used by isAttributeDenseEnough on regular added columns only; detected subject id
        // columns are exempt.
        ParameterTypeDouble densityOfNewAttribute = new ParameterTypeDouble(PARAMETER_CANDIDATE_TABLE_ATTRIBUTE_DENSITY,
               "Specify the contributed density of new attribute to the extended table. An attribute of the qualifying candidate table will only be added to the query table, if its density is above this threshold. An exception to this rule is the attribute which is detected as subject identifier of the candidate table.",
                0d, 1d, 0.5d , false);
        types.add(densityOfNewAttribute);
        
        // Passed to GuessValueTypes as its decimal point character after fusion.
        ParameterTypeString decimalPointCharacterParameter = new ParameterTypeString(PARAMETER_DECIMAL_POINT_DELIMITER,
        		"Character that is used as decimal point in real values. Automated data type guessing has the ability to type extended (fused) table's values as integer or real even if these were represented as nominals in candidate (originating) table.",
                ".", false);
        types.add(decimalPointCharacterParameter);
           
        // On by default. When off, every column of a candidate table repeats the full row-by-row
        // scan.
        ParameterTypeBoolean useCacheForFusion = new ParameterTypeBoolean(
        		PARAMETER_USE_CACHE_FOR_FUSION, 
        		"If this parameter is set to true, a map object is used as a cache when performing fusion. Fusion is performed on qualifying tables only but depending on data, it can be computationally intensive. Using cache will significantly improve performance in terms of execution speed for larger data, but would require more memory space.",
        		true, false);
        types.add(useCacheForFusion);
                      
        // On by default. When off, removeMatchedSubjectIdsPerUserSelection drops the detected id
        // columns.
        ParameterTypeBoolean showMatchedSubjectIds = new ParameterTypeBoolean(PARAMETER_SHOW_MATCHED_SUBJECT_IDS,
                "If this parameter is set to true, the subject identifier attributes detected in the candidate tables will be shown in the extended table as special roles.",
                true, false);
        types.add(showMatchedSubjectIds);  
        
        // Off by default, in which case cleanFusedTableBeforeCorrelationApplied does the table
        // selection instead.
        ParameterTypeBoolean applyCorrelationFilter = new ParameterTypeBoolean(PARAMETER_APPLY_CORRELATION_FILTER,
        		"If this parameter is selected, then the discovered attributes are only added to the query table if they correlate with a specified attribute of the query table. The special attributes (subject id attributes) are shown in the extended table irrespective of correlation. Also, the original attributes of the query table are kept irrespective of correlation.", 
                false, false);
        types.add(applyCorrelationFilter);
    
        // The target is chosen from the query port's columns and is optional.
        ParameterTypeAttribute correlationAttribute = new ParameterTypeAttribute(
                PARAMETER_CORRELATION_ATTRIBUTE,
                "Select the correlation target attribute of query table.",
                queryTableInputPort, true, false);
        correlationAttribute.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_APPLY_CORRELATION_FILTER, true, true ));
        types.add(correlationAttribute);
        
        // With the default 0.0, a column is removed only if its weight is negative.
        ParameterTypeDouble correlationWeight = new ParameterTypeDouble(PARAMETER_CORRELATION_ATTRIBUTE_WEIGHT,
 				   "Specify the minimum weight for the attributes to be correlated with the specified correlation attribute.",
		            0d, 1d, 0.0d, false);
        correlationWeight.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_APPLY_CORRELATION_FILTER, true, true ));
        types.add(correlationWeight);

        return types;
    }
    
    private DataSearchOperatorCollection getRelevantTablesCollection(IOObjectCollection<ExampleSet> inputCollection) throws UserError {
         DataSearchOperatorCollection tableCollection = null;
         return tableCollection;
    }

    private ExampleSet createCorrespondencesAtSchemaLevel() {
       ExampleSet schemaCorrespondencesExampleSet = null;
       List<Attribute> listOfAtts = new LinkedList<Attribute>();
       Attribute tableAtt = AttributeFactory.createAttribute("table", 1);
       listOfAtts.add(tableAtt);
       Attribute attributeAtt =AttributeFactory.createAttribute("attribute", 1);
       listOfAtts.add(attributeAtt);
       Attribute targetSchemaAtt = AttributeFactory.createAttribute("targetSchema", 1);
       listOfAtts.add(targetSchemaAtt);
       ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);
       schemaCorrespondencesExampleSet = exampleSetBuilder.build();
       return schemaCorrespondencesExampleSet; 
    }
    
    private DataSearchExampleSet createExampleSetFromTableResponse(ExampleSet exampleSet){
        return (DataSearchExampleSet) null;
    }
}
