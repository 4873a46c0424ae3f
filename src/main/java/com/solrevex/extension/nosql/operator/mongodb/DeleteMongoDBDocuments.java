/*
 * Deletes MongoDB documents, given as JSON text on any number of documents input ports, from one
 * named collection. When the output port is connected, it delivers the input documents that were
 * deleted. doOperations first parses and validates every document into a BSON filter and only then
 * issues the deletes, so with skipping off an invalid document stops the run before anything is
 * removed. The inherited doWork supplies the database and turns parse and MongoDB failures into
 * user errors, and the inherited getWriteConcern decides how the deletes are acknowledged.
 */
package com.solrevex.extension.nosql.operator.mongodb;

import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.solrevex.extension.nosql.gui.mongodb.CollectionProvider;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * This class represents a {@link MongoDBConnector} {@link Operator} that takes {@link Document}s from an <code>INPUT documents</code> {@link InputPort} and deletes them from a specific collection.
 * The <code>OUTPUT collection</code> {@link OutputPort} attached to the {@link Operator} provides a collection of all deleted documents.
 *
 */
public class DeleteMongoDBDocuments extends MongoDBConnector {
	public static final String DOCUMENTS_INPUT_PORT_NAME = "documents";
	/**
	 * Each port created by this extender gets a precondition that expects Document data, so
	 * metadata checks see the documents type on every documents port.
	 */
	private final InputPortExtender inputDocumentsExtender = new InputPortExtender(DOCUMENTS_INPUT_PORT_NAME, getInputPorts()) {

		@Override
		protected Precondition makePrecondition(InputPort port) {
			return new SimplePrecondition(port, new MetaData(Document.class), false);
		}

	};
	public static final String DOCUMENTS_OUTPUT_PORT_NAME = "collection";
	/**
	 * Receives an IOObjectCollection of the deleted input documents, and only when something is
	 * connected to it.
	 */
	private OutputPort documentsOutput = getOutputPorts().createPort(DOCUMENTS_OUTPUT_PORT_NAME);

	public static final String PARAMETER_MONGODB_COLLECTION = "collection";
	public static final String PARAMETER_MONGODB_REQUIRE_ID = "require_id";
	public static final String PARAMETER_MONGODB_SKIP_INVALID = "skip_invalid_documents";
	public static final String PARAMETER_MULTI = "delete_multiple_documents";

	public DeleteMongoDBDocuments(OperatorDescription description) {
		// read-only is false since the operator accesses the MongoDB instance and modifies documents
		super(description, false);

		inputDocumentsExtender.start();

		// Declares the output as a collection of Documents at design time, matching the
		// IOObjectCollection that doOperations delivers.
		getTransformer().addRule(new GenerateNewMDRule(documentsOutput, new CollectionMetaData(new MetaData(Document.class))));
	}

