/*
 * Contract supplying one integer time limit, in units this interface leaves unspecified.
 */
package com.solrevex.extension.modelsimulator.operator.feature_engineering.optimization;

public interface TimeLimitProvider {

	int getTimeLimit();

}
