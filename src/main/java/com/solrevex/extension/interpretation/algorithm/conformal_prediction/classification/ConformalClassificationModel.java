/*
 * Turns a model's class confidences into prediction sets. classes() reads the label's class names
 * once per call, and confidences() reads one row's "confidence(<class>)" columns in that same
 * order. During train, scores() rates only each row's true class. During apply,
 * addConformalColumns() rates every class of every row against the threshold. The subclass's
 * score() is the only step that differs. Until train has set the threshold it is NaN, so no
 * comparison with it holds and every set is empty.
 */
package com.solrevex.extension.interpretation.algorithm.conformal_prediction.classification;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.ConformalPredictionModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.IOTablePredictionModel;

/**
 * A conformal classifier: the score of a class in a row comes from the model's confidences; the prediction set of a
 * row (column "prediction set", its classes joined by ", ") holds every class whose score is at most the threshold.
 */
abstract class ConformalClassificationModel extends ConformalPredictionModel {

	private static final long serialVersionUID = 1L;

	public static final String SET_COLUMN = "prediction set";

	ConformalClassificationModel() {
	}

	ConformalClassificationModel(IOTablePredictionModel model) {
		super(model);
	}

	/** The score of the class with confidence {@code own} among the row's confidences. */
	abstract double score(double own, double[] confidences);

	private List<String> classes() {
		Column label = getLabelColumn();
		List<String> classes = new ArrayList<>();
		// Dictionary indices are read from 1 up to maximalIndex, and null entries are skipped, so
		// the list's positions are the order of the confidence array.
		for (int i = 1; i <= label.getDictionary().maximalIndex(); i++) {
			if (label.getDictionary().get(i) != null) {
				classes.add(label.getDictionary().get(i));
			}
		}
		return classes;
	}

	private double[] confidences(Table scored, List<String> classes, int row, Operator operator) throws UserError {
		double[] result = new double[classes.size()];
		for (int c = 0; c < result.length; c++) {
			String name = "confidence(" + classes.get(c) + ")";
			// Each class of the label needs its own confidence column in the model's result, or
			// the whole call fails with a UserError.
			if (!scored.contains(name)) {
				throw new UserError(operator, "interpretation.schema.no_confidence_found", name);
			}
			result[c] = scored.column(name).getNumeric(row);
		}
		return result;
	}

	@Override
	protected double[] scores(Table calibration, Table scored, Column label, Operator operator) throws UserError {
		List<String> classes = classes();
		double[] scores = new double[calibration.height()];
		for (int i = 0; i < scores.length; i++) {
			double[] confidences = confidences(scored, classes, i, operator);
			int index = classes.indexOf((String) label.getObject(i));
			// A true label that is not among the classes, such as a missing value, gets an
			// infinite score, so it sorts last and is only picked when the rank falls on it.
			scores[i] = index < 0 ? Double.POSITIVE_INFINITY : score(confidences[index], confidences);
		}
		return scores;
	}

	@Override
	protected void addConformalColumns(TableBuilder builder, Table scored, Operator operator) throws UserError {
		List<String> classes = classes();
		String[] sets = new String[scored.height()];
		for (int i = 0; i < sets.length; i++) {
			double[] confidences = confidences(scored, classes, i, operator);
			List<String> set = new ArrayList<>();
			for (int c = 0; c < confidences.length; c++) {
				// With the greedy score, a threshold of 0.7 and confidences a=0.5, b=0.3, c=0.2,
				// the scores are 0.5, 0.7 and 0.8, so the set is "a, b".
				if (score(confidences[c], confidences) <= threshold) {
					set.add(classes.get(c));
				}
			}
			// A row whose set is empty gets an empty string, not a missing value.
			sets[i] = String.join(", ", set);
		}
		builder.addNominal(SET_COLUMN, i -> sets[i]);
		builder.addMetaData(SET_COLUMN, ColumnRole.SCORE);
	}
}
