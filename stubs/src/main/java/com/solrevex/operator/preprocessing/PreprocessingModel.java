// Stand-in for the SolreVex Studio core: a model that changes the data it is applied to.
package com.solrevex.operator.preprocessing;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;

public abstract class PreprocessingModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	protected PreprocessingModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	/** Changes the example set (its attributes and values) and returns it. */
	public abstract ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException;

	/** The attributes the model changes, of a view on the parent set. */
	public abstract Attributes getTargetAttributes(ExampleSet viewParent);

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		return applyOnData(exampleSet);
	}
}
