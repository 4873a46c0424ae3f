/*
 * Sends an input example set to a data search service as a correlation-based search and turns the
 * tables the service returns into a new example set. doWork first resolves the configured
 * connection client. It then materializes the input in memory and serializes it, together with the
 * key column choice, correlation attribute and thresholds, into a JSON request. It posts that
 * request to the correlation search resource of the chosen repository and parses the JSON reply.
 * The reply's column lists are rebuilt as nominal attributes, with an optional type-guessing pass
 * at the end. getParameterTypes declares every parameter that these steps read back by the
 * constants below.
 */
package com.solrevex.extension.datasearch.operator;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.PluginInitDataSearch;
import com.solrevex.extension.datasearch.json.JSONCorrelationBasedSearchRequest;
import com.solrevex.extension.datasearch.json.JSONUnconstrainedAndCorrelationBasedResponse;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionClient;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurable;
import com.solrevex.extension.datasearch.tableupload.RepositoryCollectionProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This operator can be used to find tables in repositories that fulfill certain correlation criteria.
 *
 */
public class CorrelationBasedSearchOperator extends Operator {

    /**
     * Requires an ExampleSet on the input, which doWork reads back with getDataOrNull.
     */
    private final InputPort inputPort = getInputPorts().createPort("input", ExampleSet.class);
    /**
     * The output's design-time metadata comes from the pass-through rule registered in the
     * constructor, not from the port itself.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("output");

    /**
     * Each constant is the key under which getParameterTypes registers a parameter and the key
     * doWork and its helpers use to read its value.
     */
    public static final String PARAMETER_CONFIG = "data search connection";
    public static final String PARAMETER_REPOS = "repository";

    public static final String PARAMETER_SUBJECT_ID = "subject id";
    public static final String PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY = "find subject id automatically";
    public static final String PARAMETER_CORRELATION_ATTRIBUTE = "correlation attribute";
    public static final String PARAMETER_MINIMUM_CORRELATION = "minimum correlation";
    public static final String PARAMETER_MAX_NO_OF_TABLES = "max. number of tables";
    public static final String PARAMETER_MINIMUM_DENSITY = "minimum density";
    public static final String PARAMETER_MINIMUM_KEY_COLUMN_SIMILARITY = "minimum key column similarity";
    public static final String PARAMETER_MINIMUM_INSTANCE_SIMILARITY = "minimum instance similarity";
    public static final String PARAMETER_GUESS_TYPES = "guess types";


    /**
     * Assigned in the static initializer below rather than inline, so it is set after the
     * installation check runs.
     */
    private static final Logger LOGGER;

    static {
        // Runs once when the class is initialized, so it precedes construction of any instance of
        // this operator.
        PluginInitDataSearch.verifyInstallation();
        LOGGER = LogService.getRoot();
    }

    public CorrelationBasedSearchOperator(OperatorDescription description) {
        super(description);
        // Output metadata is derived from the input's metadata and marked as a superset, so
        // downstream operators see the input attributes at design time.
        getTransformer().addRule(
                new ExampleSetPassThroughRule(inputPort, outputPort, SetRelation.SUPERSET));
    }

