package com.solrevex.extension.nosql.operator.mongodb;

import org.bson.BSONException;
import org.bson.Document;
import org.bson.json.JsonParseException;

import com.mongodb.client.MongoDatabase;

/**
 * Helpers of the MongoDB operators: the connection check, JSON text as BSON documents, and whether a collection exists.
 */
public final class MongoDBUtils {

	private MongoDBUtils() {
	}

	/** Pings the database; an unreachable or refusing server ends in a MongoException. */
	public static void testConnection(MongoDatabase db) {
		db.runCommand(new Document("ping", 1));
	}

	/** The JSON object in the text as a BSON document; text that is no JSON object is an IllegalArgumentException. */
	public static Document parseToBsonDocument(String json) {
		try {
			return Document.parse(json);
		} catch (JsonParseException | BSONException e) {
			throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
		}
	}

	public static boolean collectionExists(MongoDatabase db, String collectionName) {
		for (String name : db.listCollectionNames()) {
			if (name.equals(collectionName)) {
				return true;
			}
		}
		return false;
	}
}
