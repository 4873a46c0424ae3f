// Stand-in for the SolreVex Studio core: a data import wizard that could not be made.
package com.solrevex.gui.tools.dialogs.wizards.dataimport;

public class WizardCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public WizardCreationException(Throwable cause) {
		super(cause);
	}
}
