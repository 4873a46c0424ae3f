// Stand-in for the SolreVex Studio core: the names of the attribute statistics an example set computes.
package com.solrevex.example;

public interface Statistics {

	String UNKNOWN = "unknown";
	String AVERAGE = "average";
	String VARIANCE = "variance";
	String MINIMUM = "minimum";
	String MAXIMUM = "maximum";
	String SUM = "sum";
	/** Number of examples with a value (with a nominal parameter: with that value). */
	String COUNT = "count";
	/** Index of the most frequent nominal value. */
	String MODE = "mode";
	/** Index of the least frequent nominal value. */
	String LEAST = "least";
}
