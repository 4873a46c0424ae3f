// Stand-in for the SolreVex Studio core: a set of operator parameter values (e.g. the best ones an optimization found) with their performance.
package com.solrevex.operator.meta;

import java.util.Iterator;
import java.util.List;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.performance.PerformanceVector;

public class ParameterSet extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<ParameterValue> values;
	private final PerformanceVector performance;

	public ParameterSet(List<ParameterValue> values, PerformanceVector performance) {
		this.values = List.copyOf(values);
		this.performance = performance;
	}

	public Iterator<ParameterValue> getParameterValues() {
		return values.iterator();
	}

	public PerformanceVector getPerformance() {
		return performance;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("Parameter set:");
		values.forEach(value -> text.append('\n').append(value));
		return text.toString();
	}
}
