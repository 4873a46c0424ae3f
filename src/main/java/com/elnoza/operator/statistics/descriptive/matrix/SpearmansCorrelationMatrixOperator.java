/*
 * Computes a Spearman rank correlation matrix from the numeric matrix passed to computeMatrix.
 * Each column is ranked with commons-math NaturalRanking, set up from two category parameters for
 * NaN and tie handling. The same SpearmansCorrelation object also yields p-values and standard
 * errors, which go to two extra ports only when those ports are connected. The correlation matrix
 * itself is returned to the caller.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import com.elnoza.operator.statistics.tools.NumericalMatrixGenerationRule;
import com.elnoza.tools.EnumTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;

import org.apache.commons.math3.exception.NotANumberException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.RankingAlgorithm;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

/**
 * Creates a Spearman's correlation matrix for an example set.
 *
 *
 */
public class SpearmansCorrelationMatrixOperator extends AbstractMatrixBasedOperator {

	public static final String PARAMETER_UNKNOWN_HANDLING_STRATEGY = "unknown_handling";
	public static final String PARAMETER_TIE_HANDLING_STRATEGY = "tie_handling";
	/**
	 * The default indices given in getParameterTypes are positions in these arrays, so reordering
	 * the arrays changes the defaults.
	 */
	public static String[] TIE_HANDLING_STRATEGY = EnumTools.transformEnumNamesToParameterList(TiesStrategy.values());
	public static String[] UNKNOWN_HANDLING_STRATEGY = EnumTools.transformEnumNamesToParameterList(NaNStrategy.values());

	private final OutputPort pMatrixOutput = getOutputPorts().createPort("p-value matrix");
	private final OutputPort errorMatrixOutput = getOutputPorts().createPort("error matrix");

	public SpearmansCorrelationMatrixOperator(OperatorDescription description) {
		super(description);
		// Each extra port gets its own metadata rule fed from the example set input.
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), pMatrixOutput));
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), errorMatrixOutput));

	}

	@Override
	protected NumericalMatrix computeMatrix(RealMatrix matrix, ExampleSet exampleSet) throws UserError, UndefinedParameterError {
		// Enum valueOf needs the exact constant name, so the stored category string is upper-cased
		// first; a string that still matches no constant throws IllegalArgumentException.
		RankingAlgorithm ranking = new NaturalRanking(NaNStrategy.valueOf(getParameterAsString(PARAMETER_UNKNOWN_HANDLING_STRATEGY).toUpperCase()),
				TiesStrategy.valueOf(getParameterAsString(PARAMETER_TIE_HANDLING_STRATEGY).toUpperCase()));
		try {
			SpearmansCorrelation correlation = new SpearmansCorrelation(matrix, ranking);
			if (pMatrixOutput.isConnected()) {
				// getRankCorrelation is the Pearson correlation over the ranked columns, so these
				// p-values and standard errors refer to the ranks.
				pMatrixOutput.deliver(createNumericalMatrix("p-values", exampleSet, correlation.getRankCorrelation().getCorrelationPValues().getData()));
			}
			if (errorMatrixOutput.isConnected()) {
				errorMatrixOutput.deliver(
						createNumericalMatrix("standard errors", exampleSet, correlation.getRankCorrelation().getCorrelationStandardErrors().getData()));
			}
			RealMatrix correlationMatrix = correlation.getCorrelationMatrix();
			return createNumericalMatrix("Spearmans Correlation Matrix", exampleSet, correlationMatrix.getData());
		} catch (NotANumberException ex) {
			// NaturalRanking throws this when it meets NaN under the NaN strategy that fails on
			// it; it is reported as a user error naming this operator.
			throw new UserError(this, "statistics.3", getName());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeCategory(PARAMETER_TIE_HANDLING_STRATEGY, "Select a strategy to handle ties in the ranking.", TIE_HANDLING_STRATEGY,
				3, false);
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_UNKNOWN_HANDLING_STRATEGY, "Select a strategy to handle unknown values during ranking.",
				UNKNOWN_HANDLING_STRATEGY, 0, false);
		types.add(type);

		return types;
	}
}
