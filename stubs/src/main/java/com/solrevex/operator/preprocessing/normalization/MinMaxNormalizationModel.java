// Stand-in for the SolreVex Studio core: the model of a min-max normalization (only its type is used).
package com.solrevex.operator.preprocessing.normalization;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.preprocessing.PreprocessingModel;

public abstract class MinMaxNormalizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	protected MinMaxNormalizationModel(ExampleSet exampleSet) {
		super(exampleSet);
	}
}
