/*
 * Computes a lag-dependency series (auto-correlation, partial auto-correlation or auto-covariance)
 * up to a maximum lag for the selected real-valued time series of an example set. The inherited
 * doWork first reads the input through the helper. It then calls createBaseTransformation, which
 * picks the transformation from the "function" parameter, and delivers the result, converted back
 * to an example set, on the "evaluated function" port. At design time, a transformation rule
 * predicts the output meta data, and a precondition flags a maximum lag longer than a known series
 * length. getNumberOfProgressCalls sizes the progress total after the input is read but before the
 * series is built.
 */
package com.solrevex.extension.timeseries.operator.basetransformation;

import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MDNumber;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.timeseriesanalysis.basetransformation.EvaluationFunctionBaseTransformation;
import com.solrevex.timeseriesanalysis.basetransformation.SeriesBaseTransformation;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IDefaultIndexRealValuesSeries;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.AutoCorrelationFunction;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.AutoCovarianceFunction;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.EvaluationFunction;
import com.solrevex.timeseriesanalysis.forecast.modelevaluation.PartialAutoCorrelationFunction;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EvaluationFunctionOperator extends
		AbstractBaseTransformationOperator<IRealValuesSeries<?>, IDefaultIndexRealValuesSeries> {

	public static final String PARAMETER_DEPENDENCY_FUNCTION = "function";

	public static final String PARAMETER_MAXLAG = "maximum_lag";

	/**
	 * Each constant wraps an EvaluationFunction built with lag 1 that is used here only for its
	 * name and postfix; the actual computation uses transformations created from the maximum_lag
	 * parameter.
	 */
	public enum DependencyFunction {
		AUTO_CORRELATION(new AutoCorrelationFunction(1)), PARTIAL_AUTO_CORRELATION(new PartialAutoCorrelationFunction(1)), AUTO_COVARIANCE(
				new AutoCovarianceFunction(1));

		private final EvaluationFunction evaluationFunction;

		private DependencyFunction(EvaluationFunction evaluationFunction) {
			this.evaluationFunction = evaluationFunction;
		}

		@Override
		public String toString() {
			// The name doubles as the category value of the "function" parameter, which lets
			// getDependencyFunction map a parameter string back to a constant.
			return this.evaluationFunction.getName();
		}

		public String getPostFix() {
			return this.evaluationFunction.getPostFix();
		}

		/**
		 * The receiver is ignored, so callers invoke it on AUTO_CORRELATION. It searches linearly
		 * by toString, text must be non-null, and an unmatched text throws
		 * IllegalArgumentException listing every valid name.
		 */
		public DependencyFunction getDependencyFunction(String text) {
			for (DependencyFunction dependencyFunction : DependencyFunction.values()) {
				if (text.equals(dependencyFunction.toString())) {
					return dependencyFunction;
				}
			}
			throw new IllegalArgumentException("Provided text (" + text
					+ ") does not match with a Function. Possible values are: "
					+ Arrays.toString(DependencyFunction.values()));

		}
	}

	public EvaluationFunctionOperator(OperatorDescription description) throws WrongConfiguredHelperException {
		super(description);

		// The rule runs only while the input port is connected; input meta data that is not
		// ExampleSetMetaData yields empty output meta data.
		getTransformer().addRule(() -> {

			if (exampleSetTimeSeriesHelper.getExampleSetInputPort().isConnected()) {
				ExampleSetMetaData metaData = new ExampleSetMetaData();
				MetaData md = exampleSetTimeSeriesHelper.getExampleSetInputPort().getMetaData();
				if (!(md instanceof ExampleSetMetaData)) {
					transformedExampleSetOutputPort.deliverMD(metaData);
					return;
				}
				try {
					DependencyFunction dependencyFunction = DependencyFunction.AUTO_CORRELATION
							.getDependencyFunction(getParameterAsString(PARAMETER_DEPENDENCY_FUNCTION));
					ExampleSetMetaData inputMd = (ExampleSetMetaData) md;
					for (AttributeMetaData amd : exampleSetTimeSeriesHelper.getAttributeSubsetSelector()
							.getMetaDataSubset(inputMd, exampleSetTimeSeriesHelper.isIncludeSpecialAttributes())
							.getAllAttributes()) {
						// One REAL attribute per selected attribute, renamed with the function's
						// postfix, mirrors the columns of the computed series.
						metaData.addAttribute(new AttributeMetaData(amd.getName()
								+ dependencyFunction.getPostFix(), Ontology.REAL));
					}
					metaData.setNumberOfExamples(getParameterAsInt(PARAMETER_MAXLAG));

				} catch (UndefinedParameterError e) {
					if (getLogger() != null) {
						getLogger().warning(e.getMessage());
					}
				}
				transformedExampleSetOutputPort.deliverMD(metaData);
			}
		});

		exampleSetTimeSeriesHelper.getExampleSetInputPort().addPrecondition(
				new ExampleSetPrecondition(exampleSetTimeSeriesHelper.getExampleSetInputPort()) {

					@Override
					public void makeAdditionalChecks(ExampleSetMetaData emd) throws UndefinedParameterError {
						int maxLag = getParameterAsInt(PARAMETER_MAXLAG);
						MDInteger numberOfExamples = emd.getNumberOfExamples();
						// The lag can be checked only when the example count is exact or an upper
						// bound; for example, at most 10 examples with maximum_lag 12 raises the
						// error, while a lag equal to the count passes.
						if (numberOfExamples.getRelation() == MDNumber.Relation.EQUAL
								|| numberOfExamples.getRelation() == MDNumber.Relation.AT_MOST) {
							int lengthOfTimeSeries = emd.getNumberOfExamples().getNumber();
							if (maxLag > lengthOfTimeSeries) {
								createError(
										ProcessSetupError.Severity.ERROR,
										"time_series_extension.parameters.parameter_too_large",
										new Object[] { PARAMETER_MAXLAG, maxLag,
												"larger than or equal to time series length", lengthOfTimeSeries });
							}
						}
					}

				});

	}

	@Override
	protected SeriesBaseTransformation<IRealValuesSeries<?>, IDefaultIndexRealValuesSeries> createBaseTransformation(
			IRealValuesSeries<?> inputSeries) throws UserError {
		DependencyFunction dependencyFunction = DependencyFunction.AUTO_CORRELATION
				.getDependencyFunction(getParameterAsString(PARAMETER_DEPENDENCY_FUNCTION));

		int maxLag = getParameterAsInt(PARAMETER_MAXLAG);
		// Runtime counterpart of the precondition using the real series length: with length 10,
		// maximum_lag 12 throws, while 10 passes.
		if (maxLag > inputSeries.getLength()) {
			throw new UserError(this, "time_series_extension.parameter.timeseries_length_larger_than_parameter",
					"Parameter maximum_lag", "larger than or equal to", maxLag, inputSeries.getLength());
		}

		// Any constant not tested here falls through to auto-correlation.
		if (dependencyFunction == DependencyFunction.AUTO_COVARIANCE) {
			return EvaluationFunctionBaseTransformation.createAutoCovariance(maxLag);
		} else if (dependencyFunction == DependencyFunction.PARTIAL_AUTO_CORRELATION) {
			// partial auto correlation requires finite, non-missing values
			exampleSetTimeSeriesHelper.checkForInfiniteValues();
			exampleSetTimeSeriesHelper.checkForMissingValues();

			return EvaluationFunctionBaseTransformation.createPartialAutoCorrelation(maxLag);
		}
		return EvaluationFunctionBaseTransformation.createAutoCorrelation(maxLag);
	}

	@Override
	protected List<ParameterType> getAdditionalParameterTypes() {
		List<ParameterType> types = new ArrayList<ParameterType>();

		// Category values are the function names in enum order, so default index 0 selects
		// auto-correlation.
		ParameterType type = new ParameterTypeCategory(PARAMETER_DEPENDENCY_FUNCTION,
				"With this parameter the used dependency function can be selected.",
				Arrays.stream(DependencyFunction.values()).map(Enum::toString).toArray(String[]::new), 0, false);
		types.add(type);

		// maximum_lag ranges from 1 to Integer.MAX_VALUE and defaults to 12.
		type = new ParameterTypeInt(PARAMETER_MAXLAG,
				"This parameter defines the maximum steps of lag that are used.", 1, Integer.MAX_VALUE, 12, false);
		types.add(type);

		return types;
	}

	@Override
	protected int getNumberOfProgressCalls() throws UserError {
		int maxLag = getParameterAsInt(PARAMETER_MAXLAG);
		// The input example set is already read by doWork when this runs, so its size is the
		// series length.
		int inputLength = exampleSetTimeSeriesHelper.getInputExampleSet().size();

		if (maxLag > inputLength) {
			throw new UserError(this, "time_series_extension.parameter.timeseries_length_larger_than_parameter",
					"Parameter maximum_lag", "larger than or equal to", maxLag, inputLength);
		}

		// The auto-correlation variant's output length is used whichever function is selected.
		EvaluationFunctionBaseTransformation transformation = EvaluationFunctionBaseTransformation
				.createAutoCorrelation(maxLag);

		int numberOfExamplesInResultOutput = transformation.lengthOfEvaluatedSeriesValues(inputLength);
		// Cells are rows times attributes; for example, 100 rows and 50,000 attributes give
		// 5,000,000 cells, which the integer division below turns into 2 conversion steps.
		int numberOfCellsInResultOutpu = numberOfExamplesInResultOutput
				* exampleSetTimeSeriesHelper.getNumberOfAttributes();

		// one progress step per 2,000,000 converted cells
		int progressCallsInConvert = numberOfCellsInResultOutpu / 2000000;

		// With progressCallsInGetMethod 3 and 2 conversion steps, the total is 2*3 + 2 + 1 = 9.
		return 2 * progressCallsInGetMethod + progressCallsInConvert + 1;
	}

	@Override
	protected String getTransformedOutputPortName() {
		// The superclass calls this from a field initializer before this class's fields exist, so
		// the name must not depend on instance state.
		return "evaluated function";
	}

}
