package com.solrevex.extension.operator;

import com.solrevex.tools.ParameterService;

/**
 * The address of the remote solver that the optimization operators post their problems to: the setting
 * {@value #PROPERTY_SOLVER_URL}, else the solver's own address.
 */
final class OptimizationSolver {

	public static final String PROPERTY_SOLVER_URL = "solrevex.optimization.solver_url";

	private static final String DEFAULT_URL = "http://203.0.113.10:8095";

	private OptimizationSolver() {}

	/** The solver's URL for a kind of problem (e.g. "knapsack"). */
	static String url(String problem) {
		String base = ParameterService.getParameterValue(PROPERTY_SOLVER_URL);
		return (base == null || base.isEmpty() ? DEFAULT_URL : base) + "/" + problem;
	}
}
