package com.solrevex.extension.operator.text_processing.modelling.mallet;

import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;

/**
 * Meta data of the prediction model of LDA_ExampleSet: the training set's meta data, and the number
 * of topics under the key "numTopics".
 */
public class LDAModelMetaData extends ModelMetaData {

	public LDAModelMetaData() {
		this(new ExampleSetMetaData());
	}

	public LDAModelMetaData(ExampleSetMetaData trainingSetMetaData) {
		super(LDAPredictionModel.class, trainingSetMetaData);
	}
}
