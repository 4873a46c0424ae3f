// Stand-in for the SolreVex Studio core: a regular expression parameter.
package com.solrevex.parameter;

public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description) {
		super(key, description, true);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}

	public ParameterTypeRegexp(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}

	private boolean showRange = true;
	private ParameterTypeString replacementParameter;

	/** Whether the editor lists the values the expression may match (no editor shows them here). */
	public void setShowRange(boolean showRange) {
		this.showRange = showRange;
	}

	/** The parameter holding the replacement, which the editor previews (no editor previews it here). */
	public void setReplacementParameter(ParameterTypeString replacementParameter) {
		this.replacementParameter = replacementParameter;
	}
}
