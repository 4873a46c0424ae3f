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

	private boolean localAction;

	/** A link whose action runs where the parameter is shown (not on a server). */
	public ParameterTypeLinkButton(String key, String description, ResourceAction action, boolean localAction) {
		this(key, description, action);
		this.localAction = localAction;
	}

	public boolean isLocalAction() {
		return localAction;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {}
}
