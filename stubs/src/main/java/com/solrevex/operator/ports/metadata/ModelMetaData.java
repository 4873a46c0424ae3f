// Stand-in for the SolreVex Studio core: meta data of a model: its class and training set meta data, and what applying it adds.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Model;
import com.solrevex.operator.ports.InputPort;

public class ModelMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private ExampleSetMetaData trainingSetMetaData;

	public ModelMetaData() {
		super(Model.class);
	}

	public ModelMetaData(Class<? extends IOObject> modelClass, ExampleSetMetaData trainingSetMetaData) {
		super(modelClass);
		this.trainingSetMetaData = trainingSetMetaData;
	}

	public ModelMetaData(Model model, boolean shortened) {
		super(model.getClass());
		this.trainingSetMetaData = model.getTrainingHeader() == null ? null : new ExampleSetMetaData(model.getTrainingHeader());
	}

	public ExampleSetMetaData getTrainingSetMetaData() {
		return trainingSetMetaData;
	}

	/** The meta data of an example set after this model is applied to it. */
	public MetaData apply(MetaData inputMetaData, InputPort inputPort) {
		if (inputMetaData instanceof ExampleSetMetaData) {
			return applyEffects(((ExampleSetMetaData) inputMetaData).clone(), inputPort);
		}
		return inputMetaData;
	}

	protected ExampleSetMetaData applyEffects(ExampleSetMetaData emd, InputPort inputPort) {
		return emd;
	}

	@Override
	public ModelMetaData clone() {
		ModelMetaData clone = (ModelMetaData) super.clone();
		if (trainingSetMetaData != null) {
			clone.trainingSetMetaData = trainingSetMetaData.clone();
		}
		return clone;
	}
}
