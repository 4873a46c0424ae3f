/*
 * Reads any number of text documents from a growing set of input ports, parses each one's text
 * into a BSON document, and inserts the results in one batch into the named MongoDB collection
 * using the write concern from the parent class. If skipping is on, documents that fail to parse
 * are logged and dropped. Otherwise the parse exception ends the run before anything is inserted.
 * The output port gets either the input list itself or, when skipping and connected, only the
 * documents that parsed.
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
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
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
 * This operator writes a number of documents from the input into MongoDB by using {@code MongoCollection#insertMany(List)}.
 *
 */
public class WriteMongoDBDocuments extends MongoDBConnector {


	/** Name of the document input port. */
	public static final String DOCUMENTS_INPUT_PORT_NAME = "documents";

	/** An extender for handling the documents input port that uses {@code Document} meta-data. */
	private final InputPortExtender inputDocumentsExtender = new InputPortExtender(DOCUMENTS_INPUT_PORT_NAME, (Ports<InputPort>) getInputPorts()) {
		@Override
		protected Precondition makePrecondition(InputPort port) {
			return new SimplePrecondition(port, new MetaData(Document.class),false);
		}
	};


	/** Name of the document output port. */
	public static final String DOCUMENTS_OUTPUT_PORT_NAME = "collection";

	/** Port for the collection of written documents. */
	private OutputPort documentsOutput = getOutputPorts().createPort(DOCUMENTS_OUTPUT_PORT_NAME);


	/** Name of the string parameter specifying the name of the MongoDB collection to write to. */
	public static final String PARAMETER_MONGODB_COLLECTION = "collection";

	/** Name of the boolean parameter specifying whether invalid documents should be skipped. */
	public static final String PARAMETER_MONGODB_SKIP_INVALID = "skip_invalid_documents";


	public WriteMongoDBDocuments(OperatorDescription description) {
		super(description, false);
		// Starts the extender so that its input ports exist and getData in doOperations can
		// collect documents from them.
		inputDocumentsExtender.start();

		// The output is always announced as a collection of documents, whether or not any
		// documents end up skipped.
		getTransformer()
			.addRule(new GenerateNewMDRule(documentsOutput, new CollectionMetaData(new MetaData(Document.class))));
	}


	@Override
	public void doOperations(MongoDatabase db) throws OperatorException {
		final boolean skipInvalid = getParameterAsBoolean(PARAMETER_MONGODB_SKIP_INVALID);
		// A separate list is built only when it can differ from the input and will be delivered.
		// Without skipping, any invalid document throws, so everything delivered was parsed. With
		// the output disconnected, the list is never used.
		final boolean computeSubset = skipInvalid && documentsOutput.isConnected();

		List<Document> documents = inputDocumentsExtender.getData(Document.class, true);

		List<Document> writtenDocuments;
		if (computeSubset) {
			writtenDocuments = new ArrayList<>(documents.size());
		} else {
			// This aliases the input list rather than copying it.
			writtenDocuments = documents;
		}

		WriteConcern concern = getWriteConcern(); //deprecated parameter
		String collectionName = getParameter(PARAMETER_MONGODB_COLLECTION);
		MongoCollection<org.bson.Document> collection = db.withWriteConcern(concern).getCollection(collectionName);

		List<org.bson.Document> documentsToBeWritten = new LinkedList<>();
		for (Document document : documents) {
			// Lets a user stop the operator between documents of a large input.
			checkForStop();
			org.bson.Document bsonDocument = null;
			try {
				bsonDocument = MongoDBUtils.parseToBsonDocument(document.getTokenText());
				if (computeSubset) {
					// A document is added only after its text has parsed, so skipped documents
					// never reach the output.
					writtenDocuments.add(document);
				}
			} catch (IllegalArgumentException | ClassCastException e) {
				if (skipInvalid) {
					LogService.getRoot().log(Level.WARNING, "Skipped document (invalid JSON).");
					continue;
				} else {
					// Rethrowing here leaves the collection untouched, because insertMany runs
					// only after the loop has finished.
					throw e;
				}
			}
			documentsToBeWritten.add(bsonDocument);
		}

		// insertMany rejects an empty list, e.g. when every document was skipped
		if (!documentsToBeWritten.isEmpty()) {
			// Example: with three inputs where the second is invalid and skipping is on, two BSON
			// documents are inserted in this single call. If the output is connected, it receives
			// the first and third inputs.
			collection.insertMany(documentsToBeWritten);
		}

		if (documentsOutput.isConnected()) {
			documentsOutput.deliver(new IOObjectCollection(writtenDocuments));
		}
	}


	/**
	 * Adds the collection name and the skip flag to the inherited parameters. Both are required,
	 * and skipping defaults to false.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		//Parameter: collection
		ParameterType type = new ParameterTypeSuggestion(
				PARAMETER_MONGODB_COLLECTION,
				I18N.getGUIMessage("operator.parameter.mongodb_collection.description"),
				new CollectionProvider());
		type.setOptional(false);
		parameterTypes.add(type);

		//Parameter: skip_invalid
		type = new ParameterTypeBoolean(
				PARAMETER_MONGODB_SKIP_INVALID,
				I18N.getGUIMessage("operator.parameter.mongodb_skip_flag.description"),
				false);
		type.setOptional(false);
		parameterTypes.add(type);

		return parameterTypes;
	}


	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		OperatorVersion[] old = super.getIncompatibleVersionChanges();
		// Grows the inherited array by one slot for the write-concern change. For example, two
		// inherited entries become three, with DEPRECATED_WRITE_CONCERN_VERSION last.
		OperatorVersion[] extended = Arrays.copyOf(old, old.length + 1);
		extended[old.length] = DEPRECATED_WRITE_CONCERN_VERSION;
		return extended;
	}

}
