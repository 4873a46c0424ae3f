/*
 * Runs a Solr query for reader operators. read builds the query from the parameters (start, rows,
 * optional score field and date filter), sends it with a client for the chosen collection, maps
 * Solr failures to user errors and hands the document list to the subclass's extractResults. The
 * operator passes itself to SolrOperatorUtil and to the suggestion providers.
 */
package com.solrevex.extension.solr.operator;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.solr.SolrFieldInfo;
import com.solrevex.extension.solr.SolrOperatorUtil;
import com.solrevex.extension.solr.SolrParameterProvider;
import com.solrevex.extension.solr.SolrSuggestionProvider;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractReader;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;

/**
 * Runs a query on a collection of the Solr server that the connection names and hands the results to the subclass,
 * which turns them into its output.
 */
public abstract class AbstractSearchSolrOperator<T extends IOObject> extends AbstractReader<T> implements SolrParameterProvider {

    /**
     * Parameter keys; date_field and date_range carry a dependency condition on use_date_range.
     */
    public static final String PARAMETER_CONNECTION = "connection";
    public static final String PARAMETER_COLLECTION = "collection";
    public static final String PARAMETER_QUERY = "query";
    public static final String PARAMETER_LIMIT = "limit";
    public static final String PARAMETER_OFFSET = "offset";
    public static final String PARAMETER_DYNAMIC_FIELDS = "include_dynamic_fields";
    public static final String PARAMETER_USE_DATE_RANGE = "use_date_range";
    public static final String PARAMETER_DATE_FIELD = "date_field";
    public static final String PARAMETER_DATE_RANGE = "date_range";

    public AbstractSearchSolrOperator(OperatorDescription description, Class<T> resultClass) {
        super(description, resultClass);
    }

    /** Turns the query's results into the operator's output. */
    protected abstract T extractResults(SolrDocumentList results) throws OperatorException;

    /** The fields of the selected collection (with the dynamic ones when they are asked for). */
    protected Map<String, SolrFieldInfo> getSolrFields() throws SolrServerException, IOException, ConfigurationException, SolrException, OperatorException {
        return SolrOperatorUtil.getSolrConnection(this).getCollectionFields(getCollectionName(), isGenerated());
    }

    @Override
    public T read() throws OperatorException {
        String collection = getCollectionName();
        // The query text goes to Solr unchanged.
        SolrQuery query = new SolrQuery(getParameterAsString(PARAMETER_QUERY));
        // Offset and limit become Solr's start and rows, so offset 20 with limit 100 returns hits
        // 21 to 120.
        query.setStart(getParameterAsInt(PARAMETER_OFFSET));
        query.setRows(getParameterAsInt(PARAMETER_LIMIT));
        if (isGenerated()) {
            // Asking for "*" and "score" returns every stored field plus each hit's relevance
            // score.
            query.setFields("*", "score");
        }
        if (getParameterAsBoolean(PARAMETER_USE_DATE_RANGE)) {
            // A filter query narrows the hits without changing their scores; field "created" with
            // range "[NOW-7DAYS TO NOW]" gives "created:[NOW-7DAYS TO NOW]".
            query.addFilterQuery(getParameterAsString(PARAMETER_DATE_FIELD) + ":" + getParameterAsString(PARAMETER_DATE_RANGE));
        }
        SolrDocumentList results;
        // try-with-resources closes the client after this single query, so each run opens its own
        // HTTP client.
        try (HttpSolrClient client = SolrOperatorUtil.getSolrConnection(this).getSolrClient(collection)) {
            results = client.query(query).getResults();
        } catch (SolrException e) {
            // Matched by HTTP status: 401 gives an authorization message, 400 a bad-request error
            // and 404 an unknown-collection message; any other code is reported by its number.
            if (e.code() == SolrException.ErrorCode.UNAUTHORIZED.code) {
                throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_unauthorized"));
            } else if (e.code() == SolrException.ErrorCode.BAD_REQUEST.code) {
                throw new UserError(this, e, "solr.server_bad_request");
            } else if (e.code() == SolrException.ErrorCode.NOT_FOUND.code) {
                // This error carries no cause, only the collection name in its message.
                throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", collection));
            }
            throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
        } catch (SolrServerException | IOException | ConfigurationException e) {
            // Network, server and configuration failures pass on their own localized message.
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        }
        // Reached only after a successful query; results hold at most limit documents.
        return extractResults(results);
    }

    @Override
    public String getCollectionName() throws UndefinedParameterError {
        return getParameterAsString(PARAMETER_COLLECTION);
    }

    @Override
    public String getConfigurableName() throws UndefinedParameterError {
        return getParameterAsString(PARAMETER_CONNECTION);
    }

    @Override
    public boolean isGenerated() throws UndefinedParameterError {
        // Switches both the dynamic fields in getSolrFields and the "*", "score" field list in
        // read.
        return getParameterAsBoolean(PARAMETER_DYNAMIC_FIELDS);
    }

    @Override
    public RepositoryAccessor getRepositoryAccessor() {
        return getProcess().getRepositoryAccessor();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The connection parameters come from ConnectionAdapterHandler for type "solr", given this
        // configurable parameter.
        ParameterTypeConfigurable connection = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
                I18N.getGUIMessage("gui.parameter.solr.connection.message"), "solr");
        types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "solr", connection));

        // Collection names are suggested by a provider that is given this operator; the parameter
        // is required.
        ParameterType type = new ParameterTypeSuggestion(PARAMETER_COLLECTION, I18N.getGUIMessage("gui.parameter.solr.collection.message"),
                new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.COLLECTIONS));
        type.setOptional(false);
        types.add(type);
        // Required, with "*:*" as the default query, which matches every document.
        type = new ParameterTypeString(PARAMETER_QUERY, "The Solr query.", "*:*");
        type.setOptional(false);
        types.add(type);
        // Limit ranges from 1 to Integer.MAX_VALUE with 100 as the default, so read never asks for
        // zero rows.
        types.add(new ParameterTypeInt(PARAMETER_LIMIT, "The maximum number of results.", 1, Integer.MAX_VALUE, 100));

        // Offset starts at 0 by default, so the first hit is returned unless more are skipped.
        types.add(new ParameterTypeInt(PARAMETER_OFFSET, "The number of results skipped before the first one returned.", 0,
                Integer.MAX_VALUE, 0, true));
        types.add(new ParameterTypeBoolean(PARAMETER_DYNAMIC_FIELDS, "Also return dynamic fields and the score.", false, true));
        types.add(new ParameterTypeBoolean(PARAMETER_USE_DATE_RANGE, "Only return results whose date field lies in the range.", false, true));
        // Date fields are suggested by the DATE_FIELDS provider; read applies the field only when
        // use_date_range is true.
        type = new ParameterTypeSuggestion(PARAMETER_DATE_FIELD, "The date field the range applies to.",
                new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.DATE_FIELDS));
        type.setExpert(true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_DATE_RANGE, true, true));
        types.add(type);
        // The default "[* TO NOW]" keeps every date up to the moment of the query.
        type = new ParameterTypeString(PARAMETER_DATE_RANGE, "The range in Solr's syntax, e.g. [NOW-7DAYS TO NOW].", "[* TO NOW]", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_DATE_RANGE, true, true));
        types.add(type);
        return types;
    }
}
