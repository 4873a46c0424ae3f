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

	private transient com.solrevex.operator.Operator operator;

	private boolean showProgress;

	protected PreprocessingModel() {
		super();
	}

	/** The value that the model gives a value of the attribute; by default the value itself. */
	public double getValue(com.solrevex.example.Attribute targetAttribute, double value) {
		return value;
	}

	/** Whether applyOnData changes the data of the example set it is given. */
	protected boolean writesIntoExistingData() {
		return false;
	}

	public com.solrevex.operator.Operator getOperator() {
		return operator;
	}

	public void setOperator(com.solrevex.operator.Operator operator) {
		this.operator = operator;
	}

	public boolean getShowProgress() {
		return showProgress;
	}

	/** Whether the model also works on attributes of special roles. */
	public boolean isSupportingAttributeRoles() {
		return false;
	}

	/** Whether applying the model makes a view instead of changing the data. */
	protected boolean isCreateView() {
		return !writesIntoExistingData();
	}
}