    @Override
    public void doWork() throws OperatorException {

        // The connection is resolved before the input is touched, so a bad connection setting
        // fails as a UserError before any data is read.
        DataSearchConnectionClient connectionClient = getConnectionClient();

        //convert input example set to json
        ExampleSet inputExampleSet = inputPort.getDataOrNull(ExampleSet.class);
        // The serialized request is built from this in-memory copy rather than from the port's
        // object directly.
        ExampleSet newTable = MaterializeDataInMemory.materializeExampleSet(inputExampleSet, 0);

        // Yields null, rather than throwing, if Jackson cannot serialize the request.
        String jsonRequest = convertExampleSetToJsonInUploadFormat(newTable);

        //calls web service, expects JSONUnconstrainedAndCorrelationBasedResponse as answer.

        try {
            // The resource string ends in a repository query key, and the repository parameter is
            // passed to the client alongside it.
            String response = connectionClient.uploadData(jsonRequest, getParameterAsString(PARAMETER_REPOS), "correlationBasedSearch?repository=");
            JSONUnconstrainedAndCorrelationBasedResponse responseObject = getJSONUnconstrainedSearchResponse(response);
            // The parser returns null both for a null body and for any parse or mapping failure,
            // so this check is the only point where a bad reply stops the run.
            if (responseObject == null) {
                throw new OperatorException("The response of the data search service could not be read.");
            }
            outputPort.deliver(getOutputExampleSet(responseObject));

        } catch (OperatorException e) {
            // Rethrown unchanged so OperatorExceptions, including UserErrors, keep their own
            // message and key instead of being wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and wrapped, keeping the original exception as the
            // cause.
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            throw new OperatorException(e.getMessage(), e);
        }

    }

    /**
     * Looks up a configurable of type datasearch_instance by the name held in the connection
     * parameter, resolved through the process's repository accessor, and casts it to the data
     * search configurable. A lookup failure becomes a UserError with key data_table_upload.102.
     */
    private DataSearchConnectionClient getConnectionClient() throws UserError {

        try {

            String dataSearchServiceName = getParameterAsString(PARAMETER_CONFIG);
            DataSearchConnectionConfigurable configurable;

            configurable = (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance", dataSearchServiceName, getProcess().getRepositoryAccessor());

            return configurable.getDataSearchConnectionClient();

        } catch (ConfigurationException e) {
            throw new UserError(this, e, "data_table_upload.102");
        }
    }

    /**
     * Converts the example set to a json request for the correlation based search.
     */
    private String convertExampleSetToJsonInUploadFormat(ExampleSet exampleSet) throws UserError {

        if (exampleSet == null) {
            throw new UserError(this, "The provided table is empty or invalid");
        }

        ObjectMapper mapper = new ObjectMapper();
        // With this feature off, Jackson does not force access to non-public members and only uses
        // what the request class exposes publicly.
        mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);

        JSONCorrelationBasedSearchRequest request = new JSONCorrelationBasedSearchRequest();

        request.setQueryTable(exampleSet);

        // With automatic detection off, the subject id attribute must be set and must exist in the
        // input. Its table index becomes the key column as a decimal string, so an attribute with
        // table index 3 is sent as "3".
        if (!getParameterAsBoolean(PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY)) {
            String subjectIdAttribute = getParameterAsString(PARAMETER_SUBJECT_ID);
            if (subjectIdAttribute != null) {
                Attribute attribute = exampleSet.getAttributes().get(subjectIdAttribute);
                if (attribute == null) {
                    throw new AttributeNotFoundError(this, PARAMETER_SUBJECT_ID, subjectIdAttribute);
                }
                int keyColumnIndex = attribute.getTableIndex();
                request.setKeyColumnIndex(keyColumnIndex + "");
            } else if (subjectIdAttribute == null || subjectIdAttribute.length() == 0) {
                // Reached only when the subject id parameter is null, since any non-null value
                // takes the branch above.
                throw new UserError(this, "data_search.5005", new Object[]{PARAMETER_SUBJECT_ID});
            }
        } else { //the search service determines the correct subject id and ignores a index set here.
            request.setKeyColumnIndex("");
        }
        String correlationAttributeName = getParameterAsString(PARAMETER_CORRELATION_ATTRIBUTE);
        // The correlation attribute is checked against the materialized input before sending, so a
        // stale selection fails here rather than at the service.
        if (exampleSet.getAttributes().get(correlationAttributeName) == null) {
            throw new AttributeNotFoundError(this, PARAMETER_CORRELATION_ATTRIBUTE, correlationAttributeName);
        }
        request.setCorrelationAttribute(correlationAttributeName);
        // Thresholds are passed as read; getParameterTypes limits the doubles to 0..1 and the
        // table count to 1..1000000.
        request.setMinimumCorrelation(getParameterAsDouble(PARAMETER_MINIMUM_CORRELATION));
        request.setMaximalNumberOfTables(getParameterAsInt(PARAMETER_MAX_NO_OF_TABLES));
        request.setMinimumDensity(getParameterAsDouble(PARAMETER_MINIMUM_DENSITY));
        request.setMinimumInstanceSimilarity(getParameterAsDouble(PARAMETER_MINIMUM_INSTANCE_SIMILARITY));
        request.setMinimumKeyColumnSimilarity(getParameterAsDouble(PARAMETER_MINIMUM_KEY_COLUMN_SIMILARITY));

        try {
            return mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            // On failure the warning is logged and null is returned, and doWork hands that null on
            // to the upload call.
            return null;
        }
    }


