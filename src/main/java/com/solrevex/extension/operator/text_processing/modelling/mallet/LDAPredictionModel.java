/*
 * Adapts an LDAModel to the generic model interface so it can be applied to example sets. Applying
 * it always infers new topic distributions, and the text and table output come from the wrapped
 * model.
 */
package com.solrevex.extension.operator.text_processing.modelling.mallet;

import com.solrevex.datatable.DataTable;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;

public class LDAPredictionModel extends AbstractModel {

	private static final long serialVersionUID = 5163550202398974472L;
	public LDAModel rmLDA;

	/**
	 * Simple constructor for the prediction wrapper
	 */
	public LDAPredictionModel(ExampleSet trainingExampleSet, LDAModel rmLDA) {
		super(trainingExampleSet);
		this.rmLDA = rmLDA;
	}

	@Override
	public ExampleSet apply(ExampleSet testSet) throws OperatorException {
		// The text column is found by the name recorded during training; passing null below makes
		// applyOnExampleSet look up that same name.
		if (testSet.getAttributes().get(this.rmLDA.textAttName) == null) {
			throw new OperatorException("Text attribute " + this.rmLDA.textAttName
					+ "is not available on the application set. Make sure to include it.");
		}
		return rmLDA.applyOnExampleSet(testSet, null, false);
	}

	@Override
	public String toString() {
		return this.rmLDA.toString();
	}

	public DataTable createDataTable() {
		return this.rmLDA.createDataTable();
	}

}
