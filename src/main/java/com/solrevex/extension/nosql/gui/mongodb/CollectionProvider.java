/*
 * Builds suggestion values for a collection field by asking the MongoDB connection of the given
 * operator for its collection names.
 */
package com.solrevex.extension.nosql.gui.mongodb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.nosql.configurable.mongodb.MongoDBConfigurable;
import com.solrevex.extension.nosql.operator.mongodb.MongoDBConnector;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.ProgressListener;

/**
 * Suggests the collections of the operator's MongoDB database, sorted; an empty list where it cannot connect.
 */
public class CollectionProvider implements SuggestionProvider<String> {

	@Override
	public List<String> getSuggestions(Operator operator, ProgressListener progressListener) {
		if (operator == null) {
			return Collections.emptyList();
		}
		try {
			// Any failure here, from reading the adapter to listing the collections, returns the
			// same empty list as a database without collections.
			MongoDBConfigurable configurable = ConnectionAdapterHandler.getAdapter(operator,
					MongoDBConnector.PARAMETER_MONGODB_INSTANCE, MongoDBConnector.PARAMETER_MONGODB_INSTANCE);
			List<String> names = configurable.getConnection().listCollectionNames().into(new ArrayList<>());
			// Natural String order is case-sensitive, so Zeta comes before alpha.
			Collections.sort(names);
			return names;
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}
}
