/*
 * Turns the documents returned by a Solr query into Document objects and collects them in an
 * IOObjectCollection. extractResults first loads the collection's field schema through
 * getSolrFields and turns Solr failures into user errors. It then uses the configured body field
 * as each document's text. Every other field that is in the schema, has a supported type and has a
 * non-null value is attached as typed metadata, in name order. getParameterTypes offers the body
 * field parameter to users, with field-name suggestions taken from the Solr server.
 */
package com.solrevex.extension.solr.operator;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.solr.SolrFieldInfo;
import com.solrevex.extension.solr.SolrOperatorUtil;
import com.solrevex.extension.solr.SolrSuggestionProvider;
import com.solrevex.extension.solr.SolrjTypeUtil;
import com.solrevex.extension.solr.UnsupportedSolrTypeException;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.ArrayUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;

/**
 * Performs a Solr query on an existing Solr index. Creates a Document for every returned query
 * response. A body field can be set in case some data huge enough to be used as a text was stored.
 * Query results are returned as an IOObjectCollection.
 *
 */
public class SearchSolrToDocumentsOperator extends AbstractSearchSolrOperator<IOObjectCollection>
        implements ConnectionSelectionProvider {

    /**
     * The parameter name for the field used as the document body
     */
    public static final String PARAMETER_BODY_FIELD = "document_body_field";
    /**
     * Resolved once when the class loads and used as the message detail when the server answers
     * with an unauthorized status.
     */
    private static final String I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");
    private static final String I18N_PARM_BODY = I18N.getGUIMessage("gui.parameter.solr.field_as_body");

    /**
     * Connection chosen for this operator; it is null until setConnectionSelector is called, and
     * getConnectionSelector returns it unchanged.
     */
    private ConnectionInformationSelector connectionInformationSelector;

    public SearchSolrToDocumentsOperator(OperatorDescription description) {
        super(description, IOObjectCollection.class);

        // Adds to this operator's transformer a process setup rule that ConnectionAdapterHandler
        // builds for this operator.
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
        // ArrayUtils.add returns a new array one element longer, holding the inherited
        // incompatible versions followed by the connection-management marker. It keeps the input
        // array's component type, so the cast to OperatorVersion[] holds.
        return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }

    @Override
    public MetaData getGeneratedMetaData() throws OperatorException {
        // Declares the output as a collection of Document without contacting Solr, so this
        // metadata does not depend on a reachable server.
        return new CollectionMetaData(new MetaData(Document.class));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Copies the inherited parameters in order and inserts the body field parameter just
        // before the first expert one; if no inherited parameter is expert, the body field
        // parameter is not added at all.
        List<ParameterType> types = new LinkedList<>();
        boolean foundExpert = false;
        for (ParameterType type : super.getParameterTypes()) {
            // foundExpert makes the insertion happen once, even when several expert parameters
            // follow.
            if (!foundExpert && type.isExpert()) {
                foundExpert = true;
                // inserted before the first expert parameter
                ParameterTypeSuggestion paramString = new ParameterTypeSuggestion(PARAMETER_BODY_FIELD, I18N_PARM_BODY,
                        new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.FIELDS));
                // The suggestion provider lists the server's fields, so the user can pick an
                // existing field name.
                types.add(paramString);
            }
            types.add(type);
        }
        return types;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected IOObjectCollection<Document> extractResults(SolrDocumentList results) throws OperatorException {
        IOObjectCollection<Document> resultCollection = new IOObjectCollection<>();

        Map<String, SolrFieldInfo> solrFieldsToTypes;
        try {
            // The schema map decides which result fields are converted and with which type; result
            // fields absent from it are ignored below.
            solrFieldsToTypes = getSolrFields();
        } catch (SolrException e) {
            // Codes are compared against SolrJ's ErrorCode constants: 401 unauthorized, 400 bad
            // request, 404 for an unknown collection, and any other code is reported with its
            // number.
            if (e.code() == ErrorCode.UNAUTHORIZED.code) {
                throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED);
            } else if (e.code() == ErrorCode.BAD_REQUEST.code) {
                throw new UserError(this, e, "solr.server_bad_request");
            } else if (e.code() == ErrorCode.NOT_FOUND.code) {
                // Reports the value of the collection parameter as the unknown collection, without
                // attaching the cause.
                throw new UserError(this, "solr.server_error",
                        I18N.getErrorMessage("error.solr.collection.unknown", getParameterAsString("collection")));
            } else {
                throw new UserError(this, e, "solr.server_error",
                        I18N.getErrorMessage("error.solr.server_error_code", e.code()));
            }
        } catch (SolrServerException | IOException | ConfigurationException e) {
            // Transport, I/O and configuration failures become a user error that carries the
            // cause's localized message.
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        }

        String bodyField = getParameterAsString(PARAMETER_BODY_FIELD);

        for (SolrDocument result : results) {
            Object body = result.getFieldValue(bodyField);
            Document doc;
            if (body != null) {
                // Any non-null body value becomes text through toString. A missing value gives an
                // empty body rather than dropping the result, so every result yields a Document.
                doc = new Document(body.toString());
            } else {
                doc = new Document("");
            }

            List<String> sortedFieldNames = new LinkedList<>(result.getFieldNames());
            // Sorting adds metadata in name order; for example, fields price, id and title are
            // added as id, price, title.
            Collections.sort(sortedFieldNames);

            for (String fieldName : sortedFieldNames) {
                // The body field is already the document text, so it is not repeated as metadata.
                if (fieldName.equals(bodyField)) {
                    continue;
                }

                //if we have not listed the field... ignore it, otherwise try to parse it in
                if (solrFieldsToTypes.keySet().contains(fieldName)) {
                    String solrType = null;
                    int valueType = 0;

                    try {
                        SolrFieldInfo solrFieldInfo = solrFieldsToTypes.get(fieldName);
                        // Resolves the value type from the schema entry. An unsupported Solr type
                        // skips only this field, and it is logged only when the general debug-mode
                        // property is true.
                        valueType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFieldInfo);
                    } catch (UnsupportedSolrTypeException e) {
                        if (Boolean.parseBoolean(ParameterService.getParameterValue(SolreVex.PROPERTY_SOLREVEX_GENERAL_DEBUGMODE))) {
                            LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.unsupported_type", solrType, fieldName));
                        }
                        continue;
                    }

                    Object fieldValue = result.getFieldValue(fieldName);
                    // A schema field with no value in this result adds no metadata entry.
                    if (fieldValue == null) {
                        //skipping if we have no real data
                        continue;
                    }
                    switch (valueType) {
                        case Ontology.BINOMINAL:
                            // Boolean.parseBoolean accepts only a case-insensitive "true", so any
                            // other value, such as "yes" or "1", is stored as "false".
                            if (Boolean.parseBoolean(fieldValue.toString())) {
                                doc.addMetaData(fieldName, "true", valueType);
                            } else {
                                doc.addMetaData(fieldName, "false", valueType);
                            }
                            break;
                        case Ontology.NOMINAL:
                            // The value passes through SolrOperatorUtil.parseInputLists first, and
                            // the toString of its result is the stored nominal value.
                            fieldValue = SolrOperatorUtil.parseInputLists(fieldValue);
                            doc.addMetaData(fieldName, fieldValue.toString(), valueType);
                            break;
                        case Ontology.REAL:
                            // Numbers are parsed from their string form, so "3.5" becomes 3.5; a
                            // non-numeric string throws NumberFormatException, which this method
                            // does not catch.
                            doc.addMetaData(fieldName, Double.parseDouble(fieldValue.toString()), valueType);
                            break;
                        case Ontology.INTEGER:
                            // Integer.parseInt rejects decimals and values beyond int range, so
                            // "3.0" fails here with an uncaught NumberFormatException.
                            doc.addMetaData(fieldName, Integer.parseInt(fieldValue.toString()), valueType);
                            break;
                        case Ontology.DATE_TIME:
                            try {
                                // The value must already be a Date. Any failure, including a
                                // ClassCastException from another type, becomes an
                                // OperatorException that names the raw value.
                                doc.addMetaData(fieldName, (Date) fieldValue, valueType);
                            } catch (Exception e) {
                                throw new OperatorException(I18N.getErrorMessage("error.solr.date_parsing",
                                        fieldValue.toString()), e);
                            }
                            break;
                        default:
                            // A type code outside the five handled cases stops the whole
                            // extraction rather than skipping the field.
                            throw new OperatorException(
                                    I18N.getErrorMessage("error.solr.unknown_ontology_type", valueType));
                    }
                }
            }
            // Each result yields exactly one Document, in the order the results were returned.
            resultCollection.add(doc);
        }
        return resultCollection;
    }

}
