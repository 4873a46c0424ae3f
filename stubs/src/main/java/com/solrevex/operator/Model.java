// Stand-in for the SolreVex Studio core: a model that is applied to an example set.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;

public interface Model extends ResultObject {

	/** Applies the model; the result is the given set with the model's attributes added. */
	ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	/** Sets a parameter of the model's application; a model that takes none refuses it. */
	default void setParameter(String key, Object value) throws OperatorException {
		throw new UserError(null, "unsupported_application_parameter", key);
	}

	/** The attributes of the training set, without data. */
	HeaderExampleSet getTrainingHeader();

	/** Whether updateModel can change the model with new data. */
	default boolean isUpdatable() {
		return false;
	}

	/** Updates the model with the data; a model that is not updatable refuses. */
	default void updateModel(ExampleSet updateExampleSet) throws OperatorException {
		throw new UserError(null, "model_not_updatable");
	}

	/** Whether the model belongs to a target encoding (whose application needs the label). */
	default boolean isInTargetEncoding() {
		return false;
	}
}
