package com.solrevex.extension.modelsimulator.modelwizard.results;

/**
 * Runs the analytics processes of one Auto Model run.
 */
interface ProcessExecution {

	void addProcess(AnalyticsProcess process);

	int getNumberOfProcesses();

	void start();

	void stop();

	boolean isRunning();
}
