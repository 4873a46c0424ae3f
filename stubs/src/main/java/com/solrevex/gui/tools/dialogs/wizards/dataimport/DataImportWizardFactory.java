// Stand-in for the SolreVex Studio core: makes a data import wizard and the action that opens it.
package com.solrevex.gui.tools.dialogs.wizards.dataimport;

import javax.swing.Action;

public interface DataImportWizardFactory {

	DataImportWizard createWizard() throws WizardCreationException;

	Action createAction();
}
