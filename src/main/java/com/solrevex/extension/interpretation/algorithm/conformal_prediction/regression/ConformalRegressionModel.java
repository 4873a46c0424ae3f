package com.solrevex.extension.interpretation.algorithm.conformal_prediction.regression;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.ConformalPredictionModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.IOTablePredictionModel;

/**
 * A conformal regression: the score of a row is its absolute error divided by the row's uncertainty, so the interval
 * of a row is its prediction plus and minus the threshold times its uncertainty ("lower bound", "upper bound").
 */
public abstract class ConformalRegressionModel extends ConformalPredictionModel {

	private static final long serialVersionUID = 1L;

	public static final String LOWER_BOUND = "lower bound";
	public static final String UPPER_BOUND = "upper bound";

	protected ConformalRegressionModel() {
	}

	protected ConformalRegressionModel(IOTablePredictionModel model) {
		super(model);
	}

	/** The uncertainty of the model's prediction per row of the table (positive). */
	protected abstract double[] uncertainties(Table table, Operator operator) throws OperatorException;

	@Override
	protected double[] scores(Table calibration, Table scored, Column label, Operator operator) throws OperatorException {
		double[] uncertainties = uncertainties(calibration, operator);
		Column prediction = scored.column(model.getPredictionName());
		double[] scores = new double[calibration.height()];
		for (int i = 0; i < scores.length; i++) {
			scores[i] = Math.abs(label.getNumeric(i) - prediction.getNumeric(i)) / uncertainties[i];
		}
		return scores;
	}

	@Override
	protected void addConformalColumns(TableBuilder builder, Table scored, Operator operator) throws OperatorException {
		double[] uncertainties = uncertainties(scored, operator);
		Column prediction = scored.column(model.getPredictionName());
		builder.addReal(LOWER_BOUND, i -> prediction.getNumeric(i) - threshold * uncertainties[i]);
		builder.addReal(UPPER_BOUND, i -> prediction.getNumeric(i) + threshold * uncertainties[i]);
		builder.addMetaData(LOWER_BOUND, ColumnRole.SCORE);
		builder.addMetaData(UPPER_BOUND, ColumnRole.SCORE);
	}
}
