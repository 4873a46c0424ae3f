/*
 * Builds one of two random sample steps, chosen by a category parameter. Index 0 keeps a fixed
 * number of rows, and index 1 keeps each row with a given probability. The size and probability
 * parameters are shown only for their matching category. The random generator parameters are
 * appended so the probability sample can take a seed from them when the provider supports seeds.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.List;

import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.RandomGenerator;

/**
 * Keeps a number of rows, or each row with a probability (with the process's random seed where the database takes
 * one).
 */
public class SamplingOperator extends AbstractNestedOperator {

	public static final String PARAMETER_SAMPLE = "sample";
	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
	public static final String PARAMETER_SAMPLE_PROBABILITY = "sample_probability";
	/**
	 * The order matters: buildDbStep tests index 0 for the absolute sample, and the dependency
	 * conditions below use 0 and 1.
	 */
	private static final String[] SAMPLES = { "absolute", "probability" };

	public SamplingOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws UndefinedParameterError, UserOrSetupError, NestNotFoundException {
		// Any index other than 0 falls through to the probability sample.
		if (getParameterAsInt(PARAMETER_SAMPLE) == 0) {
			return AbsoluteSample.builder().from(inputs[0]).limit(getParameterAsInt(PARAMETER_SAMPLE_SIZE)).build();
		}
		ProbabilitySample.ProbabilitySampleBuilder sample = ProbabilitySample.builder().from(inputs[0])
				.probability(getParameterAsDouble(PARAMETER_SAMPLE_PROBABILITY));
		// Where the provider cannot take a seed, the builder gets none and the operator's
		// generator is not consulted.
		if (getProvider().supportsRandomSeed()) {
			// One int drawn from the operator's generator becomes the seed, which ties the sample
			// to the random generator parameters added below.
			sample.seed(RandomGenerator.getRandomGenerator(this).nextInt());
		}
		return sample.build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_SAMPLE, "How the sample is drawn.", SAMPLES, 0));
		ParameterType type = new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "The number of rows.", 1, Integer.MAX_VALUE, 100);
		// The size parameter applies only while the category is at index 0, and the probability
		// parameter below only at index 1.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SAMPLE, SAMPLES, true, 0));
		types.add(type);
		type = new ParameterTypeDouble(PARAMETER_SAMPLE_PROBABILITY, "The probability of each row.", 0, 1, 0.1);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SAMPLE, SAMPLES, true, 1));
		types.add(type);
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
}
