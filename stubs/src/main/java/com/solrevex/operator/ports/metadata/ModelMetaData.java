// Stand-in for the SolreVex Studio core: design-time description of a model and of what applying it adds.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Model;
import com.solrevex.operator.ports.InputPort;

public class ModelMetaData extends MetaData {

	private ExampleSetMetaData trainingSetMetaData;

	public ModelMetaData() {
		super(Model.class);
	}

	public ModelMetaData(Model model, boolean shortened) {
		super(model.getClass());
		this.trainingSetMetaData = model.getTrainingHeader() == null ? null : new ExampleSetMetaData(model.getTrainingHeader());
	}

	public ModelMetaData(Class<? extends Model> mclass, ExampleSetMetaData trainingSetMetaData) {
		super(mclass);
		this.trainingSetMetaData = trainingSetMetaData;
	}

	public ExampleSetMetaData getTrainingSetMetaData() {
		return trainingSetMetaData;
	}

	/** The meta data of an example set after the model was applied to it. */
	public ExampleSetMetaData apply(ExampleSetMetaData emd, InputPort inputPort) {
		return applyEffects(emd.clone(), inputPort);
	}

	protected ExampleSetMetaData applyEffects(ExampleSetMetaData emd, InputPort inputPort) {
		return emd;
	}

	@Override
	public ModelMetaData clone() {
		return (ModelMetaData) super.clone();
	}
}
