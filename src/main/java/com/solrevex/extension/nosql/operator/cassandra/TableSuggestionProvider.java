/*
 * Offers the table names of a Cassandra database as parameter suggestions: a client comes from the
 * operator's Datastax connection selector when it has one, or is constructed from the operator
 * otherwise, and its table metadata is read, sorted by name and returned.
 */
package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.TableMetadata;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Suggestion provider for Cassandra operators. Does its best to connect to the configured Cassandra database, and
 * returns a sorted list of its table names.
 *
 */
public class TableSuggestionProvider implements SuggestionProvider<String> {

	@Override
	public List<String> getSuggestions(Operator operator, ProgressListener progressListener) {
		// Without an operator there is nothing to connect with, so no suggestions.
		if (operator == null) {
			return Collections.emptyList();
		} else {
			try (CassandraClient client = getCassandraClient(operator)){
				List<String> result = new LinkedList<String>();
				Collection<TableMetadata> tableMetadata = client.getTableMetadata(); // get tables
				for (TableMetadata table : tableMetadata) {
					result.add(table.getName());
				}
				Collections.sort(result);
				return result;
			} catch (Throwable e) {
				return Collections.emptyList();
			}
		}
	}

    private CassandraClient getCassandraClient(Operator operator) throws UserError, ConfigurationException {
        if(operator instanceof ConnectionSelectionProvider){
            ConnectionInformationSelector selector = ((ConnectionSelectionProvider) operator).getConnectionSelector();
            if(selector instanceof DatastaxConnectionSelector){
                return ((DatastaxConnectionSelector) selector).getClient(operator);
            }
        }
        // Fallback for operators without a Datastax selector.
        return new CassandraClient(operator);
    }

	@Override
	public ResourceAction getAction() {
		return null;
	}
}
