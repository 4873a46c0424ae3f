// Stand-in for the SolreVex Studio core: a hook that sees each operator read from a process XML.
package com.solrevex.io.process;

import org.w3c.dom.Element;

import com.solrevex.operator.Operator;

public interface ProcessXMLFilter {

	/** Called once the operator has been read from its element (parameters and subprocesses set). */
	void operatorImported(Operator operator, Element element);
}
