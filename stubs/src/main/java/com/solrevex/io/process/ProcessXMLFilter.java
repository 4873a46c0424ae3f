// Stand-in for the SolreVex Studio core: a filter that may change an operator's XML element when a process is read.
package com.solrevex.io.process;

import org.w3c.dom.Element;

import com.solrevex.operator.Operator;

public interface ProcessXMLFilter {

	/** Called for each operator read from process XML, after its creation and before its parameters are set from the element. */
	void operatorImported(Operator operator, Element element);
}
