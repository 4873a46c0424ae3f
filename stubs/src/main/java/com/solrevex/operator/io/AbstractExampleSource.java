// Stand-in for the SolreVex Studio core: a reader that makes an example set and delivers it at its "output" port.
package com.solrevex.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class AbstractExampleSource extends AbstractReader<ExampleSet> {

	public AbstractExampleSource(OperatorDescription description) {
		super(description, ExampleSet.class);
	}

	public abstract ExampleSet createExampleSet() throws OperatorException;

	@Override
	public ExampleSet read() throws OperatorException {
		ExampleSet result = createExampleSet();
		addAnnotations(result);
		return result;
	}

	/** Adds annotations (e.g. the source) to the made example set; none by default. */
	protected void addAnnotations(ExampleSet result) {
		// none
	}

	/** The meta data of the made example set; by default the default meta data. */
	@Override
	public MetaData getGeneratedMetaData() throws OperatorException {
		return getDefaultMetaData();
	}

	/** The meta data known without making the example set; by default an example set of unknown attributes. */
	protected ExampleSetMetaData getDefaultMetaData() {
		return new ExampleSetMetaData();
	}
}
