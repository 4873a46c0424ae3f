/*
 * Supplies an operator's Solr settings (the collection name, the generated flag and a repository
 * accessor) to callers such as SolrSuggestionProvider.
 */
package com.solrevex.extension.solr;

import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryAccessor;

public interface SolrParameterProvider {

	public String getCollectionName() throws UndefinedParameterError;
	
	@Deprecated
    public String getConfigurableName() throws UndefinedParameterError;
	
	public boolean isGenerated() throws UndefinedParameterError;
	
	public RepositoryAccessor getRepositoryAccessor();
	
}
