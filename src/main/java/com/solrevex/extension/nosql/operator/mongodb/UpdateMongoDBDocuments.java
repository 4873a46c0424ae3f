package com.solrevex.extension.nosql.operator.mongodb;

import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.solrevex.extension.nosql.gui.mongodb.CollectionProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.I18N;

import java.util.Arrays;
import java.util.List;

/**
 * Operator to update one or more documents matching the given criteria (input port) with an update (input port).
 * The update can replace the documents as a whole or update individual fields of the document.
 *
 */
public class UpdateMongoDBDocuments extends MongoDBConnector {


	/** Name of the document input port for the criteria. */
	public static final String CRITERIA_INPUT_PORT_NAME = "criteria";

	/** Port for the criteria document that identifies documents to update in MongoDB. */
	private final InputPort criteriaInput = getInputPorts().createPort(CRITERIA_INPUT_PORT_NAME);


	/** Name of the document input port for the update. */
	public static final String UPDATE_INPUT_PORT_NAME = "update";

	/** Port for the update document that is used to update the documents in MongoDB. */
	private final InputPort updateInput = getInputPorts().createPort(UPDATE_INPUT_PORT_NAME, Document.class);


	/** Name of the document output port for the criteria document that was also used as input. */
	public static final String CRITERIA_OUTPUT_PORT_NAME = "criteria_pass_through";

	/** Port for the criteria document that can also be used in later operators. */
	private final OutputPort criteriaOutput = getOutputPorts().createPort(CRITERIA_OUTPUT_PORT_NAME);


	/** Name of the document output port for the update document that was also used as input. */
	public static final String UPDATE_OUTPUT_PORT_NAME = "update_pass_through";

	/** Port for the update document that can also be used in later operators. */
	private final OutputPort updateOutput = getOutputPorts().createPort(UPDATE_OUTPUT_PORT_NAME);


	/** Name of the string parameter specifying the name of the MongoDB collection to update. */
	public static final String PARAMETER_MONGODB_COLLECTION = "collection";

	/** Name of the boolean parameter specifying whether the update will consist of $set fields. */
	public static final String PARAMETER_SET = "update_individual_fields";

	/** Name of the boolean parameter specifying whether the document will be inserted to MongoDB if it does not exist. */
	public static final String PARAMETER_UPSERT = "insert_unmatched_documents_(upsert)";

	/**
	* Name of the boolean parameter specifying whether multiple documents may be updated. This attribute is only
	* used if `PARAMETER_SET`is set to **true**.
	*/
	public static final String PARAMETER_MULTI = "update_multiple_documents";


	public UpdateMongoDBDocuments(OperatorDescription description) {
		super(description, false);

		// The criteria port is created without a type, so its Document meta data is checked here
		// instead. It is not mandatory because an unconnected port falls back to an empty criteria
		// document.
		SimplePrecondition precondition = new SimplePrecondition(criteriaInput, new MetaData(Document.class)) {
			@Override
			protected boolean isMandatory() {
				return false;
			}
		};
		criteriaInput.addPrecondition(precondition);

		// Each input is passed through unchanged, so later operators can reuse the criteria and
		// update documents.
		getTransformer().addPassThroughRule(criteriaInput, criteriaOutput);
		getTransformer().addPassThroughRule(updateInput, updateOutput);
	}


	@Override
	public void doOperations(MongoDatabase db) throws OperatorException {
		// The write concern comes from a deprecated parameter and is applied to every write on
		// this collection.
		WriteConcern concern = getWriteConcern(); //deprecated parameter

		String collectionName = getParameter(PARAMETER_MONGODB_COLLECTION);
		// The collection must already exist, so even with upsert enabled this operator never
		// creates a new collection.
		if(!MongoDBUtils.collectionExists(db, collectionName)) {
			throw new UserError(this, "nosql.mongodb.collection_does_not_exist", collectionName);
		}
		MongoCollection<org.bson.Document> collection = db.withWriteConcern(concern).getCollection(collectionName);

		//Initialize variables to fill later on
		Document update = null;
		Document criteria = null;
		org.bson.Document updateBsonDocument = null;
		org.bson.Document criteriaBsonDocument = null;

		//Get criteria document and update document
		if (criteriaInput.isConnected()) {
			criteria = criteriaInput.getData(Document.class);
		} else {
			// Without a connected criteria port the criteria is the empty JSON object "{}", which
			// matches every document in the collection.
			criteria = new Document("{}");
		}
		criteriaBsonDocument = MongoDBUtils.parseToBsonDocument(criteria.getTokenText());

		update = updateInput.getData(Document.class);
		updateBsonDocument = MongoDBUtils.parseToBsonDocument(update.getTokenText());

		boolean isReplace = !getParameterAsBoolean(PARAMETER_SET);
		if (!isReplace) {
			org.bson.Document wrapper = new org.bson.Document();
			wrapper.put("$set", updateBsonDocument);
			updateBsonDocument = wrapper;
		}

		UpdateOptions updateOptions = new UpdateOptions();
		// The upsert flag is read once and shared by all three write calls below. For replaceOne
		// it is converted to ReplaceOptions.
		updateOptions.upsert(getParameterAsBoolean(PARAMETER_UPSERT));

		if (isReplace) {
			collection.replaceOne(criteriaBsonDocument, updateBsonDocument, ReplaceOptions.createReplaceOptions(updateOptions));
		} else {
			// The multi flag is only consulted when update_individual_fields is true.
			if (getParameterAsBoolean(PARAMETER_MULTI)) {
				collection.updateMany(criteriaBsonDocument, updateBsonDocument, updateOptions);
			} else {
				collection.updateOne(criteriaBsonDocument, updateBsonDocument, updateOptions);
			}
		}
		// The update document is always delivered. The criteria is delivered only when its output
		// is connected, and it may be the generated "{}" document when no criteria input was
		// connected.
		updateOutput.deliver(update);
		if (criteriaOutput.isConnected()) {
			criteriaOutput.deliver(criteria);
		}
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		// The parent's connection parameters come first, and these are appended after them in this
		// order.
		List<ParameterType> parameterTypes = super.getParameterTypes();

		//Parameter: collection
		ParameterType type = new ParameterTypeSuggestion(
				PARAMETER_MONGODB_COLLECTION,
				I18N.getGUIMessage("operator.parameter.mongodb_collection.description"),
				new CollectionProvider());
		type.setOptional(false);
		parameterTypes.add(type);

		//Parameter: set
		type = new ParameterTypeBoolean(
				PARAMETER_SET,
				I18N.getGUIMessage("operator.parameter.mongodb_use_set.description"),
				true);
		type.setOptional(false);
		parameterTypes.add(type);

		//Parameter: upsert
		type = new ParameterTypeBoolean(
				PARAMETER_UPSERT,
				I18N.getGUIMessage("operator.parameter.mongodb_upsert.description"),
				false);
		type.setOptional(false);
		parameterTypes.add(type);

		//Parameter: multi
		type = new ParameterTypeBoolean(
				PARAMETER_MULTI,
				I18N.getGUIMessage("operator.parameter.mongodb_multi_document.description"),
				false);
		type.setOptional(false);
		parameterTypes.add(type);

		return parameterTypes;
	}


	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		OperatorVersion[] old = super.getIncompatibleVersionChanges();
		// This copies the parent's entries and appends one slot. For example, 2 inherited versions
		// give an array of 3 with the write-concern version at index 2.
		OperatorVersion[] extended = Arrays.copyOf(old, old.length + 1);
		extended[old.length] = DEPRECATED_WRITE_CONCERN_VERSION;
		return extended;
	}

}
