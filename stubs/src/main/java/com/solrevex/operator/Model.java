// Stand-in for the SolreVex Studio core: a model learnt from a training set, described by the training header.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;

public interface Model extends ResultObject {

	/** The attributes (no rows) of the set the model was learnt from. */
	ExampleSet getTrainingHeader();
}
