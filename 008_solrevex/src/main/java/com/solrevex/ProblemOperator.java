package com.solrevex;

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
	 * Inside package com.solrevex the simple name Process means com.solrevex.Process, not
	 * java.lang.Process.
	 */
	private Process process;
	private ProblemType type;

	/**
	 * Simple constructor for the class, if the operator or the process is null an
	 * IllegalArgumentException is thrown.
	 */
	public ProblemOperator(Operator operator, Process process, ProblemType type) {
		// Only operator and process are checked. A null type is stored and returned as given.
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
	public Process getProcess() {
		return process;
	}

	/**
	 * Returns the problem type
	 */
	public ProblemType getProblemType() {
		return type;
	}
}