    /**
     * Parses the string response the web service call provided to JSONUnconstrainedAndCorrelationBasedResponse.
     */
    private JSONUnconstrainedAndCorrelationBasedResponse getJSONUnconstrainedSearchResponse(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
        JSONUnconstrainedAndCorrelationBasedResponse mapping = null;
        try {
            // A null body yields null without invoking Jackson, and doWork treats that the same as
            // a failed parse.
            if (json == null)
                return null;
            mapping = objectMapper.readValue(json, JSONUnconstrainedAndCorrelationBasedResponse.class);
        } catch (JsonParseException e) {
            LOGGER.log(Level.WARNING, "String could not be parsed to object: " + e.getMessage());
        } catch (JsonMappingException e) {
            LOGGER.log(Level.WARNING, "JSON mapping failed: " + e.getMessage());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "IOException: " + e.getMessage());
        }

        return mapping;
    }

    /**
     * Converts the JSONUnconstrainedAndCorrelationBasedResponse returned by the RESTService to an Example Set
     */
    private ExampleSet getOutputExampleSet(JSONUnconstrainedAndCorrelationBasedResponse response) throws OperatorException {
        // The response relation is column-oriented: each inner list holds a header followed by
        // that column's values. For [["city","A","B"],["pop","1"]] two nominal attributes are
        // built and the row count is 2, so the second row of pop becomes missing. An empty inner
        // list fails at get(0), and doWork wraps that error.
        int numberOfExamples = 0;

        List<Attribute> listOfAtts = new ArrayList<>();
        // Insertion order matches listOfAtts. If two columns share a name, the map keeps the later
        // column's values, and both attributes read those values.
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (List<String> list : response.getRelation()) {
            String attributeName = list.get(0);
            // Every column starts as nominal; only the optional type guessing below can change
            // that.
            listOfAtts.add(AttributeFactory.createAttribute(attributeName, Ontology.NOMINAL));
            attributes.put(attributeName, list.subList(1, list.size()));
            if (list.size() - 1 > numberOfExamples) {
                numberOfExamples = list.size() - 1;
            }
        }

        ExampleSetBuilder builder = ExampleSets.from(listOfAtts);
        builder.withExpectedSize(numberOfExamples);

        //number of examples := length of longest returned attribute
        for (int i = 0; i < numberOfExamples; i++) {
            double[] row = new double[listOfAtts.size()];
            int j = 0;
            for (Attribute att : listOfAtts) {
                List<String> values = attributes.get(att.getName());
                String value = i < values.size() ? values.get(i) : null;
                if (value != null) {
                    // mapString adds the string to the attribute's nominal mapping if it is new
                    // and stores the returned index as the cell value.
                    row[j] = att.getMapping().mapString(value);
                } else { //the returned attributes may have different lengths, absent values become missing values
                    row[j] = Double.NaN;
                }
                j++;
            }
            builder.addRow(row);
        }
        // When enabled, the built set goes through a freshly created GuessValueTypes operator.
        // That operator is given this operator's decimal point character, so numeric-looking
        // nominal columns can be converted.
        if (getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
            try {
                GuessValueTypes guessValuesTypes = OperatorService.createOperator(GuessValueTypes.class);
                guessValuesTypes.setParameter(GuessValueTypes.PARAMETER_DECIMAL_POINT_CHARACTER, getParameterAsString(GuessValueTypes.PARAMETER_DECIMAL_POINT_CHARACTER));
                return guessValuesTypes.apply(builder.build());
            } catch (OperatorCreationException e) {
                // Failure to create the helper operator is wrapped with the original cause rather
                // than returned unguessed.
                throw new OperatorException("Cannot create GuessValueTypes: " + e, e);
            }
        } else
            return builder.build();

    }

    /**
     * Parameters are appended to the inherited list in display order. The subject id depends on
     * the automatic flag being false, and the decimal point character depends on type guessing
     * being true.
     */
    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = super.getParameterTypes();

        ParameterType type;

        type = new ParameterTypeConfigurable(PARAMETER_CONFIG, I18N.getGUIMessage("operator.parameter.datasearch_connection.description"), "datasearch_instance");
        type.setOptional(false);

        types.add(type);


        // Repository names are suggested by RepositoryCollectionProvider, and the parameter cannot
        // be left empty.
        type = new ParameterTypeSuggestion(PARAMETER_REPOS, "The name of the repository in which the tables for the search are stored.", new RepositoryCollectionProvider());
        type.setOptional(false);
        types.add(type);

        // Defaults to true, which sends an empty key column index and leaves the subject id
        // parameter inactive.
        types.add(new ParameterTypeBoolean(PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY, "If this parameter is set to true, the web service automatically finds the subject id.", true, false));

        type = new ParameterTypeAttribute(PARAMETER_SUBJECT_ID, I18N.getGUIMessage("operator.parameter.datasearch_upload_subject_id.description"), inputPort, true, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY, true, false));
        types.add(type);

        // Offers the input port's attribute names; doWork still verifies the chosen name exists in
        // the actual data.
        type = new ParameterTypeAttribute(PARAMETER_CORRELATION_ATTRIBUTE, "New attributes found on the data search server are only kept if their correlation to the specified correlation attribute is high.", inputPort, true, false);
        types.add(type);

        // Range 0 to 1 with default 0.4; the density and key column similarity parameters below
        // default to 0.6, and instance similarity to 0.9.
        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_CORRELATION, "New attributes found on the data search server, has to have correlation larger or equal to this, to be kept in the enhanced data set.", 0, 1, 0.4, true));

        // Bounded to 1 through 1000000 tables, default 100.
        types.add(new ParameterTypeInt(PARAMETER_MAX_NO_OF_TABLES, "The maximal number of tables that should be returned by the web service.", 1, 1000000, 100, true));

        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_DENSITY, "The minimum density of the tables in order for the tables to be considered as candidate that contributes a value for a relevant attribute.", 0, 1, 0.6, true));

        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_KEY_COLUMN_SIMILARITY, "The minimum key column similarity specifies how similar the key columns from the tables in the repository tables have to be to the key column of the query table, in order to be pre-selected.", 0, 1, 0.6, true));

        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_INSTANCE_SIMILARITY, "The  minimum similarity for instance matches.", 0, 1, 0.9, true));

        types.add(new ParameterTypeBoolean(PARAMETER_GUESS_TYPES, "If this parameter is set to true, the operator tries to guess the data type of the new attributes, returned by the WebService. See the description of the operator Guess Types for more details.", true, false));

        // Registered under GuessValueTypes' own key, so getOutputExampleSet reads it with that
        // same constant and forwards it unchanged.
        type = new ParameterTypeString(GuessValueTypes.PARAMETER_DECIMAL_POINT_CHARACTER, "Character that is used as decimal point.", ".", false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_GUESS_TYPES, true, true));
        types.add(type);


        return types;

    }

}
