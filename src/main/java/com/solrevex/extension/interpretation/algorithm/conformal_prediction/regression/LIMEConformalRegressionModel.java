/*
 * Rates each row's uncertainty as the weighted standard deviation of the model's predictions over
 * a LIME neighbourhood of sampleSize artificial rows. A MinMaxNormalizer and a NominalShuffler are
 * built from the stored reference table on every call. The artificial rows are drawn in normalized
 * space and weighted by their closeness to the normalized row. They are mapped back with
 * inverse_apply and then passed to the wrapped model. The same method serves both calibration
 * scoring and the bounds added at apply time.
 */
package com.solrevex.extension.interpretation.algorithm.conformal_prediction.regression;

import java.util.List;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.Belt;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.algorithm.LIME;
import com.solrevex.extension.interpretation.algorithm.LIMENeighborhoodGenerator;
import com.solrevex.extension.interpretation.utility.MinMaxNormalizer;
import com.solrevex.extension.interpretation.utility.NominalShuffler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

/**
 * The uncertainty of a row is the weighted standard deviation of the model's predictions on the row's LIME
 * neighbourhood (artificial rows drawn on the table's ranges, weighted by their closeness to the row).
 */
public class LIMEConformalRegressionModel extends ConformalRegressionModel {

	private static final long serialVersionUID = 1L;
	/**
	 * The floor keeps the error-over-uncertainty division in the regression scores finite when all
	 * neighbourhood predictions agree.
	 */
	private static final double SMALLEST_UNCERTAINTY = 1e-12;

	/**
	 * The reference table's column names, types and ranges decide how rows are normalized and how
	 * artificial rows are drawn.
	 */
	private IOTable table;
	private int sampleSize;
	private double locality;
	private boolean redraw;
	private boolean useLocalSeed;

	private LIMEConformalRegressionModel() {
	}

	public LIMEConformalRegressionModel(IOTablePredictionModel model, Table table, int sampleSize, double locality,
			boolean redraw, boolean useLocalSeed) {
		super(model);
		this.table = new IOTable(BeltTools.regularSubtable(table));
		this.sampleSize = sampleSize;
		this.locality = locality;
		this.redraw = redraw;
		this.useLocalSeed = useLocalSeed;
	}

	@Override
	protected double[] uncertainties(Table rows, Operator operator) throws OperatorException {
		Context context = Belt.defaultContext();
		// A local seed makes a fresh generator on each call, so calibration and apply draw the
		// same neighbourhoods, whereas the global generator keeps advancing.
		RandomGenerator random = useLocalSeed ? new RandomGenerator(RandomGenerator.DEFAULT_SEED)
				: RandomGenerator.getGlobalRandomGenerator();
		Table reference = table.getTable();
		List<String> names = reference.labels();
		List<Column.TypeId> types = reference.columnList().stream().map(c -> c.type().id()).collect(java.util.stream.Collectors.toList());
		MinMaxNormalizer normalizer = new MinMaxNormalizer(reference, context);
		// Only the reference's columns are taken from the rows, in the reference's order, so the
		// rows must hold all of them.
		Table normalizedRows = normalizer.apply(rows.columns(names), context);
		NominalShuffler shuffler = new NominalShuffler(reference, random, context);
		Table artificial = null;
		double[] result = new double[rows.height()];
		for (int i = 0; i < result.length; i++) {
			// Without redraw, the one sample drawn for the first row is reused for all rows, and
			// only the weights change from row to row.
			if (artificial == null || redraw) {
				artificial = LIMENeighborhoodGenerator.getArtificalTable(types, names, shuffler, sampleSize, random, context);
			}
			int[] copies = new int[sampleSize];
			// Repeating index i sampleSize times lines row i up against every artificial row when
			// the weights are computed.
			java.util.Arrays.fill(copies, i);
			Column weights = LIMENeighborhoodGenerator.getWeights(artificial, normalizedRows.rows(copies, context), locality);
			Table neighbourhood = normalizer.inverse_apply(Builders.newTableBuilder(artificial).add(LIME.WEIGHT_NAME, weights)
					.addMetaData(LIME.WEIGHT_NAME, ColumnRole.WEIGHT).build(context), context);
			Column predictions = model.apply(new IOTable(neighbourhood), operator).getTable().column(model.getPredictionName());
			double sum = 0;
			double mean = 0;
			// For example, weights 1 and 3 with predictions 2 and 6 give a sum of 4 and a mean of
			// (2+18)/4 = 5.
			for (int k = 0; k < sampleSize; k++) {
				sum += weights.getNumeric(k);
				mean += weights.getNumeric(k) * predictions.getNumeric(k);
			}
			mean /= sum;
			double variance = 0;
			// Continuing the example, the variance is (1·9 + 3·1)/4 = 3, so the uncertainty is
			// about 1.73.
			for (int k = 0; k < sampleSize; k++) {
				double delta = predictions.getNumeric(k) - mean;
				variance += weights.getNumeric(k) * delta * delta;
			}
			result[i] = Math.max(Math.sqrt(variance / sum), SMALLEST_UNCERTAINTY);
		}
		return result;
	}
}
