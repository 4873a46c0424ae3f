/*
 * Sends the table from the input port to a data search web service as an unconstrained search
 * request and delivers the tables it returns as a new example set. doWork first resolves a
 * connection client from the configured connection, then copies the input into memory and
 * serializes it, together with the subject id choice and the search thresholds, into JSON. It
 * uploads that JSON, maps the reply onto a response object, and turns the reply's column lists
 * into nominal attributes. Types can optionally be guessed afterwards. Parsing problems are logged
 * and surface as null, which doWork turns into an OperatorException.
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
import com.solrevex.extension.datasearch.json.JSONUnconstrainedAndCorrelationBasedResponse;
import com.solrevex.extension.datasearch.json.JSONUnconstrainedSearchRequest;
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

public class UnconstrainedSearchOperator extends Operator {

    // I/O Ports:
    private final InputPort inputPort = getInputPorts().createPort("input", ExampleSet.class);
    /**
     * Its metadata at design time comes from the pass-through rule added in the constructor, not
     * from the service reply.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("output");

    // PARAMETERS
    public static final String PARAMETER_CONFIG = "data search connection";
    public static final String PARAMETER_REPOS = "repository";
    /**
     * Read only when the automatic subject id flag is false; it holds an attribute name of the
     * input table.
     */
    public static final String PARAMETER_SUBJECT_ID = "subject id";
    public static final String PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY = "find subject id automatically";
    public static final String PARAMETER_MAX_NO_OF_TABLES = "max. number of tables";
    public static final String PARAMETER_MINIMUM_DENSITY = "minimum density";
    public static final String PARAMETER_MINIMUM_KEY_COLUMN_SIMILARITY = "minimum key column similarity";
    public static final String PARAMETER_MINIMUM_INSTANCE_SIMILARITY = "minimum instance similarity";
    public static final String PARAMETER_GUESS_TYPES = "guess types";
    /**
     * Assigned in the static block below, after the installation check has run.
     */
    private static final Logger LOGGER;


    static { // NOSONAR single static init for plugin prep
        // Runs once per class load, before LOGGER is set and before any operator instance is
        // created.
        PluginInitDataSearch.verifyInstallation();
        LOGGER = LogService.getRoot();
    }

    public UnconstrainedSearchOperator(OperatorDescription description) {
        super(description);

        // Output metadata is derived from the input metadata with a superset relation, so
        // downstream operators see at least the input's attributes before the service is called.
        getTransformer().addRule(new ExampleSetPassThroughRule(inputPort, outputPort, SetRelation.SUPERSET));
    }

    @Override
    public void doWork() throws OperatorException {
        // get the connection client
        DataSearchConnectionClient connectionClient = getConnectionClient();

        // The table is copied into memory before serialization so the request is built from
        // materialized values.
        ExampleSet inputExampleSet = inputPort.getDataOrNull(ExampleSet.class);
        ExampleSet newTable = MaterializeDataInMemory.materializeExampleSet(inputExampleSet, 0);

        // This is null when Jackson fails to serialize the request, and that null is passed on to
        // uploadData unchanged.
        String jsonRequest = convertExampleSetToJsonInUploadFormat(newTable);
        // make a request
        try {
            // The repository name comes straight from the repository parameter; the service reply
            // is returned as raw text.
            String response = connectionClient.uploadData(jsonRequest,
                    getParameterAsString(PARAMETER_REPOS), "unconstrainedSearch?repository=");
            JSONUnconstrainedAndCorrelationBasedResponse responseObject = getJSONUnconstrainedSearchResponse(response);
            // Null means either no reply text or a reply that Jackson could not map, both already
            // logged in getJSONUnconstrainedSearchResponse.
            if (responseObject == null) {
                throw new OperatorException("The response of the data search service could not be read.");
            }
            outputPort.deliver(getOutputExampleSet(responseObject));
        }catch(OperatorException e){
            // Operator exceptions, including the one thrown just above, are rethrown as they are,
            // so the generic handler below does not wrap them a second time.
            throw e;
        }catch(Exception e){
            // Any other failure, such as an I/O or mapping error in the client, is logged and
            // wrapped with its cause kept.
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            throw new OperatorException(e.getMessage(), e);
        }
    }


    /**
     * Looks up the configurable of type datasearch_instance by the name in the connection
     * parameter through the process's repository accessor. A ConfigurationException becomes a user
     * error with key data_table_upload.102; the cast assumes the lookup yields a
     * DataSearchConnectionConfigurable.
     */
    private DataSearchConnectionClient getConnectionClient() throws UserError {
        try {
            String dataSearchServiceName = getParameterAsString(PARAMETER_CONFIG);
            DataSearchConnectionConfigurable configurable = (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance",  dataSearchServiceName, this.getProcess().getRepositoryAccessor());
            return configurable.getDataSearchConnectionClient();
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "data_table_upload.102");
        }
    }


    private String convertExampleSetToJsonInUploadFormat(ExampleSet exampleSet) throws UserError {
        if (exampleSet == null) {
            throw new UserError(this, "The provided table is empty or invalid");
        }
        ObjectMapper mapper = new ObjectMapper();
        // With access-modifier overriding disabled, Jackson does not force access to non-public
        // members, so only publicly accessible properties of the request are serialized.
        mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);

        JSONUnconstrainedSearchRequest request = new JSONUnconstrainedSearchRequest();
        request.setQueryTable(exampleSet);

        // In manual mode the chosen attribute's table index is sent as text; for example an
        // attribute at table index 2 is sent as "2".
        if (!getParameterAsBoolean(PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY)) {
            String subjectIdAttribute = getParameterAsString(PARAMETER_SUBJECT_ID);
            if (subjectIdAttribute != null) {
                Attribute attribute = exampleSet.getAttributes().get(subjectIdAttribute);
                if (attribute == null) {
                    // A name that does not match any attribute of the materialized table stops the
                    // operator here instead of sending a wrong key column.
                    throw new AttributeNotFoundError(this, PARAMETER_SUBJECT_ID, subjectIdAttribute);
                }
                int keyColumnIndex = attribute.getTableIndex();
                request.setKeyColumnIndex(keyColumnIndex + "");
            } else if (subjectIdAttribute == null || subjectIdAttribute.length() == 0) {
                throw new UserError(this, "data_search.5005", PARAMETER_SUBJECT_ID);
            }
        } else {
            // In automatic mode an empty key column index is sent instead of a column number.
            request.setKeyColumnIndex("");
        }

        // The thresholds are copied unchanged; their ranges and defaults are fixed in
        // getParameterTypes.
        request.setMaximalNumberOfTables(getParameterAsInt(PARAMETER_MAX_NO_OF_TABLES));
        request.setMinimumDensity(getParameterAsDouble(PARAMETER_MINIMUM_DENSITY));
        request.setMinimumInstanceSimilarity(getParameterAsDouble(PARAMETER_MINIMUM_INSTANCE_SIMILARITY));
        request.setMinimumKeyColumnSimilarity(getParameterAsDouble(PARAMETER_MINIMUM_KEY_COLUMN_SIMILARITY));

        try {
            return mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            // Serialization failure is only logged; the caller receives null rather than an
            // exception.
            return null;
        }
    }


    /**
     * Returns null for null input and for any parse or mapping failure. JsonParseException and
     * JsonMappingException are subclasses of IOException, so they are caught first only to log
     * distinct messages.
     */
    private JSONUnconstrainedAndCorrelationBasedResponse getJSONUnconstrainedSearchResponse(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
        JSONUnconstrainedAndCorrelationBasedResponse mapping = null;

        try {
            if (json == null) return null;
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
     * Each inner list of the relation is one column: its first entry is the header and the rest
     * are the values. For example, [["city","Berlin","Paris"],["pop","3.6"]] gives two nominal
     * attributes and two rows, and the second row's pop value is missing.
     */
    private ExampleSet getOutputExampleSet(JSONUnconstrainedAndCorrelationBasedResponse response) throws OperatorException {
        int numberOfExamples = 0;
        List<Attribute> listOfAtts = new ArrayList<>();
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (List<String> list : response.getRelation()) {
            String attributeName = list.get(0);
            // Every returned column starts as nominal, whatever its content; numeric types can
            // only come from the optional type guessing below.
            listOfAtts.add(AttributeFactory.createAttribute(attributeName, Ontology.NOMINAL));
            // Values are keyed by header name, so if two columns share a header the later list
            // replaces the earlier one and both attributes read it.
            attributes.put(attributeName, list.subList(1, list.size()));

            // IMPORTANT: some of the columns may be shorter than the others. Numberofexamples therefore
            // has to be updated. Otherwise, example sets may not be created correctly.
            if(list.size()-1 > numberOfExamples) {
                // The row count is the length of the longest column without its header, so no
                // value of a longer column is dropped.
                numberOfExamples = list.size()-1;
            }
        }

        // Attribute order follows the order of the columns in the reply, and row positions j below
        // follow the same list.
        ExampleSetBuilder builder = ExampleSets.from(listOfAtts);
        builder.withExpectedSize(numberOfExamples);
        for (int i = 0; i < numberOfExamples; i++) {
            double[] row = new double[listOfAtts.size()];
            int j = 0;
            for (Attribute att : listOfAtts) {
                List<String> column = attributes.get(att.getName());
                // shorter columns are padded with missing values
                String value = i < column.size() ? column.get(i) : null;
                // mapString adds the string to the attribute's nominal mapping if needed and
                // stores its index; a null entry inside a column also becomes a missing value.
                if(value != null)
                    row[j] = att.getMapping().mapString(value);
                else
                    row[j] = Double.NaN;
                j++;
            }
            builder.addRow(row);
        }

        if (getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
            try {
                // The helper operator is created through OperatorService and given this operator's
                // decimal point character under the same key before it is applied to the built
                // set.
                GuessValueTypes guessValuesTypes = OperatorService.createOperator(GuessValueTypes.class);
                guessValuesTypes.setParameter("decimal_point_character", getParameterAsString("decimal_point_character"));
                return guessValuesTypes.apply(builder.build());

            } catch (OperatorCreationException e) {
                // A creation failure is wrapped so the caller sees an OperatorException with the
                // original cause.
                throw new OperatorException("Cannot create GuessValueTypes: " + e, e);
            }
        } else {
            return builder.build();
        }
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The connection must be given; its value selects the configurable used by
        // getConnectionClient.
        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONFIG, I18N.getGUIMessage("operator.parameter.datasearch_connection.description"), "datasearch_instance");
        type.setOptional(false);
        types.add(type);

        // Suggested repository names come from RepositoryCollectionProvider, but any text is
        // accepted as the value.
        type = new ParameterTypeSuggestion(PARAMETER_REPOS, "The name of the repository in which the tables for the search are stored.", new RepositoryCollectionProvider());
        type.setOptional(false);
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY, "If this parameter is set to true, the web service automatically finds the subject id.", true, false));
        type = new ParameterTypeAttribute(PARAMETER_SUBJECT_ID, I18N.getGUIMessage("operator.parameter.datasearch_upload_subject_id.description"), inputPort, true, false);
        // Whether the subject id can be chosen depends on the automatic subject id flag through
        // this condition.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_FIND_SUBJECT_ID_AUTOMATICALLY, true, false));
        types.add(type);

        // At least 1 and at most 1000000 tables can be requested; 100 is the default.
        types.add(new ParameterTypeInt(PARAMETER_MAX_NO_OF_TABLES, "The maximal number of tables that should be returned by the web service.", 1, 1000000, 100, true));
        // The density and similarity thresholds all lie between 0 and 1; they default to 0.6, 0.6
        // and 0.9.
        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_DENSITY, "The minimum density of the tables in order for the tables to be considered as candidate that contributes a value for a relevant attribute.", 0.0, 1.0, 0.6, true));
        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_KEY_COLUMN_SIMILARITY, "The minimum key column similarity specifies how similar the key columns from the tables in the repository tables have to be to the key column of the query table, in order to be pre-selected.", 0.0, 1.0, 0.6, true));
        types.add(new ParameterTypeDouble(PARAMETER_MINIMUM_INSTANCE_SIMILARITY, "The  minimum similarity for instance matches.", 0.0, 1.0, 0.9, true));

        types.add(new ParameterTypeBoolean(PARAMETER_GUESS_TYPES, "If this parameter is set to true, the operator tries to guess the " +
                "data type of the new attributes, returned by the WebService. See the description of the operator Guess Types for more details.", true, false));
        // The decimal point defaults to "." and is read only in getOutputExampleSet when type
        // guessing is on.
        type = new ParameterTypeString("decimal_point_character", "Character that is used as decimal point.", ".", false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_GUESS_TYPES, true, true));
        types.add(type);

        return types;
    }
}
