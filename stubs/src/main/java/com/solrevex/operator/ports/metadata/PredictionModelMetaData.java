// Stand-in for the SolreVex Studio core: meta data of a prediction model; applying it adds the prediction and confidences of the label.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.Ontology;

public class PredictionModelMetaData extends ModelMetaData {

	private static final long serialVersionUID = 1L;

	public PredictionModelMetaData(Class<? extends PredictionModel> modelClass, ExampleSetMetaData trainingSetMetaData) {
		super(modelClass, trainingSetMetaData);
	}

	@Override
	protected ExampleSetMetaData applyEffects(ExampleSetMetaData emd, InputPort inputPort) {
		AttributeMetaData label = getTrainingSetMetaData() == null ? null : getTrainingSetMetaData().getLabelMetaData();
		if (label == null) {
			return emd;
		}
		AttributeMetaData prediction = new AttributeMetaData("prediction(" + label.getName() + ")", label.getValueType(), "prediction");
		prediction.setValueSet(label.clone().getValueSet());
		emd.addAttribute(prediction);
		if (label.isNominal()) {
			for (String value : label.getValueSet()) {
				emd.addAttribute(new AttributeMetaData("confidence(" + value + ")", Ontology.REAL, "confidence_" + value));
			}
		}
		return emd;
	}

	@Override
	public PredictionModelMetaData clone() {
		return (PredictionModelMetaData) super.clone();
	}

	@Override
	public String getDescription() {
		AttributeMetaData label = getTrainingSetMetaData() == null ? null : getTrainingSetMetaData().getLabelMetaData();
		return getObjectClass().getSimpleName() + (label == null ? "" : " for label " + label.getName());
	}
}
