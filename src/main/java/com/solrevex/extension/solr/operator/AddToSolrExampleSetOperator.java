/*
 * Writes each row of an example set as one Solr document to a chosen collection, then commits
 * once. For every example, each attribute in every role, regular or special, is matched by name
 * against the collection's field map fetched at the start. Unmatched attribute names are collected
 * and logged once. Multi-valued fields take JSON array strings split into separate values. Other
 * fields take one value converted by attribute type in addSingleValue, which writes into the
 * document held in a field. The example set is returned unchanged.
 */
package com.solrevex.extension.solr.operator;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.solr.PluginInitSolr;
import com.solrevex.extension.solr.SolrFieldInfo;
import com.solrevex.extension.solr.SolrOperatorUtil;
import com.solrevex.extension.solr.SolrParameterProvider;
import com.solrevex.extension.solr.SolrSuggestionProvider;
import com.solrevex.extension.solr.UnexpectedListException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.sql.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Writes an ExampleSet as a batch to as Solr Collection. The operator will post
 * documents to an existing Solr Collection and needs an existing Solr connection
 * created instead.
 * <p>
 * Special care for a correct mapping to the Solr collection must be taken!
 * </p>
 *
 */
public class AddToSolrExampleSetOperator extends AbstractWriter<ExampleSet> implements SolrParameterProvider, ConnectionSelectionProvider {

    /**
     * Replaced for each example in write and filled by both addSingleValue methods, so it must be
     * assigned before either is called.
     */
    private SolrInputDocument solrInputDocument;

    private static final String I18N_ERR_UNATHORIZED;
    private static final String I18N_PARM_CONNECTION;
    private static final String I18N_PARM_COLLECTION;
    private static final String I18N_UPLOAD_START;
    private static final String I18N_UPLOAD_END;


    static {
        // Runs once at class load, before any message below is looked up.
        PluginInitSolr.verifyInstallation();
        I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");
        I18N_PARM_CONNECTION = I18N.getGUIMessage("gui.parameter.solr.connection.message");
        I18N_PARM_COLLECTION = I18N.getGUIMessage("gui.parameter.solr.collection.message");
        I18N_UPLOAD_START = I18N.getErrorMessage("gui.solr.upload_start");
        I18N_UPLOAD_END = I18N.getGUIMessage("gui.solr.upload_end");
    }

    /**
     * Not used directly in this class beyond the selector getter and setter that the connection
     * framework calls.
     */
    private ConnectionInformationSelector connectionInformationSelector;

    public AddToSolrExampleSetOperator(OperatorDescription description) {
        super(description, ExampleSet.class);
        // Adds the connection framework's process setup rule for this provider.
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.connectionInformationSelector = selector;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Keeps the parent's incompatible versions and appends the change to the new connection
        // management.
        return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(),
                ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }

    @Override
    public String getCollectionName() throws UndefinedParameterError {
        return getParameterAsString("collection");
    }

    @Override
    public String getConfigurableName() throws UndefinedParameterError {
        return getParameterAsString("connection");
    }

