package com.solrevex.extension.timeseries.operator.multi_label_model;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.learner.PredictionModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A model made of one {@link PredictionModel} per label attribute, in training order.
 */
public class MultiLabelModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final ExampleSet trainingHeader;
	private final LinkedHashMap<String, PredictionModel> labelModelMap;

	/**
	 * @param trainingHeader
	 *            the attributes of the training data
	 * @param labelModelMap
	 *            the model of each label attribute, by the label attribute's name
	 */
	public MultiLabelModel(ExampleSet trainingHeader, LinkedHashMap<String, PredictionModel> labelModelMap) {
		this.trainingHeader = trainingHeader;
		this.labelModelMap = new LinkedHashMap<>(labelModelMap);
	}

	@Override
	public HeaderExampleSet getTrainingHeader() {
		return new HeaderExampleSet(trainingHeader);
	}

	/**
	 * Applies the model of each label in turn, renaming each label's prediction and confidences so
	 * that the next label's model does not replace them.
	 */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		ExampleSet result = exampleSet;
		for (Map.Entry<String, PredictionModel> entry : labelModelMap.entrySet()) {
			result = MultiLabelHelper.resetPrediction(entry.getKey(), entry.getValue().apply(result));
		}
		return result;
	}

	public LinkedHashMap<String, PredictionModel> getLabelModelMap() {
		return labelModelMap;
	}
}
