// Stand-in for the SolreVex Studio core: the process XML filters that process loading calls.
package com.solrevex.io.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

import com.solrevex.operator.Operator;

public final class ProcessXMLFilterRegistry {

	private static final List<ProcessXMLFilter> FILTERS = new CopyOnWriteArrayList<>();

	private ProcessXMLFilterRegistry() {}

	public static void registerFilter(ProcessXMLFilter filter) {
		FILTERS.add(filter);
	}

	/** Hands the imported operator to every registered filter, in order of registration. */
	public static void fireOperatorImported(Operator operator, Element element) {
		for (ProcessXMLFilter filter : FILTERS) {
			filter.operatorImported(operator, element);
		}
	}
}
