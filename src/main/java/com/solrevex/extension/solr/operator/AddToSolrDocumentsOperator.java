/*
 * Uploads text documents to a Solr collection: every Document from every collection on the
 * extendable input ports becomes one Solr input document, added through one HTTP client, with a
 * single commit after the last one. Metadata keys are matched by name against the field map
 * fetched from Solr. Keys with no matching field are skipped and logged once each. The display
 * text can also be stored in a chosen body field. The document being built lives in a field so
 * addSingleValue can fill it while doWork walks the metadata, and the inputs are passed through to
 * the paired outputs once the commit succeeds.
 */
package com.solrevex.extension.solr.operator;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.solr.PluginInitSolr;
import com.solrevex.extension.solr.SolrFieldInfo;
import com.solrevex.extension.solr.SolrOperatorUtil;
import com.solrevex.extension.solr.SolrParameterProvider;
import com.solrevex.extension.solr.SolrSuggestionProvider;
import com.solrevex.extension.solr.UnexpectedListException;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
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
 * Add documents to a Solr collection from a Set of Docuement objects.
 *
 */
public class AddToSolrDocumentsOperator extends Operator implements SolrParameterProvider, ConnectionSelectionProvider {

    private final static String INPUT_PORT_EXTENDER = "documents";

    /**
     * Pairs each documents input port with an output port; the constructor adds its pass-through
     * metadata rule and doWork calls passDataThrough at the end.
     */
    PortPairExtender portPairExtender = new PortPairExtender(INPUT_PORT_EXTENDER, getInputPorts(), getOutputPorts(), new MetaData(IOObjectCollection.class));

    /**
     * Replaced at the start of each Document in doWork and filled by addSingleValue, so it must be
     * assigned before any addSingleValue call.
     */
    private SolrInputDocument solrInputDocument;

    /**
     * Not used directly in this class beyond the selector getter and setter that the connection
     * framework calls.
     */
    private ConnectionInformationSelector connectionInformationSelector;

    private static final String I18N_ERR_UNATHORIZED;
    private static final String I18N_PARM_CONNECTION;
    private static final String I18N_PARM_COLLECTION;
    private static final String I18N_PARM_BODY;
    private static final String I18N_UPLOAD_START;
    private static final String I18N_UPLOAD_END;

    static {
        // Runs once at class load, before any of the messages below are looked up.
        PluginInitSolr.verifyInstallation();
        I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");
        I18N_PARM_CONNECTION = I18N.getGUIMessage("gui.parameter.solr.connection.message");
        I18N_PARM_COLLECTION = I18N.getGUIMessage("gui.parameter.solr.collection.message");
        I18N_PARM_BODY = I18N.getGUIMessage("gui.parameter.solr.field_for_body");
        I18N_UPLOAD_START = I18N.getErrorMessage("gui.solr.upload_start");
        I18N_UPLOAD_END = I18N.getGUIMessage("gui.solr.upload_end");
    }


