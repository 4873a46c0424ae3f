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
 * Base for univariate interpretations: one result table with numberOfBins rows, to which
 * subclasses add columns for every label.
 */
public abstract class GenerateUnivariateInterpretation {

    protected AbstractModel model;
    protected ConcurrencyContext concurrencyContext;
    protected Context beltContext;
    protected Operator executingOperator;
    protected int numberOfBins;

    public GenerateUnivariateInterpretation(AbstractModel model, Integer bins,
                                            Operator executingOperator, ConcurrencyContext concurrencyContext) {

        this.model = model;
        this.concurrencyContext = concurrencyContext;
        this.beltContext = ContextAdapter.adapt(concurrencyContext);
        this.executingOperator = executingOperator;
        // bins is unboxed here, so a null Integer throws a NullPointerException.
        this.numberOfBins = bins;

    }

    public IOTable generateInterpretations(Table trainingTable, List<String> labels) throws OperatorException {


        // The row count is fixed here, so every column that addInterpretation adds must have
        // exactly numberOfBins rows.
        TableBuilder builder = Builders.newTableBuilder(numberOfBins);

        // Stays null for regression and is passed on that way to addInterpretation.
        String positiveClass = null;
        if (!BeltUtilities.isRegressionProblem(model, executingOperator)) {
            // the positive class column is only relevant for classification tasks
            positiveClass = BeltUtilities.getPositiveClass(model, executingOperator);
            final String finalPositiveClass = positiveClass;
            // Constant column repeating the positive class on every row; it exists only for
            // classification.
            builder.addNominal("Positive Class", i -> finalPositiveClass);
        }


        // Labels are handled in list order, so the column order of the result follows it.
        for (String label : labels) {
            this.addInterpretation(label, trainingTable, positiveClass, builder);
        }

        return new IOTable(builder.build(beltContext));
    }

    /**
     * @param label         the attribute.
     * @param trainingTable Table from which to create the univariate interpretation.
     * @param positiveClass the positive class name, or null for regression problems
     * @param builder       The TableBuilder which already has been initialized so we can add columns.
     * @throws OperatorException if anything goes wrong in the operator.
     */
    protected abstract void addInterpretation(String label, Table trainingTable, @Nullable String positiveClass, TableBuilder builder) throws OperatorException;


}
