// Stand-in for the SolreVex Studio core: the filters that process XML passes through when it is read.
package com.solrevex.io.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

import com.solrevex.operator.Operator;

public final class ProcessXMLFilterRegistry {

	private static final List<ProcessXMLFilter> FILTERS = new CopyOnWriteArrayList<>();

	private ProcessXMLFilterRegistry() {}

	public static void registerFilter(ProcessXMLFilter filter) {
		if (filter != null && !FILTERS.contains(filter)) {
			FILTERS.add(filter);
		}
	}

	public static void fireOperatorImported(Operator operator, Element element) {
		for (ProcessXMLFilter filter : FILTERS) {
			filter.operatorImported(operator, element);
		}
	}
}
