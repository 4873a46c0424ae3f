// Stand-in for the SolreVex Studio core: a model that is applied to an example set.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;

public interface Model extends ResultObject {

	/** Applies the model; the result is the given set with the model's attributes added. */
	ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	/** The attributes of the training set, without data. */
	HeaderExampleSet getTrainingHeader();
}
