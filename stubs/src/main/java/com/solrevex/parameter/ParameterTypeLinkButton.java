// Stand-in for the SolreVex Studio core: a parameter shown as a link that runs an action; it holds no value.
package com.solrevex.parameter;

import com.solrevex.gui.tools.ResourceAction;

public class ParameterTypeLinkButton extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final transient ResourceAction action;

	public ParameterTypeLinkButton(String key, String description, ResourceAction action) {
		super(key, description);
		this.action = action;
		setOptional(true);
	}

	public ResourceAction getAction() {
		return action;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {}
}