	@Override
	public void doOperations(MongoDatabase db) throws OperatorException {

		boolean requireID = getParameterAsBoolean(PARAMETER_MONGODB_REQUIRE_ID);
		boolean skipInvalid = getParameterAsBoolean(PARAMETER_MONGODB_SKIP_INVALID);

		// A separate list of survivors is needed only when documents can be skipped and the output
		// is read. Otherwise every input document is either deleted or ends the run with an error,
		// so the input list itself can be reported.
		boolean computeSubset = skipInvalid && documentsOutput.isConnected();

		List<Document> documents = inputDocumentsExtender.getData(Document.class, true);

		List<Document> deletedDocuments;
		if (computeSubset) {
			deletedDocuments = new ArrayList<>(documents.size());
		} else {
			deletedDocuments = documents;
		}

		WriteConcern concern = getWriteConcern();

		String collectionName = getParameter(PARAMETER_MONGODB_COLLECTION);

		// Checked before any document is parsed, so a wrong collection name fails with a user
		// error straight away.
		if (!MongoDBUtils.collectionExists(db, collectionName)) {
			throw new UserError(this, "nosql.mongodb.collection_does_not_exist", collectionName);
		}

		MongoCollection<org.bson.Document> collection = db.withWriteConcern(concern).getCollection(collectionName);

		// First pass: parse and validate everything into BSON filters without touching the
		// database.
		List<org.bson.Document> documentsToBeDeleted = new LinkedList<>();
		for (Document document : documents) {
			checkForStop();
			org.bson.Document bsonDocument = null;
			try {
				bsonDocument = MongoDBUtils.parseToBsonDocument(document.getTokenText());
			} catch (IllegalArgumentException | ClassCastException e) {
				if (skipInvalid) {
					LogService.getRoot().log(Level.WARNING, "Skipped document (invalid JSON).");
					continue;
				} else {
					throw e;
				}
			}

			// Example: with require_id on, the text {"name":"a"} has no _id key, so it is skipped
			// with a warning, or with skipping off it stops the run with a user error.
			if (requireID && !bsonDocument.containsKey(MONGODB_ID_OBJECT)) {
				if (skipInvalid) {
					LogService.getRoot().log(Level.WARNING, "Skipped document (no mongoDB ID found).");
					continue;
				} else {
					throw new UserError(this, "nosql.mongodb.filtered_missing_id");
				}
			}

			documentsToBeDeleted.add(bsonDocument);
			// Keeps deletedDocuments in step with documentsToBeDeleted, so the output holds
			// exactly the inputs that passed validation.
			if (computeSubset) {
				deletedDocuments.add(document);
			}
		}

		boolean multi = getParameterAsBoolean(PARAMETER_MULTI);

		// Second pass: each parsed document is used as the query filter, so a stored document
		// matches only if it agrees on every field given. checkForStop lets the run be stopped
		// between deletes, and deletes already issued stay applied.
		for (org.bson.Document document : documentsToBeDeleted) {
			checkForStop();
			// With delete_multiple_documents off, at most one stored document per filter is
			// removed even if several match.
			if (multi) {
				collection.deleteMany(document);
			} else {
				collection.deleteOne(document);
			}
		}

		if (documentsOutput.isConnected()) {
			documentsOutput.deliver(new IOObjectCollection<Document>(deletedDocuments));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds a required collection name with suggestions from CollectionProvider, require_id
		// defaulting to true, and skipping and multi-delete both defaulting to false.
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterType type;

		type = new ParameterTypeSuggestion(PARAMETER_MONGODB_COLLECTION,
				I18N.getGUIMessage("operator.parameter.mongodb_collection.description"), new CollectionProvider());
		type.setOptional(false);
		parameterTypes.add(type);

		type = new ParameterTypeBoolean(PARAMETER_MONGODB_REQUIRE_ID,
				I18N.getGUIMessage("operator.parameter.mongodb_require_id.description"), true);
		type.setOptional(false);
		parameterTypes.add(type);

		type = new ParameterTypeBoolean(PARAMETER_MONGODB_SKIP_INVALID,
				I18N.getGUIMessage("operator.parameter.mongodb_skip_invalid.description"), false);
		type.setOptional(false);
		parameterTypes.add(type);

		type = new ParameterTypeBoolean(PARAMETER_MULTI, I18N.getGUIMessage("operator.parameter.mongodb_multi_document.description"),
				false);
		type.setOptional(false);
		parameterTypes.add(type);

		return parameterTypes;
	}


	/**
	 * Appends the write concern deprecation version to the parent's list. For example, a parent
	 * array of two versions becomes a copy of length three with DEPRECATED_WRITE_CONCERN_VERSION
	 * at index 2.
	 */
	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		OperatorVersion[] old = super.getIncompatibleVersionChanges();
		OperatorVersion[] extended = Arrays.copyOf(old, old.length + 1);
		extended[old.length] = DEPRECATED_WRITE_CONCERN_VERSION;
		return extended;
	}

}