    @Override
    public boolean isGenerated() throws UndefinedParameterError {
        return false;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The old configurable parameter is handed to the connection framework, which returns the
        // connection parameters built around it.
        ParameterTypeConfigurable oldConnection = new ParameterTypeConfigurable("connection", I18N_PARM_CONNECTION,
                "solr");
        types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "solr", oldConnection));

        ParameterType type;
        // Required, with collection names offered as suggestions.
        type = new ParameterTypeSuggestion("collection", I18N_PARM_COLLECTION,
                new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.COLLECTIONS));
        type.setOptional(false);
        types.add(type);

        return types;
    }

    @Override
    public RepositoryAccessor getRepositoryAccessor() {
        return getProcess().getRepositoryAccessor();
    }

    /**
     * Opens the client, maps each row to a document, adds it, commits once and returns the input
     * set.
     */
    @Override
    public ExampleSet write(ExampleSet data) throws OperatorException {
        String collectionName = getParameterAsString("collection");
        HttpSolrClient client;
        Map<String, SolrFieldInfo> solrFields;
        try {
            // The client and field map are both fetched before any row is read. Failures map to
            // user errors by HTTP status: 401, 400, 404 naming the collection, or any other code
            // as is.
            client = SolrOperatorUtil.getSolrConnection(this).getSolrClient(collectionName);
            solrFields = SolrOperatorUtil.requestSolrFields(client, false);
        } catch (SolrException e) {
            if (e.code() == 401){
                throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED);
            }
            else if (e.code() == 400) {
                throw new UserError(this, e, "solr.server_bad_request");
            } else if (e.code() == 404) {
                throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", collectionName));
            } else {
                throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
            }
        } catch (SolrServerException | IOException | ConfigurationException e) {
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        }

        // Names of attributes with no matching Solr field, each kept once across all rows.
        List<String> omittedAttributes = new LinkedList<String>();
        // The client is closed when this block ends, whether the upload finishes or throws.
        try (client) {
            for (Example example : data) {
                // Lets the user stop between rows; commit is then not reached for the rows already
                // added.
                checkForStop();
                solrInputDocument = new SolrInputDocument();
                // Walks every attribute role, so special-role attributes are sent too when a field
                // has their name.
                Iterator<AttributeRole> attIt = data.getAttributes().allAttributeRoles();
                while (attIt.hasNext()) {
                    AttributeRole role = attIt.next();
                    Attribute attribute = role.getAttribute();
                    String attributeName = attribute.getName();
                    SolrFieldInfo solrFieldInfo = solrFields.get(attributeName);
                    if (solrFieldInfo != null) {
                        if (solrFieldInfo.isMultiValued()) {
                            try {
                                // The value's string form is parsed as a JSON array and each
                                // element is added on its own, so the nominal value ["x","y"]
                                // gives two values.
                                JSONArray ja = new JSONArray(example.getValueAsString(attribute));
                                String key = attributeName;
                                for (int i=0; i < ja.length(); i++) {
                                    addSingleValue(key, ja.get(i));
                                }
                            } catch (JSONException e1) {
                                // Text that is not a JSON array falls back to the typed
                                // single-value path; a list error there is rethrown with the JSON
                                // parse message.
                                try {
                                    addSingleValue(example, attribute);
                                } catch (UnexpectedListException e11) {
                                    throw new OperatorException(e1.getMessage(), e1);
                                }
                            }
                        } else {
                            try {
                                // Single-valued fields use the typed path; a value that parses as
                                // a multi-item list stops the run with an error naming the
                                // attribute.
                                addSingleValue(example, attribute);
                            } catch (UnexpectedListException e) {
                                throw new OperatorException(I18N.getErrorMessage("error.solr.unexpected_list_for_field",
                                        attributeName), e);
                            }
                        }
                    } else {
                        // Each unknown name is listed once across all rows, in first-seen order.
                        if (! omittedAttributes.contains(attributeName)) {
                            omittedAttributes.add(attributeName);
                        }
                    }
                }
                // Sent even if no attribute matched, in which case the document has no fields.
                client.add(solrInputDocument);
            }

            getLogger().info(I18N.getGUIMessage("gui.solr.omitted_fields", omittedAttributes.toString()));

            getLogger().info(I18N_UPLOAD_START);
            // One commit covers all rows added in the loop.
            client.commit();
            getLogger().info(I18N_UPLOAD_END);

        } catch (SolrServerException | IOException e) {
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        } catch (SolrException e) {
            throw new UserError(this, e, "solr.solr_error", e.getLocalizedMessage());
        }

        // Rows are only read, so the same set is returned.
        return data;
    }

    /**
     * Converts one attribute value by attribute type. A missing value (NaN) adds nothing. Nominal
     * text goes through parseOutputOneItemList, which may throw UnexpectedListException. A whole
     * number becomes long, so 42.0 is stored as 42 while 4.2 stays a double. A date-time value is
     * cast to long milliseconds and wrapped in java.sql.Date. Types are tried in that order; an
     * attribute of none of them adds nothing.
     */
    private void addSingleValue(Example example, Attribute attribute)
            throws UnexpectedListException {

        if (!Double.isNaN(example.getValue(attribute))) {
            if (attribute.isNominal()) {
                Object value = example.getValueAsString(attribute);
                value = SolrOperatorUtil.parseOutputOneItemList(value);
                solrInputDocument.addField(attribute.getName(), value);
            } else if (attribute.isNumerical()) {
                Double dble = example.getNumericalValue(attribute);
                if (dble % 1 == 0) {
                    solrInputDocument.addField(attribute.getName(), dble.longValue());
                } else {
                   solrInputDocument.addField(attribute.getName(), dble);
                }
            }
            else if (attribute.isDateTime()) {
                solrInputDocument.addField(attribute.getName(), new Date((long)example.getValue(attribute)));
            }
        }
    }


    /**
     * Used for JSON array elements. A whole Double becomes long, so 5.0 is stored as 5. Everything
     * else, including strings and non-whole numbers, is added as is.
     */
    private void addSingleValue(String key, Object value) {

        if (value instanceof Double && ((double)value)%1==0) {
            value = ((Double)value).longValue();
        }
        solrInputDocument.addField(key, value);

    }
}
