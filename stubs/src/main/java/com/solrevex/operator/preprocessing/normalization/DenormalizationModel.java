// Stand-in for the SolreVex Studio core: the model that undoes a normalization (only its type is used).
package com.solrevex.operator.preprocessing.normalization;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.preprocessing.PreprocessingModel;

public abstract class DenormalizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	protected DenormalizationModel(ExampleSet exampleSet) {
		super(exampleSet);
	}
}
