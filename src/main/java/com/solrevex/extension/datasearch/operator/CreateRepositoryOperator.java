/*
 * Creates a new repository on a data search service and outputs the service's reply. doWork
 * resolves the connection client from the configured instance, then replaces whitespace in the
 * repository name with plus signs. It sends the name to the client's create call and wraps the raw
 * reply text in a WebServiceResponse on the output port. The operator has no input port; only the
 * connection and the repository name parameters drive it.
 */
package com.solrevex.extension.datasearch.operator;

import com.solrevex.extension.PluginInitDataSearch;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionClient;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurable;
import com.solrevex.extension.datasearch.tableupload.WebServiceResponse;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This operator can be used to create new repositories on the web service.
 *
 */
public class CreateRepositoryOperator extends Operator {

    private final OutputPort outputPort = getOutputPorts().createPort("output");

    public static final String PARAMETER_CONFIG = "data search connection";

    public static final String PARAMETER_REPOSITORY_NAME = "repository name";

    private static final Logger LOGGER;

    static {
        // Runs once at class initialization, before any instance is constructed.
        PluginInitDataSearch.verifyInstallation();
        LOGGER = LogService.getRoot();
    }

    public CreateRepositoryOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {

        // Called outside the try block, so its UserError reaches the caller with its own key
        // instead of being rewrapped below.
        DataSearchConnectionClient connectionClient = getConnectionClient();

        try {

            String parameterRepositoryName = getParameterAsString(PARAMETER_REPOSITORY_NAME);

            // Each single whitespace character becomes one plus sign: "my repo" turns into
            // "my+repo", and two spaces give two plus signs.
            parameterRepositoryName = parameterRepositoryName.replaceAll("\\s", "+");

            String response = connectionClient.createRepository(parameterRepositoryName);
            // The reply text serves both as the document content and as its recorded source.
            WebServiceResponse document = new WebServiceResponse(response);
            document.setSource(response);
            outputPort.deliver(document);

        } catch (Exception e) {
            // Every failure in the block is logged and rethrown as a UserError carrying only the
            // exception's message.
            LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
            throw new UserError(this, e.getMessage());
        }
    }

    /**
     * Resolves the named datasearch_instance configurable through the process's repository
     * accessor; a lookup failure becomes a UserError with key create_repository.201.
     */
    public DataSearchConnectionClient getConnectionClient() throws UserError {
        try {

            String dataSearchServiceName = getParameterAsString(PARAMETER_CONFIG);
            DataSearchConnectionConfigurable configurable;
            configurable = (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance", dataSearchServiceName, getProcess().getRepositoryAccessor());
            return configurable.getDataSearchConnectionClient();

        } catch (ConfigurationException e) {
            throw new UserError(this, e, "create_repository.201");
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type;

        type = new ParameterTypeConfigurable(PARAMETER_CONFIG, I18N.getGUIMessage("operator.parameter.datasearch_connection.description"), "datasearch_instance");
        type.setOptional(false);

        types.add(type);

        type = new ParameterTypeString(PARAMETER_REPOSITORY_NAME, I18N.getGUIMessage("operator.parameter.datasearch_create_repository.description"), false, false);

        types.add(type);

        return types;
    }

}