    public AddToSolrDocumentsOperator(OperatorDescription description) {
        super(description);
        // Registers two metadata rules: one passes the input metadata through to the outputs, the
        // other is the connection framework's process setup rule for this provider.
        getTransformer().addRule(portPairExtender.makePassThroughRule());
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
        portPairExtender.start();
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
    public void doWork() throws OperatorException {
        // All Documents from all input collections are gathered before a connection is opened;
        // with no Documents the client is still opened and a commit still sent.
        List<Document> data = new LinkedList<Document>();

        List<IOObjectCollection> collections = portPairExtender.getData(IOObjectCollection.class);
        for (IOObjectCollection<Document> collection : collections) {
            for (Document document : collection.getObjects()) {
                data.add(document);
            }
        }

        HttpSolrClient client;
        Map<String, SolrFieldInfo> solrFields;
        try {
            // The field map is fetched once and every metadata key of every Document is looked up
            // in it.
            client = SolrOperatorUtil.getSolrConnection(this).getSolrClient(getParameterAsString("collection"));
            solrFields = SolrOperatorUtil.requestSolrFields(client, false);
        } catch (SolrException e) {
            // The HTTP status picks the message: 401 is unauthorized, 400 a bad request, 404 an
            // unknown collection named from the parameter, and any other code is reported as is.
            if (e.code() == 401){
                throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED);
            }
            else if (e.code() == 400) {
                throw new UserError(this, e, "solr.server_bad_request");
            } else if (e.code() == 404) {
                throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", getParameterAsString("collection")));
            } else {
                throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
            }
        } catch (SolrServerException | IOException | ConfigurationException e) {
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        }

        List<String> omittedMetaKeys = new LinkedList<String>();
        // The client is closed when this block ends, whether the upload finishes or throws.
        try (client) {

            String bodyField = getParameterAsString("document_body_field");

            for (Document doc : data) {
                // Lets the user stop between Documents; commit is then not reached for the
                // Documents already added.
                checkForStop();
                solrInputDocument = new SolrInputDocument();
                for (String metaKey : doc.getMetaDataKeys()) {
                    Object value = doc.getMetaDataValue(metaKey);
                    // A null value is skipped before the field lookup, so its key never lands in
                    // the omitted list.
                    if (value == null) {
                        continue;
                    }
                    SolrFieldInfo solrFieldInfo = solrFields.get(metaKey);
                    if (solrFieldInfo != null) {
                        // A multi-valued field takes a JSON array string: ["a","b"] adds the two
                        // values a and b. Text that does not parse as an array is added whole as
                        // one value.
                        if (solrFieldInfo.isMultiValued()) {
                            try {
                                JSONArray ja = new JSONArray(value.toString());
                                for (int i=0; i < ja.length(); i++) {
                                   addSingleValue(metaKey, ja.get(i));
                                }
                            } catch (JSONException e) {
                                addSingleValue(metaKey, value);
                            }
                        } else {
                            try {
                                // A single-valued field goes through parseOutputOneItemList; if
                                // that reports a list, the run stops with an error naming the key.
                                addSingleValue(metaKey, SolrOperatorUtil.parseOutputOneItemList(value));
                            } catch (UnexpectedListException e) {
                                throw new OperatorException(I18N.getErrorMessage("error.solr.unexpected_list_for_field", metaKey), e);
                            }
                        }
                    } else {
                        // Unknown keys are kept once each across all Documents, in first-seen
                        // order, for the summary log line.
                        if (! omittedMetaKeys.contains(metaKey)) {
                            omittedMetaKeys.add(metaKey);
                        }
                    }
                }
                // With no body field the display text is not sent; otherwise it is added under
                // that field.
                if (bodyField != null) {
                    solrInputDocument.addField(bodyField, doc.getDisplayText());
                }
                client.add(solrInputDocument);
            }

            getLogger().info(I18N.getGUIMessage("gui.solr.omitted_fields", omittedMetaKeys.toString()));

            getLogger().info(I18N_UPLOAD_START);
            // One commit covers all Documents added in the loop.
            client.commit();
            getLogger().info(I18N_UPLOAD_END);

            // Reached only after a successful commit.
            portPairExtender.passDataThrough();

        } catch (SolrServerException | IOException e) {
            // Failures during add or commit: transport and I/O errors and Solr-side errors get
            // separate message keys.
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        } catch (SolrException e) {
            throw new UserError(this, e, "solr.solr_error", e.getLocalizedMessage());
        }

    }


    @Override
    public String getCollectionName() throws UndefinedParameterError {
        // The same collection value that doWork connects to.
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

        // Not marked required here; field names are offered as suggestions.
        type = new ParameterTypeSuggestion("document_body_field",
                I18N_PARM_BODY,
                new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.FIELDS));
        types.add(type);

        return types;
    }

    @Override
    public RepositoryAccessor getRepositoryAccessor() {
        return getProcess().getRepositoryAccessor();
    }


    /**
     * Adds one value to the current document. A Double NaN is dropped. A whole Double becomes a
     * long, so 3.0 is stored as 3 while 2.5 stays 2.5. Other types are added unchanged.
     */
    private void addSingleValue(String key, Object value) {

        if (value instanceof Double) {
            if (Double.isNaN((double) value)) {
                return;
            }
            if (((double)value)%1==0) {
                value = ((Double)value).longValue();
            }
        }
        solrInputDocument.addField(key, value);
    }
}
