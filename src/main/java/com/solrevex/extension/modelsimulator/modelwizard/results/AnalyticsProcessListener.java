package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.operator.IOContainer;

/**
 * Is told when an analytics process starts, ends with its results, or fails.
 */
public interface AnalyticsProcessListener {

	void processStarted(AnalyticsProcess process);

	void processEnded(AnalyticsProcess process, IOContainer results);

	void processError(AnalyticsProcess process, Throwable e);
}
