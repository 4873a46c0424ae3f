// Stand-in for the SolreVex Studio core: a parameter shown as a button opening a configuration dialog (of a ConfigurationListener, which writes its choices into the listener's parameters); it holds no value.
package com.solrevex.parameter;

import java.awt.Window;
import java.util.function.Supplier;

public class ParameterTypeConfiguration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final transient Supplier<? extends Window> dialog;

	/** The supplier opens the dialog and gives it. */
	public ParameterTypeConfiguration(String key, String description, Supplier<? extends Window> dialog) {
		super(key, description);
		this.dialog = dialog;
		setOptional(true);
	}

	/** Opens the configuration dialog; gives the shown dialog. */
	public Window openDialog() {
		return dialog.get();
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {}
}
