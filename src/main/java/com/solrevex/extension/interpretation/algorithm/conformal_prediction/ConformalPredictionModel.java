package com.solrevex.extension.interpretation.algorithm.conformal_prediction;

import java.util.Arrays;
import java.util.Map;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Tables;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.tools.belt.BeltTools;

/**
 * A model wrapped with a conformal calibration: {@link #train} scores the calibration rows and keeps the 1-alpha
 * quantile of their scores; applied, the model's predictions get the columns that the threshold gives (sets or
 * intervals).
 */
public abstract class ConformalPredictionModel extends IOTablePredictionModel {

	private static final long serialVersionUID = 1L;

	protected IOTablePredictionModel model;
	protected double alpha;
	protected double threshold = Double.NaN;

	protected ConformalPredictionModel() {
	}

	protected ConformalPredictionModel(IOTablePredictionModel model) {
		super(model.getTrainingHeader(), Tables.ColumnSetRequirement.SUPERSET, Tables.TypeRequirement.REQUIRE_MATCHING_TYPES,
				Tables.TypeRequirement.ALLOW_INT_FOR_REAL);
		this.model = model;
	}

	/** Applies the model to the calibration table and keeps the ceil((n+1)(1-alpha))-th smallest score. */
	public void train(IOTable calibration, double alpha, Operator operator) throws OperatorException {
		this.alpha = alpha;
		Table table = calibration.getTable();
		Table scored = model.apply(calibration, operator).getTable();
		Column label = table.column(table.select().withMetaData(ColumnRole.LABEL).labels().get(0));
		double[] scores = scores(table, scored, label, operator);
		Arrays.sort(scores);
		int n = scores.length;
		int rank = (int) Math.ceil((n + 1) * (1 - alpha));
		threshold = rank > n ? Double.POSITIVE_INFINITY : scores[Math.max(rank, 1) - 1];
	}

	public double getThreshold() {
		return threshold;
	}

	/** The non-conformity score of every calibration row, from the model's result and the true label. */
	protected abstract double[] scores(Table calibration, Table scored, Column label, Operator operator) throws OperatorException;

	/** Adds the columns that the threshold gives for the rows of the model's result. */
	protected abstract void addConformalColumns(TableBuilder builder, Table scored, Operator operator) throws OperatorException;

	@Override
	protected Table apply(Table adapted, Table original, Operator operator) throws OperatorException {
		Table scored = model.apply(new IOTable(original), operator).getTable();
		TableBuilder builder = Builders.newTableBuilder(scored);
		addConformalColumns(builder, scored, operator);
		return builder.build(BeltTools.getContext(operator));
	}

	/** The model's own prediction; {@link #apply} adds the conformal columns to the model's whole result. */
	@Override
	protected Column performPrediction(Table adapted, Map<String, Column> confidences, Operator operator) throws OperatorException {
		return model.apply(new IOTable(adapted), operator).getTable().column(model.getPredictionName());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (error rate " + alpha + ", threshold " + threshold + ") of " + model;
	}
}
