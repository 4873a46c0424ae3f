// Stand-in for the SolreVex Studio core: an operator that creates an example set (on its "output" port).
package com.solrevex.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

public abstract class AbstractExampleSource extends AbstractReader<ExampleSet> {

	public AbstractExampleSource(OperatorDescription description) {
		super(description, ExampleSet.class);
	}

	public abstract ExampleSet createExampleSet() throws OperatorException;

	@Override
	public ExampleSet read() throws OperatorException {
		return createExampleSet();
	}
}
