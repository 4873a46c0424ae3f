// Stand-in for the SolreVex Studio core: a kernel model (e.g. of a support vector machine): its support vectors with their attribute
// values, labels and weights (alphas).
package com.solrevex.operator.learner.functions.kernel;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

public abstract class KernelModel extends PredictionModel {

	protected KernelModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	public abstract boolean isClassificationModel();

	public abstract int getNumberOfSupportVectors();

	public abstract int getNumberOfAttributes();

	/** The names of the attributes the support vectors hold values of. */
	public abstract String[] getAttributeConstructions();

	public abstract double getAttributeValue(int supportVector, int attribute);

	public abstract String getClassificationLabel(int supportVector);

	public abstract double getRegressionLabel(int supportVector);

	public abstract double getAlpha(int supportVector);
}
