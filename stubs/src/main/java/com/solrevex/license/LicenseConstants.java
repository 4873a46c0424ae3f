// Stand-in for the SolreVex Studio core: the licence constraints; without a licence none of them grants anything.
package com.solrevex.license;

import com.solrevex.license.constraints.Constraint;

public final class LicenseConstants {

	/** How many rows an example set may hold when it flows into an operator. */
	public static final Constraint<Integer, Integer> DATA_ROW_CONSTRAINT = new Constraint<>("data_rows", 0);

	/** How many threads the studio may use. */
	public static final Constraint<Integer, Integer> THREAD_CONSTRAINT = new Constraint<>("threads", 0);

	/** How many processes may run in the background at once. */
	public static final Constraint<Integer, Integer> PARALLEL_PROCESS_CONSTRAINT = new Constraint<>("parallel_processes", 0);

	private LicenseConstants() {}
}
