/*
 * Builds a Z-Score peak detector from four user parameters and hands it to the transformation base
 * class, which applies it to real-valued series. The lag must be smaller than the series length.
 * This rule is checked at setup against the example set metadata and again at execution against
 * each input series. The resulting series holds NaN for the first lag positions. Each later value
 * gets 1, -1 or 0, depending on whether it lies more than threshold times the rolling dispersion
 * above, below or within the rolling center.
 */
package com.solrevex.extension.timeseries.operator.transformation;

import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;
import com.solrevex.timeseriesanalysis.methods.transformation.SeriesTransformation;
import com.solrevex.timeseriesanalysis.methods.transformation.ZScore;

import java.util.ArrayList;
import java.util.List;

/**
 * This <code>ZScorePeakDetectionOperator</code> does peak detection based on Z-Score values.
 *
 */
public class ZScorePeakDetectionOperator extends AbstractTransformationOperator<IRealValuesSeries<?>> {

	public static final String PARAMETER_LAG = "lag";
	public static final String PARAMETER_THRESHOLD = "threshold";
	public static final String PARAMETER_INFLUENCE = "influence";
	public static final String PARAMETER_ROBUST_MEASURES = "robust_measures";

	public ZScorePeakDetectionOperator(final OperatorDescription description) throws WrongConfiguredHelperException {
		super(description);
		// Flags a too-large lag while the process is being set up, before any data is read.
		this.exampleSetTimeSeriesHelper.getExampleSetInputPort()
				.addPrecondition(new ExampleSetPrecondition(this.exampleSetTimeSeriesHelper.getExampleSetInputPort()) {

					@Override
					public void makeAdditionalChecks(ExampleSetMetaData emd) {
						try {
							int lag = getParameterAsInt(PARAMETER_LAG);
							// The lag must be strictly less than the example count, because
							// detection starts only after a full window. For example, a lag of 10
							// with 10 examples is rejected.
							if (lag >= emd.getNumberOfExamples().getNumber()) {
								createError(ProcessSetupError.Severity.ERROR, "time_series_extension.parameters.parameter_larger_series",
										PARAMETER_LAG);
							}
						} catch (UndefinedParameterError e) {
							// If the lag parameter is undefined, the check is skipped and only a
							// warning is logged. No setup error is raised.
							if (getLogger() != null) {
								getLogger().warning(e.getMessage());
							}
						}
					}
				});
	}

	@Override
	protected SeriesTransformation<IRealValuesSeries<?>> createTransformation(IRealValuesSeries<?> inputSeries) throws OperatorException {
		int lag = getParameterAsInt(PARAMETER_LAG);
		double threshold = getParameterAsDouble(PARAMETER_THRESHOLD);
		double influence = getParameterAsDouble(PARAMETER_INFLUENCE);
		boolean robustMeasures = getParameterAsBoolean(PARAMETER_ROBUST_MEASURES);

		// Repeats the setup check against the real series length. This reports a UserError here
		// rather than letting ZScore throw an IllegalArgumentException.
		if (lag >= inputSeries.getLength()) {
			throw new UserError(this, "time_series_extension.parameter.timeseries_length_larger_than_parameter", "Parameter lag",
					"larger than or equal to", lag, inputSeries.getLength());
		}

		return ZScore.createZScore(lag, threshold, influence, robustMeasures);
	}

	@Override
	protected List<ParameterType> getAdditionalParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		types.add(new ParameterTypeInt(PARAMETER_LAG,
				"This parameter defines amount of lag that is used when calculating the Z-Scores values.", 1, Integer.MAX_VALUE, 10, false));

		types.add(new ParameterTypeDouble(PARAMETER_THRESHOLD,
				"This parameter defines the threshold of the Z-Score for declaring a point a peak.", 0.0d, Double.MAX_VALUE, 2, false));

		// With influence 0, a detected peak is replaced in the rolling window by the previous
		// filtered value. With influence 1, it enters the window unchanged. With 0.5, it is
		// averaged with that previous value.
		types.add(new ParameterTypeDouble(PARAMETER_INFLUENCE,
				"This parameter defines amount influence previous peaks have on the scoring.", 0.0d, 1.0d, 0d, false));

		// When true, the median and interquartile range replace the mean and standard deviation as
		// center and dispersion.
		types.add(new ParameterTypeBoolean(PARAMETER_ROBUST_MEASURES,
				"This parameter defines if robust measurements should be used for calculating the Z-Scores.", false));

		return types;
	}

	@Override
	protected String getDefaultPostfix() {
		return "_Zscore_peaks";
	}

	@Override
	protected SeriesBuilder.ValuesType getAllowedValuesType() {
		return SeriesBuilder.ValuesType.REAL;
	}

}
