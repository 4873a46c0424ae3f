/*
 * Builds sorted string suggestions from the operator's Solr connection. Depending on the kind
 * fixed in the constructor, these are the server's collections, all field names of the configured
 * collection, or only those fields whose type is a Solr date type. The SolrParameterProvider
 * supplies the collection name and the generated flag each time suggestions are requested.
 * Configuration, Solr, IO and user errors never reach the caller; they leave the list empty.
 */
package com.solrevex.extension.solr;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.solr.connection.SolrConnection;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

/**
 * Provides a list of suggestions, e.g., collections from Solr server, or field from Solr collection.
 * 
 */
public class SolrSuggestionProvider implements SuggestionProvider<String> {
    
    public static enum Type {
        COLLECTIONS,
        FIELDS,
        DATE_FIELDS
    }
    
    /**
     * Both fields are checked for null in the constructor and are not reassigned afterward.
     */
    private SolrParameterProvider solrParameterProvider;
    private Type type;
    
    private static final String I18N_ERR_ARG_SOLR_PRAM_PROVIDER = I18N.getErrorMessage("error.solr.argument_not_set", "solrParameterProvider");
    
    public SolrSuggestionProvider(SolrParameterProvider solrParameterProvider, final Type type) {
        if(solrParameterProvider == null) {
            throw new IllegalArgumentException(I18N_ERR_ARG_SOLR_PRAM_PROVIDER);
        }
        if(type == null) {
            throw new IllegalArgumentException(I18N.getErrorMessage("error.solr.argument_not_set", "type"));
        }
        this.solrParameterProvider = solrParameterProvider;
        this.type = type;
    }
    
    @Override
    public ResourceAction getAction() {
        return null;
    }

    @Override
    public List<String> getSuggestions(final Operator op, final ProgressListener pl) {
        
        // Progress starts at zero, and the finally block marks it complete even when the lookup
        // fails.
        pl.setCompleted(0);
                
        List<String> suggestions = new LinkedList<String>();
        
        try {
			SolrConnection solrConnection = (SolrConnection) ConnectionAdapterHandler.getAdapter(op, "connection", PluginInitSolr.SOLR_NAMESPACE);
			if(type == Type.COLLECTIONS) {
                suggestions.addAll(solrConnection.getCollections());
            } else if(type == Type.FIELDS) {                
                // Only the key set of the field map is kept; for this kind the SolrFieldInfo
                // values are ignored.
                List<String> fields = new LinkedList<String>(solrConnection.getCollectionFields(solrParameterProvider.getCollectionName(), solrParameterProvider.isGenerated()).keySet());            
                suggestions.addAll(fields);
            } else if(type == Type.DATE_FIELDS) {
                
                List<String> fields = new LinkedList<String>();
                
                Map<String, SolrFieldInfo> fieldMap = solrConnection.getCollectionFields(solrParameterProvider.getCollectionName(), solrParameterProvider.isGenerated());
                for(Map.Entry<String, SolrFieldInfo> fieldEntry : fieldMap.entrySet()) {
                    // Keeps a field only if its exact type name is in SolrjTypeUtil's date set;
                    // for fields {created: tdate, title: text}, only created is suggested.
                    if(SolrjTypeUtil.getSolrDateTypes().contains(fieldEntry.getValue().getFieldType())) {
                        fields.add(fieldEntry.getKey());
                    }
                }
                
                suggestions.addAll(fields);
            }
		} catch (ConfigurationException | SolrException | SolrServerException | IOException | UserError e) {
			// Failures are logged only when the debug-mode setting parses as true; otherwise they
			// pass silently, and the empty list is still sorted and returned.
			if (Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.general.debugmode"))) {
		    	LogService.getRoot().log(Level.WARNING, I18N.getErrorMessage("error.solr.server_general"), e);
		    }
		} finally {
			 pl.complete();
		}
        
        Collections.sort(suggestions);
        
        return suggestions;
    }
}
