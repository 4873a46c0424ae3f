/*
 * Saves a performance vector to the performance_file parameter's file through the shared text
 * writer base.
 */
package com.solrevex.extension.legacy.operator.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.performance.PerformanceVector;

/** Writes a performance vector, one line per criterion. */
public class PerformanceWriter extends TextFileWriter<PerformanceVector> {

	public PerformanceWriter(OperatorDescription description) {
		super(description, PerformanceVector.class, "performance_file", "per");
	}

	@Override
	String toText(PerformanceVector performance) {
		// The layout comes entirely from the vector's toString, and only a trailing newline is
		// added.
		return performance + "\n";
	}
}
