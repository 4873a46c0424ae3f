/*
 * Design-time counterpart of AnomalyPredictionModel scoring: applying this metadata to example set
 * metadata declares the same real "score" attribute with the score role that addScoreAttribute
 * creates at run time.
 */
package com.solrevex.extension.operator.anomaly;

import com.solrevex.operator.Model;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.tools.Ontology;

/**
 * Model metadata for an anomaly prediction model.
 *
 */
public class AnomalyPredictionModelMetaData extends ModelMetaData {

	private static final long serialVersionUID = 9149636727518082277L;

	public AnomalyPredictionModelMetaData() {
		super();
	}

	public AnomalyPredictionModelMetaData(PredictionModel model, boolean shortend) {
		super(model, shortend);
	}

	public AnomalyPredictionModelMetaData(Class<? extends Model> mclass, ExampleSetMetaData trainingSetMetaData) {
		super(mclass, trainingSetMetaData);
	}

	@Override
	protected ExampleSetMetaData applyEffects(ExampleSetMetaData emd, InputPort inputPort) {
		// The incoming metadata object is changed in place and returned, so downstream ports see
		// the score column next to the existing attributes.
		AttributeMetaData scoreAttributeMetaData = new AttributeMetaData(AnomalyPredictionModel.ATTRIBUTE_NAME,
				Ontology.REAL, AnomalyPredictionModel.ATTRIBUTE_ROLE);
		emd.addAttribute(scoreAttributeMetaData);
		return emd;
	}

}
