// Stand-in for the SolreVex Studio core: the documentation of operators, looked up by operator key.
package com.solrevex.tools.documentation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public abstract class OperatorDocBundle extends ResourceBundle {

	/** The documentation of the operator, or null. */
	public OperatorDocumentation getOperatorDocumentation(String key) {
		Object documentation = handleGetObject(key);
		return documentation instanceof OperatorDocumentation ? (OperatorDocumentation) documentation : null;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}
}
