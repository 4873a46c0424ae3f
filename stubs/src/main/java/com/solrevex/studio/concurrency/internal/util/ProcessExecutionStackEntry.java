// Stand-in for the SolreVex Studio core: an operator that a background process is running, with its apply count and run time.
package com.solrevex.studio.concurrency.internal.util;

public class ProcessExecutionStackEntry {

	private final String operatorName;
	private final int operatorApplyCount;
	private final long startTime;

	public ProcessExecutionStackEntry(String operatorName, int operatorApplyCount, long startTime) {
		this.operatorName = operatorName;
		this.operatorApplyCount = operatorApplyCount;
		this.startTime = startTime;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public int getOperatorApplyCount() {
		return operatorApplyCount;
	}

	/** How long the operator has been running, e.g. "2 s". */
	public String getRuntimeAsString() {
		return (System.currentTimeMillis() - startTime) / 1000 + " s";
	}
}
