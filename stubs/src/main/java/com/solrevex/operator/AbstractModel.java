// Stand-in for the SolreVex Studio core: base of models, keeping the header of their training set.
package com.solrevex.operator;

import java.util.logging.Level;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.tools.LogService;

public abstract class AbstractModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final HeaderExampleSet headerExampleSet;
	private transient Operator operator;

	protected AbstractModel(ExampleSet exampleSet) {
		this.headerExampleSet = exampleSet == null ? null : new HeaderExampleSet(exampleSet);
	}

	@Override
	public HeaderExampleSet getTrainingHeader() {
		return headerExampleSet;
	}

	/** The operator applying the model, or null. */
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/** Logs the message at a java.util.logging level value (e.g. {@link LogService#WARNING}). */
	public void log(String message, int level) {
		LogService.getRoot().log(Level.parse(String.valueOf(level)), message);
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getName();
	}

	protected AbstractModel() {
		this((ExampleSet) null);
	}
}
