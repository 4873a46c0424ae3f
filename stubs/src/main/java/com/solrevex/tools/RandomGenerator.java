// Stand-in for the SolreVex Studio core: seeded random numbers, with the operator parameters that choose the seed.
package com.solrevex.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USE_LOCAL_RANDOM_SEED = "use_local_random_seed";
	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";

	/** The seed of the global generator; a setting of the process in the studio. */
	public static final int DEFAULT_SEED = 2001;

	private static RandomGenerator global = new RandomGenerator(DEFAULT_SEED);

	public RandomGenerator(long seed) {
		super(seed);
	}

	public static RandomGenerator getGlobalRandomGenerator() {
		return global;
	}

	public static RandomGenerator getDefault() {
		return global;
	}

	/** A generator with the local seed when asked for, else the global one. */
	public static RandomGenerator getRandomGenerator(boolean useLocalSeed, int localSeed) {
		return useLocalSeed ? new RandomGenerator(localSeed) : global;
	}

	/** The process's generator (the global one here) for the seed -1, else a new one with the seed. */
	public static RandomGenerator getRandomGenerator(com.solrevex.Process process, int seed) {
		return seed == -1 ? global : new RandomGenerator(seed);
	}

	public static RandomGenerator getRandomGenerator(Operator operator) {
		return getRandomGenerator(operator.getParameterAsBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED),
				Integer.parseInt(operator.getParameters().getParameterOrNull(PARAMETER_LOCAL_RANDOM_SEED)));
	}

	public static void init(long seed) {
		global = new RandomGenerator(seed);
	}

	public static List<ParameterType> getRandomGeneratorParameters(ParameterHandler handler) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED,
				"Indicates if a local random seed should be used.", false, true));
		ParameterType seed = new ParameterTypeInt(PARAMETER_LOCAL_RANDOM_SEED, "Specifies the local random seed", 1,
				Integer.MAX_VALUE, 1992, true);
		seed.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_LOCAL_RANDOM_SEED, true, true));
		types.add(seed);
		return types;
	}

	/** That many distinct numbers from lowerBound (inclusive) to upperBound (exclusive), drawn at random. */
	public java.util.Set<Integer> nextIntSetWithRange(int lowerBound, int upperBound, int size) {
		java.util.List<Integer> all = new java.util.ArrayList<>();
		for (int i = lowerBound; i < upperBound; i++) {
			all.add(i);
		}
		java.util.Collections.shuffle(all, this);
		return new java.util.LinkedHashSet<>(all.subList(0, Math.min(size, all.size())));
	}

	public int nextIntInRange(int lowerBound, int upperBound) {
		return lowerBound + nextInt(upperBound - lowerBound);
	}

	public double nextDoubleInRange(double lowerBound, double upperBound) {
		return lowerBound + nextDouble() * (upperBound - lowerBound);
	}
}
