// Stand-in for the SolreVex Studio core: a parameter holding one value.
package com.solrevex.parameter;

public abstract class ParameterTypeSingle extends ParameterType {

	private static final long serialVersionUID = 1L;

	/** A parameter read from its XML description (key and description attributes). */
	public ParameterTypeSingle(org.w3c.dom.Element element) {
		this(element.getAttribute("key"), element.getAttribute("description"));
	}

	public ParameterTypeSingle(String key, String description) {
		super(key, description);
	}
}
