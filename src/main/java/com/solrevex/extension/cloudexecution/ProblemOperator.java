package com.solrevex.extension.cloudexecution;

import com.solrevex.operator.Operator;

/**
 * Class used to describe problems within a process.
 */

public class ProblemOperator {

	public enum ProblemType {
		BLACKLISTED, FILE_ACCESS, INVALID_REPOSITORY_USED, EXCEPTION, NONSTANDARD_DATABASE_DRIVER,
		POTENTIAL_INFINITE_LOOP
	}

	private Operator operator;
	/**
	 * Fully qualified because in this package the simple name Process would resolve to
	 * java.lang.Process.
	 */
	private com.solrevex.Process process;
	private ProblemType type;

	/**
	 * Simple constructor for the class, if the operator or the process is null an
	 * IllegalArgumentException is thrown.
	 */
	public ProblemOperator(Operator operator, com.solrevex.Process process, ProblemType type) {
		// Only operator and process must be non-null. The type may be null and is kept as given;
		// no setters exist, so all three fields stay as constructed.
		if (operator == null) {
			throw new IllegalArgumentException("operator must not be null!");
		}
		if (process == null) {
			throw new IllegalArgumentException("process must not be null!");
		}

		this.operator = operator;
		this.process = process;
		this.type = type;
	}

	/**
	 * Return the operator that causes the problem.
	 */
	public Operator getOperator() {
		return operator;
	}

	/**
	 * Return the process where the operator is contained.
	 */
	public com.solrevex.Process getProcess() {
		return process;
	}

	/**
	 * Returns the problem type
	 */
	public ProblemType getProblemType() {
		return type;
	}
}
