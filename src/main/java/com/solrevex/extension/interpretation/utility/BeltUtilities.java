/*
 * Bridges Belt tables and the model API for the interpretation code. It covers header comparisons
 * against another table or a model's training header, and applying a model to a table and
 * converting the output back. It also inspects a model's label to tell regression from
 * classification and to find the positive class, and reads a percentile from sorted numeric data.
 * All methods are static and keep no state, and errors surface as UserError tied to the calling
 * operator.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.GroupedModel;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;

public class BeltUtilities {

    /**
     * Checks the table's header against the model's training header using the given set and type
     * options; a mismatch is reported through checkAttributesMatching.
     */
    public static void compareTableToHeader(final Table leftTable, final Model model, final ExampleSetUtilities.SetsCompareOption compareOption, final ExampleSetUtilities.TypesCompareOption typesCompareOption, Operator operator) throws UserError {
        HeaderExampleSet leftES = BeltConverter.convertHeader(leftTable);
        HeaderExampleSet rightES =  model.getTrainingHeader();
        ExampleSetUtilities.checkAttributesMatching(operator, leftES.getAttributes(), rightES.getAttributes(), compareOption, typesCompareOption);
    }

    /**
     * Performs the same check as compareTableToHeader, but with the headers of two tables on both
     * sides.
     */
    public static void compareTables(final Table leftTable, final Table rightTable, final ExampleSetUtilities.SetsCompareOption compareOption, final ExampleSetUtilities.TypesCompareOption typesCompareOption, Operator operator) throws UserError {
        HeaderExampleSet leftES = BeltConverter.convertHeader(leftTable);
        HeaderExampleSet rightES =  BeltConverter.convertHeader(rightTable);
        ExampleSetUtilities.checkAttributesMatching(operator, leftES.getAttributes(), rightES.getAttributes(), compareOption, typesCompareOption);
    }
    public static Table applyModelToTable(final AbstractModel model, Table table, ConcurrencyContext concurrencyContext) throws OperatorException {
        // Wraps the table in an ExampleSet view because model.apply works on example sets, then
        // converts the output back to a Belt table using the given concurrency context.
        ExampleSet viewOnPermutatedTable = TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(table), false);
        table = BeltConverter.convert(model.apply(viewOnPermutatedTable), concurrencyContext).getTable();
        return table;
    }

    /**
     * A plain PredictionModel answers from its own label. A GroupedModel is searched in order and
     * only its first PredictionModel decides: a nominal label with more than two values throws the
     * polynominal error, otherwise the answer is whether that label is numerical. A grouped model
     * without a PredictionModel, or any other model type, raises a UserError.
     */
    public static boolean isRegressionProblem(final AbstractModel model, Operator executingOperator) throws OperatorException {
        if (model instanceof PredictionModel) {
           return ((PredictionModel) model).getLabel().isNumerical();
        } else if (model instanceof GroupedModel) {
            GroupedModel groupedModel = (GroupedModel) model;
            for (int i = 0; i < groupedModel.getNumberOfModels(); i++) {
                if (groupedModel.getModel(i) instanceof PredictionModel) {
                    PredictionModel predictionModel = ((PredictionModel) groupedModel.getModel(i));
                    if(predictionModel.getLabel().isNominal() && predictionModel.getLabel().getMapping().size() > 2){
                        throw new UserError(executingOperator,"interpretation.LabelisPolynominal",predictionModel.getLabel().getName());
                    }else {
                        return ((PredictionModel) groupedModel.getModel(i)).getLabel().isNumerical();
                    }

                }
            }
            throw new UserError(executingOperator,"interpretation.no_prediction_model_in_grouped");
        }
        throw new UserError(executingOperator,"interpretation.incompatible_model");
    }

    /**
     * The positive class of the label of the model, or of the first PredictionModel in a grouped model.
     */
    public static String getPositiveClass(final AbstractModel model, Operator executingOperator) throws OperatorException {
        if (model instanceof PredictionModel) {
            return ((PredictionModel) model).getLabel().getMapping().getPositiveString();
        } else if (model instanceof GroupedModel) {
            GroupedModel groupedModel = (GroupedModel) model;
            for (int i = 0; i < groupedModel.getNumberOfModels(); i++) {
                if (groupedModel.getModel(i) instanceof PredictionModel) {
                    // The recursive call takes the PredictionModel branch, so it ends after one
                    // step, and only the first PredictionModel in the group counts.
                    return getPositiveClass((PredictionModel) groupedModel.getModel(i), executingOperator);
                }
            }
            throw new UserError(executingOperator,"interpretation.no_prediction_model_in_grouped");
        }
        throw new UserError(executingOperator,"interpretation.incompatible_model");
    }


    /**
     * Returns the p-th percentile of n values from rank p*(n+1) on 1-based positions,
     * interpolating linearly between neighbours; the reader must yield values in ascending order.
     * The position is set on every call, so one reader can serve several percentiles.
     */
    public static double computePercentile(NumericReader reader, int n, double p) {
        double rank = p * (n + 1);
        int index = (int) rank;
        if (index < 1) {
            // handle cases where p * (n + 1) < 1
            reader.setPosition(-1);
            return reader.read();
        } else if (index < n) {
            // interpolate, if required
            reader.setPosition(index - 2);
            double weight = rank - index;
            double value = reader.read();
            value += weight * (reader.read() - value);
            return value;
        } else {
            // handle cases where p * (n + 1) >= n
            reader.setPosition(n-2);
           return reader.read();
        }
    }

}
