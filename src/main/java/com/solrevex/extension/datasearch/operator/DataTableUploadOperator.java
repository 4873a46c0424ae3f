/*
 * Uploads an example set as a table to a repository on a data search service and outputs the
 * service's reply. doWork resolves the connection client, materializes the input in memory and
 * converts it into a JSON upload request. The request holds the table, a key column index and a
 * title. The key column index is the position of the chosen subject id among the attribute names
 * the parameter offers. The client posts the request to its table upload resource, and the raw
 * reply is delivered as a WebServiceResponse. The constructor declares an ExampleSet precondition
 * on the input and a WebServiceResponse on the output.
 */
package com.solrevex.extension.datasearch.operator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitDataSearch;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionClient;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurable;
import com.solrevex.extension.datasearch.tableupload.JSONTableUploadRequest;
import com.solrevex.extension.datasearch.tableupload.RepositoryCollectionProvider;
import com.solrevex.extension.datasearch.tableupload.WebServiceResponse;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This operator can be used to upload tables to the data search web service.
 *
 */
public class DataTableUploadOperator extends Operator {

    /**
     * Created untyped; the constructor adds the precondition that expects ExampleSet metadata
     * here.
     */
    private final InputPort inputPort = getInputPorts().createPort("input");
    private final OutputPort outputPort = getOutputPorts().createPort("output");

    public static final String PARAMETER_CONFIG = "data search connection";
    public static final String PARAMETER_REPOS = "repository";

    public static final String PARAMETER_SUBJECT_ID = "subject id";

    private static final Logger LOGGER;

    static {
        PluginInitDataSearch.verifyInstallation();
        LOGGER = LogService.getRoot();
    }

    public DataTableUploadOperator(OperatorDescription description) {
        super(description);
        inputPort.addPrecondition(new SimplePrecondition(inputPort, new MetaData(ExampleSet.class)));
        // Declares at design time that the output will carry a WebServiceResponse, whatever the
        // input was.
        getTransformer().addGenerationRule(outputPort, WebServiceResponse.class);
    }

    @Override
    public void doWork() throws OperatorException {

        // Resolved before the input is read, so a bad connection setting stops the run first.
        DataSearchConnectionClient connectionClient = getConnectionClient();

        //convert input example set to json
        ExampleSet inputExampleSet = inputPort.getDataOrNull(ExampleSet.class);
        ExampleSet newTable = MaterializeDataInMemory.materializeExampleSet(inputExampleSet, 0);

        String jsonRequest = convertExampleSetToJsonInUploadFormat(newTable);
        try {
            String response = connectionClient.uploadData(jsonRequest, getParameterAsString(PARAMETER_REPOS), DataSearchConnectionClient.UPLOAD_TABLE_RESOURCE);
            WebServiceResponse document = new WebServiceResponse(response);
            document.setSource(response);
            outputPort.deliver(document);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            throw new UserError(this, e, "data_table_upload.102");
        }
    }


    /**
     * Converts the example set to a json for the table upload.
     */
    public String convertExampleSetToJsonInUploadFormat(ExampleSet exampleSet) throws UserError {

        // A null input is rejected before any serialization work is done.
        if (exampleSet == null) {
            throw new UserError(this, "The provided table is empty or invalid");
        }

        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);

        JSONTableUploadRequest request = new JSONTableUploadRequest();

        request.setRelation(exampleSet);

        // The index is the attribute's position in the name list offered by the subject id
        // parameter, sent as a decimal string.
        int subjectIdIndex = getIndexOfSelectedSubjectIdAttribute();
        request.setKeyColumnIndex(subjectIdIndex + "");

        // Every uploaded table gets this same fixed title.
        String tableTitle = "table title";

        request.setTitle(tableTitle);

        try {
            return mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            // Unlike a failed upload, a serialization failure here is turned straight into a
            // UserError instead of yielding a null request.
            throw new UserError(this, e, "data_table_upload.102");
        }
    }

    /**
     * Provides the index of the selected subject id name.
     * If the selected subject id attribute could not be found, the number of attribute names is returned.
     */
    public int getIndexOfSelectedSubjectIdAttribute() {

        int subjectIdIndex = 0;

        try {
            String selectedSubjectIdAttributeName = getParameterAsString(DataTableUploadOperator.PARAMETER_SUBJECT_ID);
            Vector<String> vector = ((ParameterTypeAttribute) getParameterType(DataTableUploadOperator.PARAMETER_SUBJECT_ID)).getAttributeNames();
            for (String value : vector) {
                if (value.equals(selectedSubjectIdAttributeName)) {
                    return subjectIdIndex;
                }
                subjectIdIndex++;
            }
        } catch (UndefinedParameterError e) {
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
        }
        return subjectIdIndex; //if the selected attribute could not be found

    }

    /**
     * Looks up the named datasearch_instance configurable through the process's repository
     * accessor; a lookup failure becomes a UserError with key data_table_upload.102.
     */
    public DataSearchConnectionClient getConnectionClient() throws UserError {

        try {

            String dataSearchServiceName = getParameterAsString(PARAMETER_CONFIG);
            DataSearchConnectionConfigurable configurable;

            configurable = (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance", dataSearchServiceName, getProcess().getRepositoryAccessor());

            return configurable.getDataSearchConnectionClient();

        } catch (ConfigurationException e) {
            throw new UserError(this, e, "data_table_upload.102");
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = super.getParameterTypes();

        ParameterType type;

        type = new ParameterTypeConfigurable(PARAMETER_CONFIG, I18N.getGUIMessage("operator.parameter.datasearch_connection.description"), "datasearch_instance");
        type.setOptional(false);

        types.add(type);

        // Repository names are suggested by RepositoryCollectionProvider, and the parameter is
        // mandatory.
        type = new ParameterTypeSuggestion(PARAMETER_REPOS, I18N.getGUIMessage("operator.parameter.datasearch_upload_repositories.description"), new RepositoryCollectionProvider());
        type.setOptional(false);
        types.add(type);

        // The attribute names this parameter takes from the input port's metadata are the list
        // that getIndexOfSelectedSubjectIdAttribute searches.
        type = new ParameterTypeAttribute(PARAMETER_SUBJECT_ID, I18N.getGUIMessage("operator.parameter.datasearch_upload_subject_id.description"), inputPort, true, false);
        types.add(type);

        return types;
    }

    /**
     * Returns the same fixed text followed by the platform line separator, whatever the operator's
     * state.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Text consists of ");
        buffer.append(Tools.getLineSeparator());
        return buffer.toString();
    }


}
