package com.solrevex.extension.operator.text_processing.modelling.mallet;

import cc.mallet.types.InstanceList;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.metadata.TopicModelMetaData;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;

/**
 * Operator that produces a model based on a collection of documents. The model allows a consecutive learning and can be
 * applied on further document collections.
 */
public class LDA_Documents extends LDA {

	/**
	 * Set by getInstances and read by applyOnInstances, so getInstances must run first.
	 */
	private IOObjectCollection<Document> collection;

	InputPort docInput = getInputPorts().createPort("col", IOObjectCollection.class);

	/**
	 * Constructor for the LDA Operator with document collection as training input
	 */
	public LDA_Documents(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, LDAModel.class) {

			@Override
			public void transformMD() {
				TopicModelMetaData md = new TopicModelMetaData(LDAModel.class);
				// obtain number of topics
				try {
					// An undefined topic count falls back to 1, so metadata is always delivered.
					md.putMetaData("numTopics", getParameterAsInt("number_of_topics"));
				} catch (UndefinedParameterError e) {
					md.putMetaData("numTopics", 1);
				}
				modelOutput.deliverMD(md);
			}
		});
	}

	@Override
	public InstanceList getInstances() throws UserError {
		this.collection = docInput.getData(IOObjectCollection.class);
		return MalletHelper.convertDocsToInstances(collection);
	}

	@Override
	public ExampleSet applyOnInstances(LDAModel rmLDA, InstanceList instances, boolean wereTrainingExamples) {
		// The include_meta_data choice is written onto the model, so later applications of the
		// same model reuse it.
		rmLDA.addMetaData = getParameterAsBoolean("include_meta_data");
		// Always passes true, so topic distributions are read from the trained model by position.
		// This relies on instances being in the collection's order.
		return rmLDA.applyOnDocumentsWithConvertedInstances(collection, instances, true);
	}

	@Override
	public void returnModel(LDAModel rmLDA) {
		modelOutput.deliver(rmLDA);
	}

	/**
	 * This is used to get the parameter types for the operator.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Defaults to true and is not an expert parameter.
		ParameterTypeBoolean metaData = new ParameterTypeBoolean("include_meta_data", "add meta information.", true,
				false);
		types.add(metaData);
		return types;
	}

}
