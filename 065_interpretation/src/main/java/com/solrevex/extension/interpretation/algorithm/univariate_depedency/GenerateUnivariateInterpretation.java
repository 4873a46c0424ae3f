package com.solrevex.extension.interpretation.algorithm.univariate_depedency;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * This is a Helper class to add different kind of Univariate dependencies.
 * This can be for example PDP or ICE charts
 *
 */
public abstract class GenerateUnivariateInterpretation {

	protected AbstractModel model;
	protected ConcurrencyContext concurrencyContext;
	protected Context beltContext;
	protected Operator executingOperator;
	protected int numberOfBins;

	/**
	 * The bin count becomes the row count of every generated table. It is unboxed here, so a null
	 * bins argument throws at this point.
	 */
	public GenerateUnivariateInterpretation(AbstractModel model, Integer bins,Operator executingOperator, ConcurrencyContext concurrencyContext) {
		this.model = model;
		this.concurrencyContext = concurrencyContext;
		this.beltContext = ContextAdapter.adapt(concurrencyContext);
		this.executingOperator = executingOperator;
		this.numberOfBins = bins;
	}


	/**
	 * Calles needed functions to generate columns for the given feature names
	 * @param trainingTable
	 * @param labels
	 */
	public IOTable generateInterpretations(Table trainingTable, List<String> labels) throws OperatorException
	{
		// The result has exactly numberOfBins rows, so every column added here or by a subclass
		// must supply that many values.
		TableBuilder builder = Builders.newTableBuilder(numberOfBins);

		// this is a classification problem
		String positiveClass = null;
		// For classification the positive class is taken from the label mapping of the training
		// header. For regression it stays null and no class column is added.
		if(!BeltUtilities.isRegressionProblem(model,executingOperator)){
			positiveClass = model.getTrainingHeader().getAttributes().getLabel().getMapping().getPositiveString();
			// This copy is needed because positiveClass is reassigned, and the lambda may only
			// capture an effectively final variable. Every row holds the same class name.
			String finalPositiveClass = positiveClass;
			builder.addNominal("Positive Class",i-> finalPositiveClass);
		}

		// add interpretation for each given feature name
		for( String label : labels)
		{
		   // Columns are added in the order of labels, and each name must be a column of
		   // trainingTable.
		   addInterpretation(label,trainingTable,positiveClass,builder);
		}


		return new IOTable(builder.build(beltContext));

	}

	/**
	 * Add the generated result to the new Table
	 * @param label
	 * @param trainingTable
	 * @param builder
	 * @throws OperatorException
	 */
	protected abstract void addInterpretation(String label, Table trainingTable, @Nullable String positiveClass, TableBuilder builder) throws OperatorException;


}
