package com.solrevex.extension.operator.text_processing.modelling.mallet;

import cc.mallet.types.InstanceList;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;

/**
 * An operator which generates its training instances from a given example set.
 */
public class LDA_ExampleSet extends LDA {

	public static final String PARAMETER_TEXT_ATT = "text_attribute";
	public InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
	/**
	 * Kept from getInstances for applyOnInstances and returnModel, so getInstances must run first.
	 */
	private ExampleSet training;

	/**
	 * Constructor of the LDA Operator with an ExampleSet as training input
	 */
	public LDA_ExampleSet(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, LDAModel.class) {

			@Override
			public void transformMD() {
				LDAModelMetaData md = null;
				// obtain example set MD
				try {
					// Without usable example set metadata, empty model metadata is used so the
					// port still gets a result.
					md = new LDAModelMetaData(exaInput.getMetaData(ExampleSetMetaData.class));
				} catch (IncompatibleMDClassException e) {
					md = new LDAModelMetaData();
				}
				// obtain number of topics
				try {
					md.putMetaData("numTopics", getParameterAsInt("number_of_topics"));
				} catch (UndefinedParameterError e) {
					md.putMetaData("numTopics", 1);
				}
				modelOutput.deliverMD(md);
			}
		});
	}

	/**
	 * Converts the training example set into instances.
	 */
	@Override
	public InstanceList getInstances() throws UserError {
		this.training = exaInput.getData(ExampleSet.class);
		return MalletHelper.convertToInstanceList(training,
				training.getAttributes().get(getParameterAsString(PARAMETER_TEXT_ATT)));

	};

	/**
	 * Applies the model on the training example set.
	 * 
	 * @throws UndefinedParameterError
	 */
	@Override
	public ExampleSet applyOnInstances(LDAModel rmLDA, InstanceList instances, boolean wereTrainingExamples)
			throws UndefinedParameterError {
		// Metadata columns only exist for document input. textAttName is stored so
		// LDAPredictionModel can locate the text column later.
		rmLDA.addMetaData = false;
		rmLDA.textAttName = this.getParameter(PARAMETER_TEXT_ATT);
		// Result columns are appended to the training set itself.
		return rmLDA.applyOnExampleSet(training,
				training.getAttributes().get(getParameterAsString(PARAMETER_TEXT_ATT)), true);
	};

	/**
	 * Delivers a wrapper of the model which can be used to apply the model on a data set.
	 */
	@Override
	public void returnModel(LDAModel rmLDA) {
		// Wrapped so the model can be applied to example sets like any other model.
		modelOutput.deliver(new LDAPredictionModel(this.training, rmLDA));
	}

	/**
	 * In addition to the normal parameters type, the text attribute must be chosen.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Inserted at index 0 so the text attribute is the first parameter shown.
		types.add(0, new ParameterTypeAttribute(PARAMETER_TEXT_ATT, "text attribute", this.exaInput));
		return types;
	}
}
