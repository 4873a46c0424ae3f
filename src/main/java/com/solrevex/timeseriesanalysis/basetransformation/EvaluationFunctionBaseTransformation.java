/*
 * Wraps one of three lag-based evaluation functions as a series transformation; a static factory
 * picks the function and its maximum lag. compute runs the function once per value column of the
 * input. Each result becomes a real-valued column of a new series whose default index has one
 * entry per lag, so the output length depends only on the maximum lag, never on the input length.
 */
package com.solrevex.timeseriesanalysis.basetransformation;

import com.solrevex.timeseriesanalysis.datamodel.dimension.DefaultIndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IDefaultIndexRealValuesSeries;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;
import com.solrevex.timeseriesanalysis.exception.ArgumentIsNullException;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.AutoCorrelationFunction;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.AutoCovarianceFunction;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.EvaluationFunction;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.PartialAutoCorrelationFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates an {@link EvaluationFunction} on each series: the result holds, per input series, the
 * function's values for the lags 1..maximum lag (row i is lag i+1), named with the function's
 * postfix.
 */
public class EvaluationFunctionBaseTransformation
		implements SeriesBaseTransformation<IRealValuesSeries<?>, IDefaultIndexRealValuesSeries> {

	private final EvaluationFunction function;

	private EvaluationFunctionBaseTransformation(EvaluationFunction function) {
		this.function = function;
	}

	public static EvaluationFunctionBaseTransformation createAutoCorrelation(int maxLag) {
		return new EvaluationFunctionBaseTransformation(new AutoCorrelationFunction(maxLag));
	}

	public static EvaluationFunctionBaseTransformation createPartialAutoCorrelation(int maxLag) {
		return new EvaluationFunctionBaseTransformation(new PartialAutoCorrelationFunction(maxLag));
	}

	public static EvaluationFunctionBaseTransformation createAutoCovariance(int maxLag) {
		return new EvaluationFunctionBaseTransformation(new AutoCovarianceFunction(maxLag));
	}

	/** The number of values of each evaluated series: one per lag, whatever the input length. */
	public int lengthOfEvaluatedSeriesValues(int lengthOfInputSeries) {
		return function.getMaxLag();
	}

	@Override
	public IDefaultIndexRealValuesSeries compute(IRealValuesSeries<?> series) {
		if (series == null) {
			// Null input fails at once, naming the argument, before any builder work.
			throw new ArgumentIsNullException("series");
		}
		SeriesBuilder<IDefaultIndexRealValuesSeries> builder = new SeriesBuilder<>(SeriesBuilder.ValuesType.REAL);
		// The index length is set from the maximum lag before any column is added, and every
		// result column below shares it.
		builder.indexDimension(new DefaultIndexDimension(lengthOfEvaluatedSeriesValues(series.getLength())));
		for (SeriesValues<Double> seriesValues : series.getSeriesValuesList()) {
			// Boxed values are unboxed into a primitive array because the function takes double[].
			double[] values = seriesValues.getValues().stream().mapToDouble(Double::doubleValue).toArray();
			List<Double> evaluated = new ArrayList<>();
			for (double value : function.compute(values)) {
				evaluated.add(value);
			}
			// The function's postfix is appended to the input column's name, so each result column
			// can be traced back to the column it came from.
			builder.addRealValues(evaluated, seriesValues.getName() + function.getPostFix());
		}
		return builder.build();
	}
}
