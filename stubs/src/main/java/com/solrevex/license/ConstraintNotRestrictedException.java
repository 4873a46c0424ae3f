// Stand-in for the SolreVex Studio core: thrown where a licence puts no limit on a constraint.
package com.solrevex.license;

public class ConstraintNotRestrictedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConstraintNotRestrictedException(String message) {
		super(message);
	}
}
